package com.selmevik.workflow.core.utils.general;

/**
 * A warning raised by an operation; it is logged and reported, and does not fail the operation.
 */
public class OperationWarning extends Exception {
    public OperationWarning(String message) {
        super(message);
    }
}
