/*
 * Holds the options for generating printed images of items in a scope, with their defaults set in
 * the constructor. The printed options hide the split size and the failed-item tagging settings.
 * getPrerequisites requires Nuix 7.2.0 or later, checked only for interactive or unattended runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

import java.util.ArrayList;
import java.util.List;

public class GeneratePrintedImagesOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {

	public String scope;

	public String imagingProfile;
	
	public boolean regenerateStoredImages;

	/**
	 * splitWorkAt applies only while splitWork is on, and by default work is split at 100000
	 * items.
	 */
	public boolean getDisplaySplitWorkAt() {
		return splitWork;
	}
	
	@ExcludeFromPrintableOptions
	public int splitWorkAt;
	
	public Boolean splitWork;

	@ExcludeFromPrintableOptions
	public Boolean tagFailedItems;
	@ExcludeFromPrintableOptions
	public String failedItemTagName;
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems;
	
	public GeneratePrintedImagesOperation() {
		scope = "flag:audited";
		imagingProfile = "Default";
		regenerateStoredImages = false;
		
		splitWork = true;
		splitWorkAt = 100000;
		
		tagFailedItems = true;
		failedItemTagName = "Selmevik|Failed Items|Images";
		untagSuccessfulItems = true;
	}
	
	@Override
	public String getName() {
		return iu.getString("GeneratePrintedImagesOperation.Property.Name");
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.IMAGE;
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {		
		List<String> prerequisites = new ArrayList<String>();
		
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			Version requiredNuixVersion = new Version("7.2.0");
			// A negative comparison means the case's version is older than 7.2.0. For example, 7.1
			// adds the message, while 7.2.0 itself passes.
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
			if (requiredVersionSatisfied < 0) {
				prerequisites.add(iu.getString("GeneratePrintedImagesOperation.Prerequisites.PleaseUpdateNuixVersion"));
			}
		}
		
		return prerequisites;
	}

	@Override
	public String getUtilizationScopeQuery() {
		// These three overrides return null, so this operation supplies no utilization scope
		// query, processing job GUID or activity.
		return null;
	}

	@Override
	public String getProcessingJobGuid() {
		return null;
	}

	@Override
	public Activity getActivity() {
		return null;
	}
}
