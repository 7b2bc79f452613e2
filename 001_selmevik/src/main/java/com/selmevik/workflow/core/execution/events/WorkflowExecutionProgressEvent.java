package com.selmevik.workflow.core.execution.events;

import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.script.ScriptWorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;

/**
 * Event handed to script callbacks. In triggerCallback, source and workflowExecution are the same
 * ScriptWorkflowExecution wrapper.
 */
public class WorkflowExecutionProgressEvent extends WorkflowExecutionEvent {

    private Operation currentOperation;
    private ScriptWorkflowExecution workflowExecution;

    public WorkflowExecutionProgressEvent(Object source, Operation currentOperation, ScriptWorkflowExecution workflowExecution) {
        super(source);
        this.currentOperation = currentOperation;
        this.workflowExecution = workflowExecution;
    }

    /**
     * Returns the operation that is currently executing in the affected Workflow
     * @return the operation object
     */
    public com.selmevik.workflow.core.execution.script.Operation getCurrentOperation() {
        // A new script wrapper is created on every call. currentOperation can be null here, and
        // null is passed straight into the wrapper.
        return new com.selmevik.workflow.core.execution.script.Operation
                (currentOperation);
    }

    /**
     * Returns the executing workflow execution that the event is for
     * @return the workflow execution that has just changed its state
     */
    public ScriptWorkflowExecution getWorkflowExecution() {
        return workflowExecution;
    }
}
