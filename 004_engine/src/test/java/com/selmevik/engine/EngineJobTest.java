/*
 * Starts one engine in-process for the whole class, bound in an RMI registry on a free port, and
 * drives it through the looked-up EngineStub. Each test builds a workflow with configure, which
 * always puts a UseCaseOperation first and requires the engine to accept the job as PENDING. The
 * test then calls runBootstrappedJob and polls with waitUntilFinished, which also acknowledges the
 * finished status. Tests share the engine and the static temporary folder, and each one ends by
 * acknowledging the engine's finished status.
 */
package com.selmevik.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.workers.EngineStub;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.LicenceUtils;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.MetadataExportOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.ScriptOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An engine bound in an RMI registry, driven through EngineStub the way the engine server's
 * EngineWorker drives it, running workflows on the Nuix stand-in.
 */
class EngineJobTest {

	/**
	 * Static, so JUnit creates the folder once for the class, and every test's case, evidence and
	 * export files live under it.
	 */
	@TempDir
	static Path dir;
	private static EngineStub engine;
	/**
	 * The XML of the workflow last built by configure(String, Operation...); the pause test keeps
	 * it to configure the paused job again.
	 */
	private static String workflowXml;

	/**
	 * The licence check stays in the code under test; the test hands it a licence found valid.
	 */
	static class ValidLicenceFactory extends NuixLicenceFactory {
		@Override
		public String getLicenceErrorMessage(LicenceInfo licenceInfo) {
			// No error message for any licence info, and below for any licence, whatever
			// enforceSysid is.
			return null;
		}

		@Override
		public String getLicenceErrorMessage(Licence licence, boolean enforceSysid) {
			return null;
		}
	}

	@BeforeAll
	static void startEngine() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed before the
		// registry and the engine use that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Registry registry = LocateRegistry.createRegistry(port);
		// The configured Nuix engine path; its lib folder exists but is left empty.
		Files.createDirectories(dir.resolve("nuix-engine/lib"));
		Files.createDirectories(dir.resolve("evidence"));
		// The two files the add-evidence test loads; its export is checked for the name a.txt.
		Files.writeString(dir.resolve("evidence/a.txt"), "first evidence file");
		Files.writeString(dir.resolve("evidence/b.txt"), "second evidence file");

		EngineConfiguration configuration = new EngineConfiguration();
		configuration.setEngineId("engine-test");
		configuration.setServerLocalPort(port);
		configuration.setNuixEnginePath(dir.resolve("nuix-engine").toString());
		configuration.setLog4jConfigurationFile(dir.resolve("log4j.properties").toString());
		EngineApplication application = new EngineApplication();
		application.setConfiguration(configuration);
		LogHandler.getInstance().configureInstance(application, configuration);

		ValidLicenceFactory licenceFactory = new ValidLicenceFactory();
		// Both factories' static instance fields get the same object; the null target is what
		// Field.set takes for a static field.
		setField(LicenceFactory.class, null, "instance", licenceFactory);
		setField(NuixLicenceFactory.class, null, "instance", licenceFactory);
		setField(EngineApplication.class, application, "licenceUtils", new LicenceUtils());

