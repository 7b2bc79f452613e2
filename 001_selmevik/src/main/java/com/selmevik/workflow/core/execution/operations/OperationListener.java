/*
 * Callback contract: one method receives log messages with their level, the other signals that
 * execution finished.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.workflow.LogLevel;

public interface OperationListener {

    void operationExecutionLogging(OperationEvent evt, String message, LogLevel level);

    void executionFinished();
}
