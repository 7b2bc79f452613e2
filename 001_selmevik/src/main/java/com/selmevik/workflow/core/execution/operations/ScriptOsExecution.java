/*
 * Starts an external process for scripts, which reach it under the osExecution names. runCommand
 * puts the command first and the arguments after it, logs them joined by " | ", and starts the
 * process without waiting for it or reading its output.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptOsExecution {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptOsExecution.class);

    public void runCommand(String command, String[] arguments) throws IOException {
        ProcessBuilder builder = new ProcessBuilder();
        List<String> commandList = new ArrayList<String>();
        commandList.add(command);
        // A null arguments array throws here, before any process starts.
        commandList.addAll(Arrays.asList(arguments));
        builder.command(commandList);
        LOGGER.info("OsExecution command: " + String.join(" | ", commandList));
        builder.start();
    }
}
