/*
 * Declares the settings for creating Relativity groups and checks them before a run. Groups come
 * either from a settings file or from an inline table of rows, chosen by a boolean flag.
 * getPrerequisites requires a connection step and a client step earlier in the workflow. It also
 * requires at least one inline row when no file is used and, for actual runs, the advanced review
 * licence.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityCreateGroupOperation extends Operation {
	// Inputs
	public boolean useGroupSettingsFile;
	public String groupSettingsFileName;	
	@ExcludeFromPrintableOptions
	public List<Object[]> groupSettings;

	/**
	 * Returns the file-mode flag itself, so it is true only when useGroupSettingsFile is set.
	 */
	public boolean getDisplayGroupSettingsFileName() {
		return useGroupSettingsFile;
	}

	// Constructor
	public RelativityCreateGroupOperation() {
		this.requiresCase = false;
		this.groupSettings = new ArrayList<Object[]>();
		useGroupSettingsFile = false ;
		// No file is named by default. getPrerequisites never checks the name, even in file mode.
		groupSettingsFileName = null;

	}	
	
	@Override
	public String getName() {
		return iu.getString("RelativityCreateGroupOperation.Property.Name");
	}
	
	@Override	
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// detect configure relativity connection operation
		boolean detectedSetRelativityClientOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
				// Only steps before this operation, or this operation itself, count. Unlike the
				// folder and script operations, a client step is required here rather than a
				// workspace step.
				for (int i = 0; i < this.executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = this.executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}	
			if (o instanceof RelativitySetClientOperation) {
				detectedSetRelativityClientOperation = true;
			}			
			
			if (o == this) {
				break;
			}
		}
		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}		
		if (!detectedSetRelativityClientOperation) {
			prerequisites.add(iu.getString("Relativity.Prerequisites.MissingClient"));			
		}
		// In file mode the inline table is ignored, so an empty table passes.
		if (!useGroupSettingsFile) {
			if (groupSettings == null || groupSettings.size() == 0) {
				prerequisites.add(iu.getString("RelativityCreateGroupOperation.Prerequisites.MissingGroups"));
			}
		}
		
		if (
				(activity == PrerequisitesActivity.RUN_INTERACTIVE)
				||
				(activity == PrerequisitesActivity.RUN_UNATTENDED)
		) {	
			// The licence check applies only to interactive and unattended runs.
			if (!this.getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {		
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
			}
		}
		
		return prerequisites;
	}
	
	@Override	
	public Set<Feature> getRequiredFeatures() {
		// Always empty; this operation declares no required features.
		Set<com.selmevik.workflow.core.execution.workflow.Feature> features = new HashSet<Feature>();
		return features;
	}
}
