/*
 * Script-facing wrapper around a workflow operation that exposes its state, timing, messages and
 * progress. Scripts can also use it to disable the operation, set soft failure or skip it. Every
 * getter reads the wrapped operation directly, so values reflect its live state, and each setter
 * logs and then writes straight through. The id is the 1-based list position that
 * ScriptWorkflowExecution assigns when it builds the wrapper; the single-argument constructor
 * leaves the id at 0.
 */
package com.selmevik.workflow.core.execution.script;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.util.Collection;

import org.joda.time.DateTime;

public class Operation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Operation.class);
	private final com.selmevik.workflow.core.execution.operations.Operation operation;
	private int id;

	public Operation(final com.selmevik.workflow.core.execution.operations.Operation operation) {
		this.operation = operation;
	}

	public Operation(final com.selmevik.workflow.core.execution.operations.Operation operation, int id) {
		this(operation);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public ExecutionState getExecutionState() {
		return operation.executionState;
	}

	public String getName() {
		return operation.getName();
	}

	public String getNotes() {
		return operation.notes;
	}

	public String getErrorMessage() {
		return operation.getErrorMessage();
	}

	public Collection<String> getWarningMessages() {
		return operation.getWarningMessages();
	}

	public DateTime getStartDateTime() {
		return operation.startDateTime;
	}

	public DateTime getFinishedDateTime() {
		return operation.finishedDateTime;
	}

	public boolean getSkippable() {
		return operation.skippable;
	}

	public boolean getDisabled() {
		return operation.disabled;
	}

	public void setDisabled(boolean disabled) {
		LOGGER.info("API setting operation disabled: "+disabled);
		operation.disabled = disabled;
	}

	public boolean getSoftFail() {
		// The stored softFail is a nullable Boolean, and null is reported here as false.
		return Boolean.TRUE.equals(operation.softFail);
	}

	public void setSoftFail(Boolean softFail) {
		// Accepts null, which getSoftFail later reports as false.
		LOGGER.info("API setting operation softFail: "+softFail);
		operation.softFail = softFail;
	}

	public boolean getUsesWorkers() {
		return operation.getUsesWorkers();
	}

	public DateTime getEta() {
		return operation.getEta();
	}

	public double getPercentageComplete() {
		return operation.getNormalizedPercentageComplete();
	}

	public void skipOperation() {
		LOGGER.info("API skipping operation");
		operation.skip();
	}
}
