/*
 * Event carrying only its source object, passed to OperationListener's logging callback.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.EventObject;

public class OperationEvent extends EventObject {
    public OperationEvent(Object source) {
        super(source);
    }
}
