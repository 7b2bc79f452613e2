/*
 * Abstract operation that has subclasses report volumes per MIME type, an Activity, and a total
 * volume for a given workflow execution.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.util.List;

public abstract class MimeTypeVolumesUtilizationOperation extends Operation {

	@Override
	public abstract List<MimeTypeVolume> getMimeTypeVolumes();
	
	public abstract Activity getActivity();
	
	public abstract long getVolume(WorkflowExecution workflowExecution);

}
