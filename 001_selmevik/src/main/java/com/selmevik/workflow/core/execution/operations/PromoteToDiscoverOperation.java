/*
 * Holds the settings for promoting a production set to Discover, and checks whether the workflow
 * is ready to run it. Several options come in pairs: an enable flag and a value marked to stay out
 * of printable options, with a getDisplay getter that returns the flag. getPrerequisites reads
 * executionContext to confirm that a required metadata profile exists and that a
 * UseDiscoverCaseOperation comes before this one in the workflow. The remaining overrides report a
 * legal-export operation type and the export activity, and return null for the scope query and the
 * job GUID.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.legalexport.ExportScheme;
import com.selmevik.workflow.core.execution.options.legalexport.MailType;
import com.selmevik.workflow.core.execution.options.promotetodiscover.DocumentIdType;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PromoteToDiscoverOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverOperation.class);

	public String productionSetName = "{last_production_set_name}";
	
	public Boolean exportStandardMetadata;
	
	public Boolean metadataProfileEnabled = false;
	@ExcludeFromPrintableOptions
	public String metadataProfile = "Default";
	/**
	 * Unboxes the Boolean, so a null metadataProfileEnabled throws NullPointerException here; the
	 * other getDisplay getters behave the same way.
	 */
	public boolean getDisplayMetadataProfile() { return metadataProfileEnabled; }

	@ExcludeFromPrintableOptions
	public Boolean mailTypeEnabled = false;
	@ExcludeFromPrintableOptions
	public MailType mailType = MailType.NATIVE;
	public boolean getDisplayMailType() { return mailTypeEnabled; }
	
	@ExcludeFromPrintableOptions
	public Boolean exportSchemeEnabled = false;
	@ExcludeFromPrintableOptions
	public ExportScheme exportScheme = ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS;
	public boolean getDisplayExportScheme() { return exportSchemeEnabled; }

	public boolean runIndexingInDiscover = true;
	public boolean runDeduplicationInDiscover = false;
	public DocumentIdType documentIdType = DocumentIdType.DISCOVER_SEQUENTIAL;
	public String level = "Imports/{last_production_set_name}";
	public int documentsPerLevel = 1000;
	
	public Boolean exportFileTypeNative = true;
	public Boolean exportFileTypeText = false;
	
	public String exportFolder="{case_folder}/Export/{export_production_set_name}_{date_time}";
	public int exportSplitAt = 10000;
	
	public boolean waitForDiscoverJobToFinish=false;
	
	public Boolean tagFailedItems=true;
	@ExcludeFromPrintableOptions
	public String failedItemTagName="Examplesoft|Failed Items|Promote to Discover|{export_production_set_name}";
	public boolean getDisplayFailedItemTagName() { return tagFailedItems; }
	
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems=true;
	/**
	 * Returns tagFailedItems rather than untagSuccessfulItems, so this getter follows the tagging
	 * flag.
	 */
	public boolean getDisplayUntagSuccessfulItems() { return tagFailedItems; }
	
	public PromoteToDiscoverOperation()
	{
		exportStandardMetadata=true;
	}
	
	@Override
	public String getName() {
		return iu.getString("PromoteToDiscoverOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		
		// The profile is checked only for interactive or unattended runs, because it needs the
		// case reached through executionContext.
		if (metadataProfileEnabled && (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED))
		{
			try {
				// The returned set is added to below, so it has to be modifiable.
				Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
				
				// unattended runs also accept the profiles known to the workflow execution
				if (activity == PrerequisitesActivity.RUN_UNATTENDED)
				{
					metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
				}
				
				if ( ! metadataProfileNames.contains(metadataProfile))
					prerequisites.add(iu.getFormattedString("General.Prerequisites.MissingMetadataProfile", metadataProfile));
				
			} catch (Exception e) {
				// Any failure is logged and its message becomes a prerequisite entry, so the check
				// reports a problem instead of throwing; that message can be null.
				LOGGER.error("Cannot check prerequisites.", e);				
				prerequisites.add(e.getMessage());
			}
		}
		
		// a Discover case operation must come before this operation
		boolean detectedUseCaseOperation = false;
		// Scans the operations in workflow order and stops at this operation, so only a Discover
		// case operation placed earlier counts. If this operation is not in the list, the whole
		// list is scanned.
		for (int i=0;i<executionContext.workflowExecution.getWorkflow().operations.size();++i)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof UseDiscoverCaseOperation)
			{
				detectedUseCaseOperation = true;
				break;
			}
			if (o == this)
			{
				break;
			}
		}
		if ( ! detectedUseCaseOperation )
		{
			prerequisites.add(iu.getString("PromoteToDiscoverOperation.Prerequisites.MissingDiscoverCaseOperation"));
		}
		
		return prerequisites;
	}
	
	@Override
	public String getUtilizationScopeQuery() {
		// Returning null here means no scope query is given for utilization.
		return null;
	}
	
	@Override
	public OperationType getOperationType() {
		return OperationType.LEGAL_EXPORT;
	}
	
	@Override
	public String getProcessingJobGuid()
	{
		return null;
	}
	
	@Override
	public Activity getActivity()
	{
		return Activity.EXPORT;
	}
}
