/*
 * Declares the settings for creating Relativity folders from a listing file and checks them before
 * a run. The only setting is the listing location, which defaults to a workflow placeholder that
 * is resolved when the operation starts. getPrerequisites requires a connection step and a
 * workspace step earlier in the workflow and, for actual runs, the advanced review licence. No
 * features are required.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityCreateFoldersOperation extends Operation {
	/**
	 * A path or a parameter expression. The implementation evaluates it and expects a one-column
	 * CSV at the resulting location.
	 */
	public String folderListingLocation;
	// Constructor
	public RelativityCreateFoldersOperation() {
		this.requiresCase = false;
		this.folderListingLocation = "{last_metadata_export_file}";
	}	
	
	@Override
	public String getName() {
		return iu.getString("RelativityCreateFoldersOperation.Property.Name");
	}
	
	@Override	
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// detect configure relativity connection operation
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;		
		// Stops at this operation, so only steps placed before it, or this operation itself, can
		// satisfy the checks.
		for (int i = 0; i < this.executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = this.executionContext.workflowExecution.getWorkflow().operations.get(i);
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
		// The licence is checked only when the workflow is about to run, not for other activities.
		if (
				(activity == PrerequisitesActivity.RUN_INTERACTIVE)
				||
				(activity == PrerequisitesActivity.RUN_UNATTENDED)
		) {	
			if (!this.getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {		
				// Uses the operation-level premium message rather than the feature-level one.
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
			}
		}
		return prerequisites;
	}
	
	@Override	
	public Set<Feature> getRequiredFeatures() {
		Set<com.selmevik.workflow.core.execution.workflow.Feature> features = new HashSet<Feature>();
		return features;
	}
}
