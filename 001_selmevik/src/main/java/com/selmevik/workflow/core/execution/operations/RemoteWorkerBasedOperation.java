/*
 * Marker type: adds nothing to WorkerBasedOperation.
 */
package com.selmevik.workflow.core.execution.operations;

public interface RemoteWorkerBasedOperation extends WorkerBasedOperation
{
	
}
