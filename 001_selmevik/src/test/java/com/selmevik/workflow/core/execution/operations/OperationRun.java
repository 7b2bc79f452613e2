package com.selmevik.workflow.core.execution.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.Item;
import nuix.StandInUtilities;
import nuix.Utilities;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

/**
 * A workflow as the designer builds it: useCase on a folder, addEvidence from a folder of files,
 * then the operations under test, saved as XML and run unattended through WorkflowExecution.
 */
class OperationRun {
	final Path dir;
	final Utilities utilities;
	WorkflowExecution execution;
	/** Called as each operation is about to start. */
	Consumer<Operation> beforeOperation = operation -> { };

	OperationRun(Path dir, Map<String, String> files) throws Exception {
		this.dir = dir;
		// A licensed stand-in engine, as the engine program starts it.
		Engine engine = GlobalContainerFactory.newContainer().newEngine(Map.of("userDataDirs", dir.resolve("user").toString()));
		engine.getLicensor().findAvailableLicences(Map.of()).iterator().next().acquire(Map.of("workerCount", 2));
		utilities = engine.getUtilities();
		for (Map.Entry<String, String> file : files.entrySet()) {
			Path path = dir.resolve("evidence").resolve(file.getKey());
			Files.createDirectories(path.getParent());
			Files.writeString(path, file.getValue());
		}
	}

	UseCaseOperation useCase(Method method) {
		UseCaseOperation useCase = new UseCaseOperation();
		useCase.caseLocation = dir.resolve("case").toString();
		useCase.method = method;
		useCase.timeZoneId = "UTC";
		return useCase;
	}

	AddEvidenceOperation addEvidence() {
		AddEvidenceOperation addEvidence = new AddEvidenceOperation();
		addEvidence.source = dir.resolve("evidence").toString();
		addEvidence.sourceScope = SourceScope.PATH_CONTENTS;
		addEvidence.timeZoneId = "UTC";
		addEvidence.sourceEncoding = "UTF-8";
		return addEvidence;
	}

	/** Runs useCase (this run's case), addEvidence (its evidence folder) and the given operations to the end. */
	void run(Operation... operations) throws Exception {
		List<Operation> all = new ArrayList<>(List.of(useCase(Method.OPEN_CREATE), addEvidence()));
		all.addAll(List.of(operations));
		runOnly(all.toArray(new Operation[0]));
	}

	/** Runs only the given operations, which must finish. */
	void runOnly(Operation... operations) throws Exception {
		start(operations);
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution::getExecutionLog);
	}

	/** Runs the given operations until the workflow ends, however it ends. */
	void start(Operation... operations) throws Exception {
		Workflow workflow = new Workflow("Test");
		workflow.operations = new ArrayList<>(List.of(operations));
		ExecutionContext context = new ExecutionContext(null, null, null, utilities, StandInUtilities.VERSION, false);
		execution = new WorkflowExecution(context);
		execution.openWorkflow(workflow.toXml());
		execution.addWorkflowExecutionListener((WorkflowExecutionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WorkflowExecutionListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("beforeOperationStart")) {
						beforeOperation.accept((Operation) args[1]);
					}
					return null;
				}));
		execution.runWorkflow(true);
		// The state turns FINISHED just before the run closes its case.
		for (int i = 0; i < 600 && (execution.getExecutionState() == ExecutionState.RUNNING
				|| execution.getExecutionState() == ExecutionState.NOT_STARTED || (i < 50 && context.nuixCase != null)); i++) {
			Thread.sleep(100);
		}
	}

	Operation operation(int position) {
		return execution.getWorkflow().operations.get(position);
	}

	interface CaseCheck {
		void check(Case nuixCase) throws Exception;
	}

	/** The run closes its case at the end; results are read back from the case folder. */
	void check(CaseCheck check) throws Exception {
		Case nuixCase = utilities.getCaseFactory().open(dir.resolve("case").toFile());
		try {
			check.check(nuixCase);
		} finally {
			nuixCase.close();
		}
	}

	static Item item(Case nuixCase, String name) throws Exception {
		return nuixCase.searchUnsorted("name:\"" + name + "\"").iterator().next();
	}

	static Set<String> names(Case nuixCase, String query) throws Exception {
		return nuixCase.searchUnsorted(query).stream().map(Item::getName).collect(Collectors.toSet());
	}
}
