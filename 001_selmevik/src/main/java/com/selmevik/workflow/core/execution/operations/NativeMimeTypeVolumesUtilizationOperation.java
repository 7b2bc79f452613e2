/*
 * Abstract subclass of the MIME-type-volume base that re-declares its three methods. It also
 * redeclares the inherited getOperationType as abstract, so every concrete subclass must define
 * all four.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.util.List;

public abstract class NativeMimeTypeVolumesUtilizationOperation extends MimeTypeVolumesUtilizationOperation {

	@Override
	public abstract List<MimeTypeVolume> getMimeTypeVolumes();
	
	@Override
	public abstract Activity getActivity();
	
	@Override
	public abstract long getVolume(WorkflowExecution workflowExecution);
	
	@Override
	public abstract OperationType getOperationType();
}
