/*
 * Holds the options of a metadata overlay step, their default values, and the display flags that
 * tie dependent options to their toggles. It also checks before a run that a Relativity connection
 * and a workspace step come earlier in the workflow. During interactive or unattended runs it also
 * checks that the chosen metadata profile exists.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityMetadataOverlayOperation extends Operation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityMetadataOverlayOperation.class);
	
	public String scope;
	public String metadataProfile;
	public String exportLocation;

	/**
	 * Excluded from printable options; its visibility follows exportSplit through
	 * getDisplayExportSplitAt.
	 */
	@ExcludeFromPrintableOptions
	public int exportSplitAt;
	public Boolean exportSplit;
	
	public Boolean tagFailedItems;
	@ExcludeFromPrintableOptions
	public String failedItemTagName;
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems;
	public String relativityMappingLocation;

    /**
     * Unboxes the Boolean toggle, so a null exportSplit would throw here.
     */
    public boolean getDisplayExportSplitAt() {
        return exportSplit;
    }

    public boolean getDisplayFailedItemTagName() {
        return tagFailedItems;
    }

    /**
     * Follows tagFailedItems, the same as the failed-item tag name, rather than a separate flag.
     */
    public boolean getDisplayUntagSuccessfulItems() {
        return tagFailedItems;
    }
	
	{
		// The instance initializer sets these defaults before any constructor body runs. Brace
		// placeholders such as {case_folder} are left for parameter evaluation at run time.
		scope = "has-production-set:1";
		metadataProfile = "Default";
		exportLocation = "{case_folder}/Export/{case_name} - Metadata Overlay {date_time}.dat";
		exportSplitAt = 100000;
		exportSplit = true;
		tagFailedItems = true;
		failedItemTagName = "Selmevik|Failed Items|Metadata Overlay";
		untagSuccessfulItems = true;
		relativityMappingLocation = "";
	}
	
	@Override
	public String getName() {
		return iu.getString("RelativityMetadataOverlayOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// Walks the operations in workflow order and stops at this one, so only earlier steps, or
		// this step itself, count as prerequisites. If this operation is not in the list, the
		// whole list is scanned.
		for (int i=0; i<executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}
			
			if (o == this) {
				break;
			}
		}
		
		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		if (!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		// Profile lookup needs the open case, so it runs only for run activities, not for other
		// checks.
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			try {
				Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
				
				if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
					// Unattended runs also accept metadata profiles supplied by the workflow
					// execution, not just those found through the case utilities.
					metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
				}

				if (metadataProfileNames.contains(metadataProfile) == false) {
					prerequisites.add(iu.getFormattedString("RelativityMetadataOverlayOperation.Prerequisites.CannotFindMetadataProfile", metadataProfile));
				}
			} catch (Exception e) {
				// A failed lookup is reported as a prerequisite message instead of being thrown,
				// so the check still returns a list.
				LOGGER.error("Cannot check prerequisites.", e);
				prerequisites.add(e.getMessage());
			}
		}
		
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// A new empty set is returned on each call; no extra features are required.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
