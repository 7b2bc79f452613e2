/*
 * Starts the server application once for the whole class from config/engine-server.yml, with free
 * ports and a temporary store. It then drives the server over HTTP and reaches into the running
 * application for its DAO and resources where data must be seeded or state checked. The
 * application and configuration database are shared by all tests, so engine counts are compared
 * against the count taken first, and each test that creates an engine deletes it again.
 */
package com.selmevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.api.internal.configuration.VersionedModel;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Type;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.engine.ServerId;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.ServerLogEventsModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.jar.utils.LibraryUtils;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The engine server as it starts from its shipped configuration, answering the calls the
 * scheduler's ServerWorker makes.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class EngineServerTest {

	/**
	 * Must equal the secret the server runs with, because the handshake key and every bearer token
	 * built in call are digests that include it.
	 */
	private static final String SECRET = "local-engine-server-secret";
	/**
	 * Must stay declared before APP. Static fields initialise in textual order, and APP's
	 * overrides read STORE, which would still be null if the two were swapped.
	 */
	private static final File STORE = createStore();

	/**
	 * Port 0 lets the operating system pick free ports, which are read back through getLocalPort.
	 * The other overrides put the database, init logs, engine folder and agent jar under the
	 * temporary store.
	 */
	static final DropwizardAppExtension<ServerConfiguration> APP = new DropwizardAppExtension<>(
			ServerApplication.class, "config/engine-server.yml",
			ConfigOverride.config("server.applicationConnectors[0].port", "0"),
			ConfigOverride.config("server.adminConnectors[0].port", "0"),
			ConfigOverride.config("engineServerConfigurationStore.url", "jdbc:sqlite:" + STORE + "/configuration.db"),
			ConfigOverride.config("engineInitLogFolder", STORE + "/logs"),
			ConfigOverride.config("nuixEnginePath", STORE + "/nuix-engine"),
			ConfigOverride.config("engineJavaAgent", STORE + "/selmevik-jar-utils.jar"));

	/**
	 * A temporary folder with the store, a Nuix Engine folder whose lib holds the engine jar the
	 * engine looks for, and the selmevik-jar-utils agent jar built from LibraryUtils.
	 */
	private static File createStore() {
		try {
			File store = Files.createTempDirectory("engine-server").toFile();
			new File(store, "nuix-engine/lib").mkdirs();
			// The stream is closed straight away, so this jar holds no entries. The test needs
			// only the file to exist under this name.
			new JarOutputStream(new FileOutputStream(new File(store, "nuix-engine/lib/nuix-engine-9.10.0.jar"))).close();
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Premain-Class names LibraryUtils as the entry point the JVM calls when this jar is
			// loaded as a Java agent.
			manifest.getMainAttributes().putValue("Premain-Class", LibraryUtils.class.getName());
			try (JarOutputStream agent = new JarOutputStream(new FileOutputStream(new File(store, "selmevik-jar-utils.jar")), manifest)) {
				// Turns the binary name into its resource path:
				// com.selmevik.jar.utils.LibraryUtils becomes
				// com/selmevik/jar/utils/LibraryUtils.class. That path is both the classpath
				// lookup and the entry name in the jar.
				String entry = LibraryUtils.class.getName().replace('.', '/') + ".class";
				agent.putNextEntry(new JarEntry(entry));
				agent.write(LibraryUtils.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
			}
			// By this point try-with-resources has closed the agent stream, which finishes the jar
			// before the server reads it.
			return store;
		} catch (Exception e) {
			// A static initialiser cannot throw checked exceptions. Wrapping them makes class
			// initialisation fail, so no test runs against a half-built store.
			throw new IllegalStateException(e);
		}
	}

	private Invocation.Builder call(String path) {
		// The bearer token is the hex digest of the running instance's id followed by SECRET,
		// recomputed on every call.
		String token = HashingUtils.digestAsHex(server().getInstanceId() + SECRET);
		return APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/server" + path)
				.request().header("Authorization", "Bearer " + token);
	}

	private static ServerApplication server() {
		return APP.getApplication();
	}

	@Test
	void schedulerHandshakeGivesTheKeyAndTokenOnlyTheSecretMatches() {
		String schedulerId = "0123456789abcdef-scheduler";
		// Called without a bearer token; the scheduler id travels as a query parameter and becomes
		// part of the key.
		ServerId serverId = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/server/config/id")
				.queryParam("schedulerId", schedulerId).request().get(ServerId.class);
		assertEquals(server().getInstanceId(), serverId.getId());
		// The key is the digest of nonce, scheduler id and SECRET in that order. With nonce N the
		// server must answer digestAsHex(N + "0123456789abcdef-scheduler" + SECRET), and a
		// different secret on either side gives a different key.
		assertEquals(HashingUtils.digestAsHex(serverId.getNonce() + schedulerId + SECRET), serverId.getKey());

		// With the same valid token, the ping answers 200 for serverId=scheduler-1 and 400 for
		// scheduler-2, so the outcome depends on the serverId value.
		assertEquals(200, call("/config/ping?serverId=scheduler-1").get().getStatus());
		assertEquals(400, call("/config/ping?serverId=scheduler-2").get().getStatus());
		Response withoutToken = APP.client().target("http://localhost:" + APP.getLocalPort() + "/api/v1/server/engines")
				.request().header("Authorization", "Bearer wrong").get();
		assertEquals(401, withoutToken.getStatus());
	}

	/**
	 * Posts a licence source set at version 1, then a licence set at version 7, and returns the
	 * body the licence endpoint answers with. The engine test points its engine at source
	 * dongle-1.
	 */
	private String postConfiguration() {
		NuixLicenseSourceModel source = new NuixLicenseSourceModel();
		source.setId("dongle-1");
		source.setSourceType(SourceType.DONGLE);
		VersionedModel<NuixLicenseSourceModel> sources = new VersionedModel<>();
		sources.setVersion("1");
		sources.setModels(Collections.singleton(source));
		call("/config/nuixLicenceSources").post(Entity.json(sources), String.class);

		SelmevikLicenceModel licence = new SelmevikLicenceModel();
		// An empty LicenceInfo: the licence test only checks that it is kept, and the engine test
		// expects the licence check to fail on it.
		licence.setLicenceInfo(new LicenceInfo());
		VersionedModel<SelmevikLicenceModel> licences = new VersionedModel<>();
		licences.setVersion("7");
		licences.setModels(Collections.singleton(licence));
		return call("/config/rampivaLicence").post(Entity.json(licences), String.class);
	}

	@Test
	void licencePostedUnderTheSchedulersNameIsKept() {
		// The licence endpoint answers with the version it accepted, here the "7" set in
		// postConfiguration.
		assertEquals("7", postConfiguration());
		assertNotNull(server().getServerSelmevikLicence().getLicenceInfo());
		assertNotNull(server().getServerNuixLicenceSources().get("dongle-1"));
	}

	/**
	 * The engine JVM starts from the template, binds in the server's registry and takes its
	 * configuration; with no valid product licence it then refuses to run.
	 */
	@Test
	void engineProcessStartsAndAppliesTheLicenceCheck() throws Exception {
		postConfiguration();
		EngineModel engine = new EngineModel();
		engine.setName("Launched engine");
		engine.setNuixLicenceSourceId("dongle-1");
		engine.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
		engine.setTargetNuixWorkers(1);
		engine.setMinNuixWorkers(1);
		String id = call("/engines").post(Entity.json(engine), EngineModel.class).getId();

		String error = "";
		// At most 120 polls with 500 ms pauses, about 60 seconds, stopping once the error text
		// appears.
		for (int i = 0; i < 120 && !error.contains("Selmevik licence error"); i++) {
			Thread.sleep(500);
			// String.valueOf turns a null error into "null", so contains can run before the engine
			// reports anything.
			error = String.valueOf(call("/engines/" + id).get(EngineModel.class).getError());
		}
		// Deleted before the assertions, so a failed assertion does not leave the engine behind
		// for later tests.
		call("/engines/" + id).delete();

		assertTrue(error.contains("Selmevik licence error"), error);
		// The log name uses the id up to its first '-', so id abc-123 gives
		// logs/selmevik-engine.abc-init.log. This expects the id to contain a '-'.
		File log = new File(STORE, "logs/selmevik-engine." + id.substring(0, id.indexOf('-')) + "-init.log");
		assertTrue(Files.readString(log.toPath()).contains("Binding Engine " + id));
	}

	@Test
	void enginesAreAddedStoredUpdatedAndRemoved() {
		EngineModel engine = new EngineModel();
		engine.setName("Engine A");
		engine.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
		engine.setTargetNuixWorkers(2);
		engine.setMinNuixWorkers(1);
		// The count already stored, since the configuration database is shared with the other
		// tests.
		int stored = server().getEngineServerConfigurationDao().getEngines().size();
		EngineModel added = call("/engines").post(Entity.json(engine), EngineModel.class);
		assertEquals(server().getInstanceId(), added.getServerId());
		assertEquals(stored + 1, server().getEngineServerConfigurationDao().getEngines().size());
		// The same name posted twice is refused with 400.
		assertEquals(400, call("/engines").post(Entity.json(engine)).getStatus());

		added.setName("Engine B");
		assertEquals(200, call("/engines/" + added.getId()).put(Entity.json(added)).getStatus());
		List<EngineModel> engines = call("/engines").get(new GenericType<List<EngineModel>>() {});
		assertTrue(engines.stream().anyMatch(e -> e.getName().equals("Engine B")));

		assertEquals(200, call("/engines/" + added.getId()).delete().getStatus());
		assertEquals(stored, server().getEngineServerConfigurationDao().getEngines().size());
	}

	@Test
	void engineNameTakenOnceTrimmedIsRefused() {
		EngineModel engine = new EngineModel();
		engine.setName("Engine C");
		engine.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
		String id = call("/engines").post(Entity.json(engine), EngineModel.class).getId();
		engine.setName(" Engine C ");
		// " Engine C " trims to the taken "Engine C", so the post is refused; the engine is
		// deleted before the check.
		Response padded = call("/engines").post(Entity.json(engine));
		call("/engines/" + id).delete();
		assertEquals(400, padded.getStatus());
	}

	@Test
	void logsAreServedUntilDeleted() {
		server().getServerLogsResource().addLogs(Collections.singletonList(
				new LogEventModel("job-1", "INFO", 1000L, "a log line".getBytes(StandardCharsets.UTF_8))));
		// Keeps the batch whose first event is for job-1, whose id the delete then takes.
		ServerLogEventsModel batch = call("/logs").get(new GenericType<List<ServerLogEventsModel>>() {}).stream()
				.filter(logs -> "job-1".equals(logs.getLogs().get(0).getJobId())).findFirst().get();

		call("/logs/" + batch.getId()).delete();
		assertTrue(call("/logs").get(new GenericType<List<ServerLogEventsModel>>() {}).stream()
				.noneMatch(logs -> logs.getId().equals(batch.getId())));
	}

	@Test
	void operationStatsAreServedUntilDeleted() {
		OperationMimeTypeStats stats = new OperationMimeTypeStats();
		stats.setOperationIndex(3);
		server().getOperationMimeTypeStatsResource().addOperationStats(stats);
		Map<String, OperationMimeTypeStats> served = call("/operationStats").get(new GenericType<Map<String, OperationMimeTypeStats>>() {});
		// No other test adds stats, so the first entry is the one just added and is the key to
		// delete.
		assertEquals(3, served.values().iterator().next().getOperationIndex());

		call("/operationStats/" + served.keySet().iterator().next()).delete();
		assertTrue(call("/operationStats").get(new GenericType<Map<String, OperationMimeTypeStats>>() {}).isEmpty());
	}

	@Test
	void utilizationIsServedUntilDeletedByItsId() {
		OperationUtilizationModel utilization = new OperationUtilizationModel();
		utilization.setUtilizationId("u-1");
		// Stored under its own id, so the delete path can use "u-1" directly instead of reading a
		// key.
		server().getServerUtilizationResource().addUtilization(utilization);
		List<OperationUtilizationModel> served = call("/utilization").get(new GenericType<List<OperationUtilizationModel>>() {});
		assertEquals("u-1", served.get(0).getUtilizationId());

		call("/utilization/u-1").delete();
		assertTrue(call("/utilization").get(new GenericType<List<OperationUtilizationModel>>() {}).isEmpty());
	}

	@Test
	void processingEventsAreServedUntilDeleted() {
		ProcessingJobOperationEvent event = new ProcessingJobOperationEvent();
		event.setJobId("job-1");
		server().getProcessingEventsResource().addProcessingEvent(event);
		// Keyed by a random UUID, so the id to delete comes from the served map's keys.
		Map<String, ProcessingJobOperationEvent> served = call("/processingEvents").get(new GenericType<Map<String, ProcessingJobOperationEvent>>() {});
		assertEquals("job-1", served.values().iterator().next().getJobId());

		call("/processingEvents/" + served.keySet().iterator().next()).delete();
		assertTrue(call("/processingEvents").get(new GenericType<Map<String, ProcessingJobOperationEvent>>() {}).isEmpty());
	}

	@Test
	void workflowDynamicUpdatesAreServedUntilDeleted() {
		WorkflowDynamicUpdate update = new WorkflowDynamicUpdate();
		update.setWorkflowId("workflow-1");
		server().getWorkflowDynamicUpdatesResource().addWorkflowDynamicUpdate(update);
		Map<String, WorkflowDynamicUpdate> served = call("/workflowDynamicUpdate").get(new GenericType<Map<String, WorkflowDynamicUpdate>>() {});
		assertEquals("workflow-1", served.values().iterator().next().getWorkflowId());

		call("/workflowDynamicUpdate/" + served.keySet().iterator().next()).delete();
		assertTrue(call("/workflowDynamicUpdate").get(new GenericType<Map<String, WorkflowDynamicUpdate>>() {}).isEmpty());
	}

	@Test
	void sessionEventsAreServedUntilDeletedByTheirEncodedId() {
		EventInfo event = new EventInfo();
		event.setSessionId("session-1");
		event.setType(Type.SESSION_START);
		event.setDate(1000L);
		server().getSessionResource().addEvent(event);
		List<EventInfo> served = call("/session").get(new GenericType<List<EventInfo>>() {});
		assertEquals("session-1", served.get(0).getSessionId());

		// Encoded with Base64 from the platform charset bytes, matching the decode the session
		// resource applies before removing.
		call("/session/" + Base64.getEncoder().encodeToString(served.get(0).getId().getBytes())).delete();
		assertTrue(call("/session").get(new GenericType<List<EventInfo>>() {}).isEmpty());
	}
}