		application.configureEngine();
		// The stub is looked up under the engine id set in the configuration, so configureEngine
		// must have bound it under that name by then.
		engine = (EngineStub) registry.lookup("engine-test");
		// Nashorn and the collator (the operations' option texts) set themselves up once per JVM: done here, a skip
		// that stops a script thread cannot cut them short.
		new javax.script.ScriptEngineManager().getEngineByName("ECMAScript").eval("1");
		java.text.Collator.getInstance();
	}

	private static void setField(Class<?> c, Object o, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared by c itself, so c must be the class that
		// declares the field, not a subclass.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(o, value);
	}

	private static ScriptOperation sleep(long millis) {
		ScriptOperation script = new ScriptOperation();
		// sleep(1500) yields the script java.lang.Thread.sleep(1500); which keeps its operation
		// running for about 1.5 seconds.
		script.scriptCode = "java.lang.Thread.sleep(" + millis + ");";
		return script;
	}

	private static JobModel configure(String name, Operation... operations) throws Exception {
		Workflow workflow = new Workflow(name);
		UseCaseOperation useCase = new UseCaseOperation();
		// Each workflow gets its own case folder, so the run test uses dir/run/case. The use-case
		// step sits at position 0, which puts the given operations at positions 1 and up.
		useCase.caseLocation = dir.resolve(name + "/case").toString();
		workflow.operations.add(useCase);
		for (Operation operation : operations) {
			workflow.operations.add(operation);
		}
		JobModel job = new JobModel();
		job.setId(UUID.randomUUID().toString());
		job.setName(name);
		workflowXml = workflow.toXml();
		return configure(job, workflowXml);
	}

	private static JobModel configure(JobModel job, String workflowXml) throws Exception {
		ExecutionProfileModel profile = new ExecutionProfileModel();
		profile.setId("profile-1");
		profile.setName("Default");

		EngineModel model = new EngineModel();
		model.setId("engine-test");
		model.setName("Engine Test");
		model.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
		model.setTargetNuixWorkers(2);
		model.setMinNuixWorkers(1);

		NuixLicenseSourceModel source = new NuixLicenseSourceModel();
		source.setId("dongle");
		source.setSourceType(SourceType.DONGLE);

		LicenceInfo licenceInfo = new LicenceInfo();
		licenceInfo.setEnabled(true);
		licenceInfo.setEdition(Edition.ENTERPRISE);
		// The licence window runs from one day before now to one day after, so the current time
		// always lies inside it.
		licenceInfo.setStartDate(DateTime.now().minusDays(1).getMillis());
		licenceInfo.setEndDate(DateTime.now().plusDays(1).getMillis());
		SelmevikLicenceModel licence = new SelmevikLicenceModel();
		licence.setLicenceInfo(licenceInfo);

		BootstrappableJob bootstrappableJob = new BootstrappableJob(job, workflowXml, profile);
		EngineModel configured = engine.configure(model, bootstrappableJob, licence, source, false);
		// Configuring must leave the engine PENDING; on failure the engine's error text becomes
		// the assertion message.
		assertEquals(EngineStatus.PENDING, configured.getStatus(), configured.getError());
		return job;
	}

	/**
	 * Polls the job status as EngineWorker does until the engine reports FINISHED, then
	 * acknowledges it.
	 */
	private static JobModel waitUntilFinished() throws Exception {
		// At most 600 polls 100 ms apart, about 60 seconds; the job status is fetched on each pass
		// as EngineWorker would, and a timeout shows up in the FINISHED assertion below.
		for (int i = 0; i < 600 && engine.ping().getStatus() != EngineStatus.FINISHED; i++) {
			engine.getRunningJobStatus();
			Thread.sleep(100);
		}
		JobModel job = engine.getRunningJobStatus();
		assertEquals(EngineStatus.FINISHED, engine.ping().getStatus());
		engine.acknowledgeFinishedStatus();
		return job;
	}

	private static void waitForOperation(int position) throws Exception {
		// Up to 100 checks 100 ms apart, about 10 seconds, for the operation at that position to
		// start.
		for (int i = 0; i < 100 && engine.getOperations().get(position).getExecutionState() != ExecutionState.RUNNING; i++) {
			Thread.sleep(100);
		}
		assertEquals(ExecutionState.RUNNING, engine.getOperations().get(position).getExecutionState());
	}

	@Test
	void jobRunsTheWorkflowOnTheCaseAndWritesTheExport() throws Exception {
		AddEvidenceOperation addEvidence = new AddEvidenceOperation();
		addEvidence.source = dir.resolve("evidence").toString();
		TagItemsOperation tag = new TagItemsOperation();
		MetadataExportOperation export = new MetadataExportOperation();
		File exportFile = dir.resolve("export/metadata.csv").toFile();
		export.exportLocation = exportFile.getPath();
		configure("run", addEvidence, tag, export);

		// runBootstrappedJob answers at once with the engine RUNNING; the job goes on until the
		// polling sees FINISHED.
		assertEquals(EngineStatus.RUNNING, engine.runBootstrappedJob().getStatus());
		JobModel job = waitUntilFinished();

		assertEquals(ExecutionState.FINISHED, job.getExecutionState(), job.getError());
		assertTrue(Files.readString(exportFile.toPath()).contains("a.txt"));
	}

	@Test
	void pausedJobResumesFromItsSavedState() throws Exception {
		// The first sleep lasts 1.5 seconds so the pause reaches it while it runs; the 10 ms step
		// is what remains after resuming.
		JobModel job = configure("pause", sleep(1500), sleep(10));
		String pausedWorkflowXml = workflowXml;
		engine.runBootstrappedJob();
		waitForOperation(1);
		engine.pauseJob();
		JobModel paused = waitUntilFinished();
		// A paused job still ends with the engine FINISHED; only the job's execution state records
		// the pause.
		assertEquals(ExecutionState.PAUSED, paused.getExecutionState());

		// The same job model and workflow XML are configured again, and the resumed run must keep
		// the job id.
		configure(paused, pausedWorkflowXml);
		engine.runBootstrappedJob();
		JobModel resumed = waitUntilFinished();
		assertEquals(ExecutionState.FINISHED, resumed.getExecutionState(), resumed.getError());
		assertEquals(job.getId(), resumed.getId());
	}

	@Test
	void stoppedJobEndsStopped() throws Exception {
		configure("stop", sleep(1500), sleep(1500));
		engine.runBootstrappedJob();
		waitForOperation(1);
		engine.stop();
		assertEquals(ExecutionState.STOPPED, waitUntilFinished().getExecutionState());
	}

	@Test
	void abortedJobEndsInError() throws Exception {
		configure("abort", sleep(1500), sleep(1500));
		engine.runBootstrappedJob();
		waitForOperation(1);
		engine.abort();
		assertEquals(ExecutionState.ERROR, waitUntilFinished().getExecutionState());
	}

	@Test
	void skippedOperationEndsAndTheJobGoesOn() throws Exception {
		// A 60-second sleep, marked skippable, that only the skip can end early; finishing within
		// 30 seconds shows the skip cut it short.
		ScriptOperation longOperation = sleep(60000);
		longOperation.skippable = true;
		configure("skip", longOperation, sleep(10));
		long start = System.currentTimeMillis();
		engine.runBootstrappedJob();
		waitForOperation(1);
		engine.skipOperation(1);
		JobModel job = waitUntilFinished();
		assertEquals(ExecutionState.FINISHED, job.getExecutionState(), job.getError());
		assertTrue(System.currentTimeMillis() - start < 30000);
	}
}
