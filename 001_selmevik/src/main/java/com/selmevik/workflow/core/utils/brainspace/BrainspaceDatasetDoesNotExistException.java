package com.selmevik.workflow.core.utils.brainspace;

/**
 * No Brainspace dataset matches the identifier given.
 */
public class BrainspaceDatasetDoesNotExistException extends Exception {
    public BrainspaceDatasetDoesNotExistException(String message) {
        super(message);
    }
}
