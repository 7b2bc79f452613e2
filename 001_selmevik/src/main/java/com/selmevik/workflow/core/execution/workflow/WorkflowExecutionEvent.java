/*
 * Event carrying only its source, passed first to every listener callback.
 */
package com.selmevik.workflow.core.execution.workflow;

import java.util.EventObject;

public class WorkflowExecutionEvent extends EventObject {

	public WorkflowExecutionEvent(Object source) {
		super(source);
	}
}
