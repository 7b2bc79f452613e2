package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Case;
import nuix.Item;
import nuix.StandInUtilities;
import nuix.Utilities;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a workflow "useCase, addEvidence from a folder of files, the operations under test" through
 * WorkflowExecution on a licensed stand-in Nuix engine, as the engine program runs it.
 */
abstract class WorkflowOperationsTestBase {

	@TempDir
	static Path tmp;
	static Engine nuixEngine;
	static Utilities utilities;
	static int runs;
	/** The case folder of the last run. */
	Path caseFolder;

	static String userHome = System.getProperty("user.home");

	@BeforeAll
	static void setUpUtilities() throws Exception {
		// Report templates and user digest lists go under the user's home.
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		System.setProperty("java.util.prefs.userRoot", Files.createDirectories(tmp.resolve("prefs")).toString());
		nuixEngine = GlobalContainerFactory.newContainer().newEngine(Map.of("userDataDirs", tmp.resolve("user").toString()));
		nuixEngine.getLicensor().findAvailableLicences(Map.of()).iterator().next().acquire(Map.of("workerCount", 2));
		utilities = nuixEngine.getUtilities();
	}

	@AfterAll
	static void restoreUserHome() {
		System.setProperty("user.home", userHome);
	}

	WorkflowExecution run(Map<String, String> files, Operation... operations) throws Exception {
		return run(new ExecutionContext(null, null, null, utilities, StandInUtilities.VERSION, false), files, operations);
	}

	/** A context holding the product licence modules the operations check, handed over by the test. */
	static ExecutionContext licensed(ModuleType... modules) {
		ExecutionContext context = new ExecutionContext(null, null, null, utilities, StandInUtilities.VERSION, false);
		context.licenceInfo = new LicenceInfo();
		context.licenceInfo.setModules(Set.of(modules));
		return context;
	}

	/** The folder the next run adds as evidence. */
	static Path nextEvidenceFolder() {
		return tmp.resolve("evidence" + (runs + 1));
	}

	WorkflowExecution run(ExecutionContext executionContext, Map<String, String> files, Operation... operations) throws Exception {
		runs++;
		Path evidence = Files.createDirectories(tmp.resolve("evidence" + runs));
		for (Map.Entry<String, String> file : files.entrySet()) {
			Files.writeString(evidence.resolve(file.getKey()), file.getValue());
		}
		caseFolder = tmp.resolve("case" + runs);
		UseCaseOperation useCase = new UseCaseOperation();
		useCase.caseLocation = caseFolder.toString();
		useCase.method = Method.OPEN_CREATE;
		useCase.timeZoneId = "UTC";
		AddEvidenceOperation addEvidence = new AddEvidenceOperation();
		addEvidence.source = evidence.toString();
		addEvidence.sourceScope = SourceScope.PATH_CONTENTS;
		addEvidence.timeZoneId = "UTC";
		addEvidence.sourceEncoding = "UTF-8";
		Workflow workflow = new Workflow("Test");
		workflow.operations = new ArrayList<>(List.of(useCase, addEvidence));
		workflow.operations.addAll(List.of(operations));

		WorkflowExecution execution = new WorkflowExecution(executionContext);
		execution.openWorkflow(workflow.toXml());
		execution.runWorkflow(true);
		// The state turns FINISHED just before the run closes (and saves) its case, which openCase reads.
		for (int i = 0; i < 600 && (execution.getExecutionState() == ExecutionState.RUNNING
				|| execution.getExecutionState() == ExecutionState.NOT_STARTED || (i < 50 && executionContext.nuixCase != null)); i++) {
			Thread.sleep(100);
		}
		return execution;
	}

	static void assertFinished(WorkflowExecution execution) {
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution::getExecutionLog);
	}

	/** The case of the last run, reopened after the run closed it. */
	Case openCase() throws Exception {
		return utilities.getCaseFactory().open(caseFolder.toFile());
	}

	static Item item(Case nuixCase, String name) throws Exception {
		return nuixCase.searchUnsorted("name:\"" + name + "\"").iterator().next();
	}
}
