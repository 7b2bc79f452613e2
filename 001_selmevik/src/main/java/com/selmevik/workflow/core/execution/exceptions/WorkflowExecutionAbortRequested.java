/*
 * Unchecked exception carrying a message, so no throws clause is needed.
 */
package com.selmevik.workflow.core.execution.exceptions;

public class WorkflowExecutionAbortRequested extends RuntimeException {

    public WorkflowExecutionAbortRequested(String message) {
        super(message);
    }
}
