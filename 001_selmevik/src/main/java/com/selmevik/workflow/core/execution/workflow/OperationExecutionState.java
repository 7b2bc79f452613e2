/*
 * Holder for a snapshot of one operation's execution: state, start and finish times, warnings,
 * error message and original state. The Operation constructor copies these values from the
 * operation and turns Joda times into epoch milliseconds. The no-argument constructor and the
 * setters let callers build or fill the snapshot field by field instead.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.operations.Operation;

import java.util.Set;

import org.joda.time.DateTimeZone;

public class OperationExecutionState {

	private Operation operation;
	private ExecutionState executionState;
	/**
	 * Epoch milliseconds, or null when the operation has no start time.
	 */
	private Long startDateTime;
	/**
	 * Epoch milliseconds, or null when the operation has no finish time.
	 */
	private Long finishedDateTime;
	private Set<String> warningsMessages;
	private String errorMessage;
	private String originalState;

	public OperationExecutionState() {
	}

	public OperationExecutionState(Operation operation) {
		this.operation = operation;
		this.executionState = operation.executionState;
		// withZone keeps the same instant, so the millisecond value does not depend on the zone.
		// The null checks leave unset times as null.
		if (operation.startDateTime != null) {
			this.startDateTime = operation.startDateTime.withZone(DateTimeZone.UTC).getMillis();
		}
		if (operation.finishedDateTime != null) {
			this.finishedDateTime = operation.finishedDateTime.withZone(DateTimeZone.UTC).getMillis();
		}
		this.warningsMessages = operation.getWarningMessages();
		this.errorMessage = operation.getErrorMessage();
		this.originalState = operation.getOriginalState();
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public ExecutionState getExecutionState() {
		return executionState;
	}

	public void setExecutionState(ExecutionState executionState) {
		this.executionState = executionState;
	}

	public Long getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Long startDateTime) {
		this.startDateTime = startDateTime;
	}

	public Long getFinishedDateTime() {
		return finishedDateTime;
	}

	public void setFinishedDateTime(Long finishedDateTime) {
		this.finishedDateTime = finishedDateTime;
	}

	public Set<String> getWarningsMessages() {
		return warningsMessages;
	}

	public void setWarningsMessages(Set<String> warningsMessages) {
		this.warningsMessages = warningsMessages;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getOriginalState() {
		return originalState;
	}

	public void setOriginalState(String originalState) {
		this.originalState = originalState;
	}
}
