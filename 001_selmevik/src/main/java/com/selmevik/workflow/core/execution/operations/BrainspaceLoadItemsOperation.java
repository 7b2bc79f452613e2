/*
 * Holds the settings and run checks for an export operation whose utilization is measured over the
 * items matched by scope. The public fields are the user-facing options, and each getDisplay
 * method ties the visibility of a dependent option to the flag that enables it. getPrerequisites
 * collects every unmet condition as a message rather than stopping at the first one.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BrainspaceLoadItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {

	public static final String METADATA_FIELD_ID = "Nuix GUID";

	/**
	 * Also returned as the utilization scope query, so measured volume covers the same items.
	 */
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited";

	public boolean exportStandardMetadata = true;

	public boolean customMetadataProfileEnabled = false;

	@ExcludeFromPrintableOptions
	public String customMetadataProfile = "Default";

	@ExcludeFromPrintableOptions
	public String customMetadataMappingFile = "";

	/**
	 * This getter and the other getDisplay methods each return the enabling flag of the option
	 * they govern.
	 */
	public boolean getDisplayCustomMetadataProfile() {
		return customMetadataProfileEnabled;
	}

	public boolean getDisplayCustomMetadataMappingFile() {
		return customMetadataProfileEnabled;
	}

	public boolean exportDocIdsEnabled = false;

	@ExcludeFromPrintableOptions
	public String productionSetName = "{last_production_set_name}";

	public boolean getDisplayProductionSetName() {
		return exportDocIdsEnabled;
	}

	public boolean trimBodyTextEnabled = true;

	@ExcludeFromPrintableOptions
	public int trimBodyTextAt = 1000000;

	@ExcludeFromPrintableOptions
	public Boolean tagFailedItems = true;

	@ExcludeFromPrintableOptions
	public String failedItemTagName = "Selmevik|Failed Items|Load to Brainspace";

	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems = true;

	public boolean getDisplayTrimBodyTextAt() {
		return trimBodyTextEnabled;
	}

	@Override
	public String getName() {
		return iu.getString("BrainspaceLoadItems.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {

		List<String> prerequisites = new ArrayList<String>();

		boolean detectedBrainspaceDatasetOperation = false;

		// The scan stops at this operation, so only a BrainspaceUseDatasetOperation placed earlier
		// counts; with the order [this, dataset], the missing message is added.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {

			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

			if (o instanceof BrainspaceUseDatasetOperation) {
				detectedBrainspaceDatasetOperation = true;
				break;
			}

			if (o == this) {
				break;
			}
		}

		if (!detectedBrainspaceDatasetOperation) {
			prerequisites
					.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
		}

		if (customMetadataProfileEnabled) {
			// Profile names come from the case; unattended runs also accept the workflow's
			// metadata profiles.
			Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);

			if(activity == Operation.PrerequisitesActivity.RUN_UNATTENDED) {
				metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
			}
			
			if (!metadataProfileNames.contains(customMetadataProfile)) {
				prerequisites.add(iu.getFormattedString(
						"BrainspaceLoadItemsOpeartion.Prerequisites.CannotFindMetadataProfile", customMetadataProfile));
			}

			// A blank or whitespace-only mapping file counts as missing.
			if (customMetadataMappingFile.trim().length() == 0) {
				prerequisites
						.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingCustomMappingFile"));
			}
		}

		// At least one metadata source, standard or custom, must be selected.
		if (!exportStandardMetadata && !customMetadataProfileEnabled) {
			prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.NoMetadataOptionSelected"));
		}

		// The version check applies only to run activities; for example, Nuix 7.8.0 compares below
		// 8.0.0 and adds the update message.
		if ((activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE
				|| activity == Operation.PrerequisitesActivity.RUN_UNATTENDED)
				&& executionContext.nuixVersion.compareTo(new Version("8.0.0")) < 0) {
			prerequisites.add(iu.getString("BrainspaceLoadItems.Prerequisites.UpdateNuixVersionEightOrNewer"));
		}

		return prerequisites;
	}

	@Override
	public String getUtilizationScopeQuery() {
		return scope;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.OTHER_EXPORT;
	}

	@Override
	public Activity getActivity() {
		return Activity.EXPORT;
	}

}
