/*
 * Gives workflow scripts control over the running workflow execution. Scripts can log, stop and
 * pause, read operations wrapped as script Operation objects, jump to an operation, and splice
 * operations from another workflow file or XML string into the live list. Operation ids exchanged
 * with scripts are 1-based positions in the workflow's operation list, while the execution
 * position is 0-based, which explains the +1 and -1 conversions. When an operation is attached,
 * log and logWarning write to it; otherwise they write to the workflow execution.
 */
package com.selmevik.workflow.core.execution.script;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.workflow.core.execution.operations.ScriptOperationImplementation;
import com.selmevik.workflow.core.execution.workflow.Engine;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScriptWorkflowExecution {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptWorkflowExecution.class);
	private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	WorkflowExecution workflowExecution;
	/**
	 * Null when the single-argument constructor is used. In that case log and logWarning fall back
	 * to the workflow execution, while setProgress and setTaskName require it to be set.
	 */
	ScriptOperationImplementation operation;

	public ScriptWorkflowExecution(final WorkflowExecution workflowExecution,
			final ScriptOperationImplementation operation) {
		this.workflowExecution = workflowExecution;
		this.operation = operation;
	}

	public ScriptWorkflowExecution(final WorkflowExecution workflowExecution) {
		this.workflowExecution = workflowExecution;
	}

	public void clearStickyParameters() {
		Options.getInstance().clearParameters();
	}

	/**
	 * Has the same effect as clearStickyParameters; both names are accepted.
	 */
	public void clearPersistentParameters() {
		clearStickyParameters();
	}

	public void log(final String message) {
		if (operation != null) {
			operation.addExecutionLog(message);
		} else {
			workflowExecution.log(message);
		}
	}

	/**
	 * Unlike log, always writes to the workflow execution at INFO level, even when an operation is
	 * attached.
	 */
	public void logInfo(final String message) {
		workflowExecution.log(message,LogLevel.INFO);
	}

	public void logWarning(final String message) {
		if (operation != null) {
			operation.addWarning(message);
		} else {
			workflowExecution.log(message, LogLevel.WARNING);
		}
	}

	/**
	 * Always throws a plain Exception carrying the given message; how that is handled is up to the
	 * caller.
	 */
	public void triggerError(final String message) throws Exception {
		throw new Exception(message);
	}

	public void stop() {
		workflowExecution.stopWorkflow();
	}

	/**
	 * Marks the workflow paused first and then also notifies the engine, if there is one. Any
	 * Throwable raised while reaching the engine is only logged, so the workflow pause still
	 * stands.
	 */
	public void pause() {
		workflowExecution.log("Pausing execution");
		workflowExecution.pauseWorkflow();
		try {
			final Engine engine = workflowExecution.getExecutionContext().getEngine();
			if (engine != null) {
				engine.pause();
			}
		} catch (final Throwable t) {
			LOGGER.warn("Cannot send pause information to engine", t);
		}
	}

	/**
	 * Passes each operation from the file through getOperationImplementation and adds it to the
	 * end of the list. The logged number is the 1-based position the operation takes; for example,
	 * with 4 existing operations the first appended one is logged as #5. setModified is called
	 * once, after the loop.
	 */
	public void appendWorkflow(final String filename) throws IOException {
		workflowExecution.log("Append workflow file " + filename);
		final Workflow currentWorkflow = workflowExecution.getWorkflow();
		final Workflow openedWorkflow = Workflow.fromFile(filename);
		for (final com.selmevik.workflow.core.execution.operations.Operation operation : openedWorkflow.operations) {
			final int i = currentWorkflow.operations.size() + 1;
			workflowExecution.log("Appended new operation #" + i + " " + operation);
			currentWorkflow.operations.add(getOperationImplementation(operation));
		}
		currentWorkflow.setModified();
	}

	/**
	 * Same as appendWorkflow, except that the operations come from an XML string.
	 */
	public void appendWorkflowXml(String workflowXml) throws IOException {
		workflowExecution.log("Append workflow XML content");
		final Workflow currentWorkflow = workflowExecution.getWorkflow();
		final Workflow openedWorkflow = Workflow.fromXml(workflowXml);
		for (final com.selmevik.workflow.core.execution.operations.Operation operation : openedWorkflow.operations) {
			final int i = currentWorkflow.operations.size() + 1;
			workflowExecution.log("Appended new operation #" + i + " " + operation);
			currentWorkflow.operations.add(getOperationImplementation(operation));
		}
		currentWorkflow.setModified();
	}

	/**
	 * Converts an operation to its Implementation-suffixed class by serializing it with XStream,
	 * renaming the class in the XML and deserializing the result. Disabled operations, and
	 * operations whose class name already ends in Implementation, are returned unchanged. If the
	 * renamed class cannot be resolved or converted, a warning is logged and the original
	 * operation is returned.
	 */
	private com.selmevik.workflow.core.execution.operations.Operation getOperationImplementation(com.selmevik.workflow.core.execution.operations.Operation operation) {
		XStream xstream = new XStream(new PureJavaReflectionProvider());
		// Unknown elements are skipped, so fields in the XML that the implementation class lacks
		// do not make the read fail.
		xstream.ignoreUnknownElements();
		// Only classes under com.selmevik may be read back by this instance.
		xstream.allowTypesByWildcard(new String[] { "com.selmevik.**" });
		if (operation.disabled)
			return operation;
		try {
			String xmlText = xstream.toXML(operation);
			if (operation.getClass().getName().endsWith("Implementation"))
				return operation;
			// String.replace changes every occurrence of the full class name, not just the root
			// element, so any nested reference to the same class is renamed as well.
			xmlText = xmlText.replace(operation.getClass().getName(), operation.getClass().getName()+"Implementation");
			return (com.selmevik.workflow.core.execution.operations.Operation) xstream.fromXML(xmlText);
		}catch (CannotResolveClassException | ConversionException e) {
			logWarning("Cannot cast operation "+operation.getName()+ " to implementation, "+e.getClass().getName());
			LOGGER.error("Cannot cast to implementation",e);
			return operation;
		}
	}

	/**
	 * Inserts the file's operations directly after the current 0-based execution position and
	 * keeps their order by incrementing the index. Example: at position 2, the first inserted
	 * operation goes to index 3 and the next to index 4.
	 */
	public void insertWorkflow(final String filename) throws IOException {
		workflowExecution.log("Insert workflow file " + filename);
		final Workflow currentWorkflow = workflowExecution.getWorkflow();
		final Workflow openedWorkflow = Workflow.fromFile(filename);
		int i = workflowExecution.getWorkflowExecutionPosition() + 1;
		for (final com.selmevik.workflow.core.execution.operations.Operation operation : openedWorkflow.operations) {
			workflowExecution.log("Inserted new operation #" + i + " " + operation);
			currentWorkflow.operations.add(i, getOperationImplementation(operation));
			i++;
		}
		currentWorkflow.setModified();
	}

	/**
	 * Same insertion as insertWorkflow, except that the operations are read from an XML string.
	 */
	public void insertWorkflowXml(String workflowXml) throws IOException {
		workflowExecution.log("Append workflow XML content");
		final Workflow currentWorkflow = workflowExecution.getWorkflow();
		final Workflow openedWorkflow = Workflow.fromXml(workflowXml);
		int i = workflowExecution.getWorkflowExecutionPosition() + 1;
		for (final com.selmevik.workflow.core.execution.operations.Operation operation : openedWorkflow.operations) {
			workflowExecution.log("Inserted new operation #" + i + " " + operation);
			currentWorkflow.operations.add(i, getOperationImplementation(operation));
			i++;
		}
		currentWorkflow.setModified();
	}

	/**
	 * Scans the list in order and wraps the first operation whose note equals the text, giving it
	 * id index + 1. If nothing matches, a RuntimeException is thrown.
	 */
	public Operation getOperationWithNoteExact(final String noteText) {
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			if (operation.notes.equals(noteText)) {
				return new Operation(operation, i + 1);
			}
		}
		throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithExactNote", noteText));
	}

	/**
	 * Like getOperationWithNoteExact, but matches the first operation whose note contains the
	 * text.
	 */
	public Operation getOperationWithNoteContaining(final String noteText) {
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			if (operation.notes.contains(noteText)) {
				return new Operation(operation, i + 1);
			}
		}
		throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteContaining", noteText));
	}

	/**
	 * Prefix-match variant of the same first-match search.
	 */
	public Operation getOperationWithNoteStartingWith(final String noteText) {
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			if (operation.notes.startsWith(noteText)) {
				return new Operation(operation, i + 1);
			}
		}
		throw new RuntimeException(
				iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteStartingWith", noteText));
	}

	/**
	 * Counts 1-based ids alongside the loop and jumps to the first operation whose note equals the
	 * text. If nothing matches, a RuntimeException is thrown.
	 */
	public void goToOperationWithNoteExact(final String noteText) throws Exception {
		int operationId = 1;
		for (final com.selmevik.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().operations) {
			if (o.notes.equals(noteText)) {
				goToOperation(operationId);
				return;
			}
			operationId++;
		}
		throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithExactNote", noteText));
	}

	/**
	 * Same jump as goToOperationWithNoteExact, but matches the first note that contains the text.
	 */
	public void goToOperationWithNoteContaining(final String noteText) throws Exception {
		int operationId = 1;
		for (final com.selmevik.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().operations) {
			if (o.notes.contains(noteText)) {
				goToOperation(operationId);
				return;
			}
			operationId++;
		}
		throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteContaining", noteText));
	}

	/**
	 * Prefix-match variant of goToOperationWithNoteExact.
	 */
	public void goToOperationWithNoteStartingWith(final String noteText) throws Exception {
		int operationId = 1;
		for (final com.selmevik.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().operations) {
			if (o.notes.startsWith(noteText)) {
				goToOperation(operationId);
				return;
			}
			operationId++;
		}
		throw new RuntimeException(
				iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteStartingWith", noteText));
	}

	/**
	 * Wraps every operation with its 1-based id. The returned list is new, but each wrapper reads
	 * and writes the live operation.
	 */
	public Collection<Operation> getOperations() {
		final List<Operation> operations = new ArrayList<>();
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			operations.add(new Operation(operation, i + 1));
		}
		return operations;
	}

	/**
	 * Keeps only operations that report encountered warnings; their ids still match their
	 * positions in the full list.
	 */
	public Collection<Operation> getOperationsWithWarnings() {
		final List<Operation> operations = new ArrayList<>();
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			if (operation.getEncounteredWarnings())
				operations.add(new Operation(operation, i + 1));
		}
		return operations;
	}

	public Collection<Operation> getOperationsWithErrors() {
		final List<Operation> operations = new ArrayList<>();
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			if (operation.getEncounteredError())
				operations.add(new Operation(operation, i + 1));
		}
		return operations;
	}

	/**
	 * Compares states with ==, so passing null selects operations whose state is null.
	 */
	public Collection<Operation> getOperationsWithExecutionState(ExecutionState executionState) {
		final List<Operation> operations = new ArrayList<>();
		final List<com.selmevik.workflow.core.execution.operations.Operation> executionOperations = workflowExecution
				.getWorkflow().operations;
		for (int i = 0; i < executionOperations.size(); i++) {
			final com.selmevik.workflow.core.execution.operations.Operation operation = executionOperations.get(i);
			if (operation.executionState == executionState)
				operations.add(new Operation(operation, i + 1));
		}
		return operations;
	}

	/**
	 * Accepts ids from 1 to the operation count and maps each id to list index id - 1.
	 */
	public Operation getOperation(final int id) {
		if (id <= 0 || id > workflowExecution.getWorkflow().operations.size()) {
			throw new RuntimeException("Cannot get warnings for operation #" + id + ". Current workflow has "
					+ workflowExecution.getWorkflow().operations.size() + " operations.");
		}
		return new Operation(workflowExecution.getWorkflow().operations.get(id - 1), id);
	}

	/**
	 * Accepts ids from 1 to count + 1, so with 5 operations an id of 6 is valid. The id is passed
	 * to setNextWorkflowExecutionPosition without a -1 conversion.
	 */
	public void goToOperation(final int id) throws Exception {
		if (id <= 0 || id > workflowExecution.getWorkflow().operations.size() + 1) {
			throw new RuntimeException("Cannot go to operation #" + id + ". Current workflow has "
					+ workflowExecution.getWorkflow().operations.size() + " operations.");
		}
		workflowExecution.log(iu.getFormattedString("ScriptWorkflowExecution.JumpToOperationNumber", id));
		workflowExecution.setNextWorkflowExecutionPosition(id);
	}

	/**
	 * Converts the 0-based execution position to the 1-based id used by the other methods.
	 */
	public int getCurrentOperationId() throws Exception {
		return workflowExecution.getWorkflowExecutionPosition() + 1;
	}

	public int getOperationsCount() throws Exception {
		return workflowExecution.getWorkflow().operations.size();
	}

	/**
	 * Counts operations whose name equals type, ignoring case, and jumps to the n-th match.
	 * Because ++i runs only when a name matches, i ends as the total number of matches, which the
	 * error message reports. Example: with n = 2 and matches at ids 1 and 4, it jumps to id 4.
	 */
	public void goToNthOperationOfType(int n, final String type) throws Exception {
		int i = 0;
		int operationId = 1;
		for (final com.selmevik.workflow.core.execution.operations.Operation o : workflowExecution.getWorkflow().operations) {
			if (o.getName().equalsIgnoreCase(type) && ++i == n) {
				goToOperation(operationId);
				return;
			}
			operationId++;
		}
		throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindNthOperation", n, type, i));
	}

	/**
	 * Divides the workflow's percentage by 100 to give a fraction; for example, 45 becomes 0.45.
	 */
	public double getPercentageComplete() {
		return workflowExecution.getWorkflow().getPercentageComplete() / 100.0;
	}

	/**
	 * Forwards the value to the attached operation without scaling; this requires the two-argument
	 * constructor.
	 */
	public void setProgress(final double progress) {
		operation.setPercentageComplete(progress);
	}

	public void setTaskName(final String taskName) {
		operation.setTaskName(taskName);
	}
}
