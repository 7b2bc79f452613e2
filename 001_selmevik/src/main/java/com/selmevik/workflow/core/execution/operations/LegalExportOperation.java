/*
 * Holds the options for a legal export of case items and checks them before a run. The public
 * fields are the editable options, with defaults set in the constructor, and the getDisplay
 * methods tie the visibility of dependent options to their toggles. getPrerequisites returns one
 * readable message per problem found. It checks the metadata profile and version requirements only
 * for interactive or unattended runs. For every activity it checks option combinations, the
 * production set name, and, for Relativity, the setup operations earlier in the workflow.
 * normalize restores a missing exportMode.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.legalexport.ExportMode;
import com.selmevik.workflow.core.execution.options.legalexport.ExportScheme;
import com.selmevik.workflow.core.execution.options.legalexport.MailType;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LegalExportOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation{
	private static final LoggerWrapper LOGGER=LogManagerUtils.getLogger(LegalExportOperation.class);
	
	/**
	 * Defaults to a braced placeholder. getPrerequisites rejects a value that starts with
	 * production-set:, and also a blank value unless exportMode is ANY_PRODUCTION_SET.
	 */
	public String productionSetName="{last_production_set_name}";
	/**
	 * Must be non-blank when exportMode is ANY_PRODUCTION_SET; otherwise the empty default passes
	 * the checks.
	 */
	public String scope="";
	public LegalExportType legalExportType=LegalExportType.CONCORDANCE;
	@ExcludeFromPrintableOptions
	public Boolean mailTypeEnabled=false;
	@ExcludeFromPrintableOptions
	public MailType mailType=MailType.NATIVE;
	@ExcludeFromPrintableOptions
	public Boolean exportSchemeEnabled=false;
	@ExcludeFromPrintableOptions
	public ExportScheme exportScheme=ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS;
	public String metadataProfile;
	public Boolean exportFileTypeNative = true;
	public Boolean exportFileTypeText = true;
	public Boolean exportFileTypePdf = false;
	public Boolean exportFileTypeImage = false;
	public Boolean exportFileTypeXhtmlReport = false;
	public Boolean exportFileTypeThumbnail = false;
	public String exportFolder;
	public String imagingProfile;
	public String productionProfile;
	public String metadataMappingFile;
	/**
	 * Number of items per export split, which the constructor sets to 100000; whether it is shown
	 * follows exportSplit.
	 */
	@ExcludeFromPrintableOptions
	public int exportSplitAt;
	public Boolean exportSplit=true;
	@ExcludeFromPrintableOptions
	public Boolean exportConsolidateSplits;
	public Boolean tagFailedItems;
	@ExcludeFromPrintableOptions
	public String failedItemTagName;
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems;
	public String relativityMappingLocation;
	public ExportMode exportMode;
	/**
	 * Each getDisplay method unboxes its Boolean toggle, so the toggle must be non-null when
	 * called; exportSplit and tagFailedItems each control the display of two dependent options.
	 */
	public boolean getDisplayMailType() { return mailTypeEnabled; }
	public boolean getDisplayExportScheme() { return exportSchemeEnabled; }
	public boolean getDisplayExportSplitAt(){return exportSplit;}
	public boolean getDisplayExportConsolidateSplits(){return exportSplit;}
	public boolean getDisplayFailedItemTagName(){return tagFailedItems;}
	public boolean getDisplayUntagSuccessfulItems(){return tagFailedItems;}
	
	/**
	 * The export folder and failed-item tag name default to braced placeholders, the export mode
	 * defaults to production set, and failed items are tagged and later untagged on success.
	 */
	public LegalExportOperation() {
		// 100K Items Default
		this.exportSplitAt=100000;
		this.exportConsolidateSplits=false;
		this.exportFolder="{case_folder}/Export/{export_production_set_name}";
		this.metadataProfile="Default";
		this.imagingProfile="";
		this.productionProfile="";
		this.metadataMappingFile="";
		this.tagFailedItems=true;
		this.failedItemTagName="Selmevik|Failed Items|Legal Export|{export_production_set_name}";
		this.untagSuccessfulItems = true;
		this.exportMode = ExportMode.PRODUCTION_SET;
	}

	@Override
	public String getName() { return this.iu.getString("LegalExportOperation.Property.Name"); }

	@Override
	public void normalize(){
		// A configuration loaded without exportMode falls back to PRODUCTION_SET, the same value
		// the constructor sets.
		if(this.exportMode == null) this.exportMode = ExportMode.PRODUCTION_SET;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity){
		List<String> prerequisites=new ArrayList<>();
		if(activity==PrerequisitesActivity.RUN_INTERACTIVE || activity==PrerequisitesActivity.RUN_UNATTENDED){
			try{
				// Names come from the case and the utilities; an unattended run also accepts
				// metadata profiles supplied by the workflow execution.
				Set<String> metadataProfileNames=NuixUtils.getMetadataProfileNames(executionContext.nuixCase,this.executionContext.nuixUtilities);
				if(activity==PrerequisitesActivity.RUN_UNATTENDED){
					metadataProfileNames.addAll(this.executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
				}
				if(!metadataProfileNames.contains(metadataProfile)){
					prerequisites.add(iu.getFormattedString("General.Prerequisites.MissingMetadataProfile",this.metadataProfile));
				}
			}catch(Exception e){
				LOGGER.error("Cannot check prerequisites.",e);
				prerequisites.add(e.getMessage());
			}

			if (imagingProfile != null && imagingProfile.length() > 0) {
				Version requiredNuixVersion = new Version("7.2.0");
				// A negative compareTo means the running version is older than 7.2.0, and imaging
				// profiles are then reported as unusable; the production profile check below
				// follows the same rule.
				int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
				if (requiredVersionSatisfied < 0) {
					prerequisites.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseImagingProfile"));
				}
			}

			if (productionProfile!=null && productionProfile.length()>0){
				Version requiredNuixVersion=new Version("7.2.0");
				int requiredVersionSatisfied=executionContext.nuixVersion.compareTo(requiredNuixVersion);
				if(requiredVersionSatisfied<0){
					prerequisites.add(iu.getString("LegalExportOperation.Prerequisites.CannotUseProductionProfile"));
				}
			}
		}
		
		// If Relativity is selected, check that the upstream operations are there.
		if(legalExportType==LegalExportType.RELATIVITY){
			boolean detectedConfigureRelativityConnectionOperation=false;
			boolean detectedSetRelativityWorkspaceOperation=false;
			// Scans operations from the start up to and including this one, so a connection or
			// workspace operation placed after this export does not satisfy the check.
			for(int i=0;i<executionContext.workflowExecution.getWorkflow().operations.size();i++){
				Operation o=executionContext.workflowExecution.getWorkflow().operations.get(i);
				if(o instanceof ConfigureRelativityConnectionOperation){
					detectedConfigureRelativityConnectionOperation=true;
				}
				if(o instanceof RelativitySetWorkspaceOperation){
					detectedSetRelativityWorkspaceOperation=true;
				}
				if(o==this){
					break;
				}
			}
			if(!detectedConfigureRelativityConnectionOperation){
				prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
			}
			if(!detectedSetRelativityWorkspaceOperation){
				prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
			}
		}

		if(this.productionSetName.startsWith("production-set:")){
			// The production set name cannot start with production-set:
			prerequisites.add(this.iu.getString("LegalExportOperation.Prerequisites.ProductionSetCannotStart"));
		}
		if(this.legalExportType.equals(LegalExportType.RINGTAIL)){
			if(this.metadataMappingFile.trim().length()==0){
				prerequisites.add(this.iu.getString("LegalExportOperation.Prerequisites.RingtailMetadataMapping"));
			}
		}

		if(this.exportMode != ExportMode.PRODUCTION_SET && this.exportMode != ExportMode.ANY_PRODUCTION_SET && this.exportSplit) {
			// Export split only works with the production set export modes.
			prerequisites.add(this.iu.getString("LegalExportOperation.Prerequisites.CannotUseBoth"));
		}

		if(this.exportMode != ExportMode.ANY_PRODUCTION_SET && this.productionSetName.trim().length() == 0) {
			// A production set uses the selected production set name.
			prerequisites.add(this.iu.getString("LegalExportOperation.Prerequisites.ProductionSetNameMustBeSpecified"));
		}

		if(this.exportMode == ExportMode.ANY_PRODUCTION_SET && this.scope.trim().length() == 0) {
			// Any existing production sets has a scope query that must be set.
			prerequisites.add(this.iu.getString("LegalExportOperation.Prerequisites.ScopeMustBeSpecified"));
		}

		return prerequisites;
	}

	@Override
	public String getUtilizationScopeQuery(){ return null; }
	@Override
	public OperationType getOperationType() { return OperationType.LEGAL_EXPORT; }

	@Override
	public String getProcessingJobGuid() {
		return null;
	}

	@Override
	public Activity getActivity() {
		return Activity.EXPORT;
	}
}
