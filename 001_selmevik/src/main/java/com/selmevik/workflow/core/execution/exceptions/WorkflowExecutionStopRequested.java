/*
 * Unchecked exception, built with or without a message, so it can pass through methods that
 * declare no throws clause.
 */
package com.selmevik.workflow.core.execution.exceptions;

public class WorkflowExecutionStopRequested extends RuntimeException {

    public WorkflowExecutionStopRequested(String message) {
        super(message);
    }

    public WorkflowExecutionStopRequested() {
        super();
    }

}
