package com.selmevik.workflow.core.utils.general;

/**
 * This interface is implemented for Classes that need to listen to the output of NUIX commands.
 */
public interface OutputListener {
    /**
     * Sends a line of output to the listener.
     *
     * @param line The line of output
     */
    void lineOutputted(String line);
}
