/*
 * Callback contract for observers of a workflow execution. It covers workflow initialization,
 * state changes, progress, prerequisite errors and log lines, plus per-operation start, skip,
 * finish, error and warning, and two prompts. Each method receives a WorkflowExecutionEvent. Only
 * the two prompt callbacks may throw UserCancelledException. Implementers must define every
 * method, even with empty bodies.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;

public interface WorkflowExecutionListener {

    void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent);

    void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent);

    void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState);

    void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition);

    void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e);

    void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel);

    void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation);

    void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation);

    /**
     * operationIsLast tells whether the finished operation was the final one. EmailNotifications
     * uses it to send at once instead of buffering.
     */
    void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast);

    void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation);

    void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message);

    /**
     * Throwing UserCancelledException here reports that the user cancelled the prompt.
     */
    void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) throws UserCancelledException;

    void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext executionContext, Operation operation) throws UserCancelledException;
}
