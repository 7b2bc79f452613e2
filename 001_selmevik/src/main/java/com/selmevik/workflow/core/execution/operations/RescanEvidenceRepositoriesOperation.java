/*
 * Declares the settings and identity of a load-type operation that rescans evidence repositories.
 * Its single option, kept out of the printable options, picks what happens when no new evidence is
 * found.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.rescanevidencerepositories.ContinueMode;

/**
 * This operation is used to rescan the evidence repositories for evidence
 * files and process the new evidence files.
 *
 */
public class RescanEvidenceRepositoriesOperation extends Operation implements RemoteWorkerBasedOperation {
	@ExcludeFromPrintableOptions
	public ContinueMode noNewEvidenceContinueMode;

	/**
	 * Defaults to STOP_WITH_ERROR, so a rescan that finds nothing fails unless the option is
	 * changed.
	 */
	public RescanEvidenceRepositoriesOperation() {
		noNewEvidenceContinueMode = ContinueMode.STOP_WITH_ERROR;
	}

	@Override
	public String getName() {
		return iu.getString("RescanEvidenceRepositoriesOperation.Property.Name");
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.LOAD;
	}

	/**
	 * There is no processing job at this level, so the guid is null.
	 */
	@Override
	public String getProcessingJobGuid() {
		return null;
	}

}
