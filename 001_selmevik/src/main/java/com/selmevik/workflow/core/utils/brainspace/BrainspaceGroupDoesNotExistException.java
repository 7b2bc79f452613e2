package com.selmevik.workflow.core.utils.brainspace;

/**
 * No Brainspace group matches the identifier given.
 */
public class BrainspaceGroupDoesNotExistException extends Exception {
    public BrainspaceGroupDoesNotExistException(String message) {
        super(message);
    }
}
