/*
 * Contract for operations that report the GUID of a processing job.
 */
package com.selmevik.workflow.core.execution.operations;

public interface WorkerBasedOperation {

    String getProcessingJobGuid();
}
