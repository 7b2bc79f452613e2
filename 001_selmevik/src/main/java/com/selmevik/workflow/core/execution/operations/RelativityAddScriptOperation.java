/*
 * Declares the settings for adding a library script to a Relativity workspace, optionally linked
 * to an application, and checks them before a run. The script and the application are each found
 * by an identifier string, read according to its paired identifier type. getPrerequisites reports
 * what must be fixed before the operation can run: earlier connection and workspace steps in the
 * workflow, a non-blank script identifier and, for actual runs, the advanced review licence.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityAddScriptOperation extends Operation {
	/**
	 * Matched against the library's eligible scripts according to scriptIdentifierType. It
	 * defaults to empty, which getPrerequisites reports as missing.
	 */
	public String scriptIdentifier; 
	public RelativityIdentifierType scriptIdentifierType;
	/**
	 * The application is optional: the default empty value means no application is looked up.
	 */
	public String applicationIdentifier; 
	public RelativityIdentifierType applicationIdentifierType;
	// Constructor
	public RelativityAddScriptOperation() {
		this.requiresCase = false;
		this.scriptIdentifier = "";
		this.scriptIdentifierType = RelativityIdentifierType.NAME;
		this.applicationIdentifier = "";
		this.applicationIdentifierType = RelativityIdentifierType.NAME;
	}	
	
	@Override
	public String getName() {
		return iu.getString("RelativityAddScriptOperation.Property.Name");
	}
	
	@Override	
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// detect configure relativity connection operation
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;		
		// Scans from the first operation up to and including this one. Breaking at this operation
		// means that connection or workspace steps placed after it do not satisfy the check.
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
		// A whitespace-only identifier such as "  " counts as missing. The application identifier
		// is never checked here.
		if ((this.scriptIdentifier == null) || (this.scriptIdentifier.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityAddScriptOperation.Prerequisites.MissingScriptIdentifier"));
		}
		// The licence is checked only for run activities, so other activities see just the
		// configuration problems.
		if (
				(activity == PrerequisitesActivity.RUN_INTERACTIVE)
				||
				(activity == PrerequisitesActivity.RUN_UNATTENDED)
		) {	
			if (!this.getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {		
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
			}
		}
		return prerequisites;
	}
	
	@Override	
	public Set<Feature> getRequiredFeatures() {
		// No features are required, so the returned set is always empty.
		Set<com.selmevik.workflow.core.execution.workflow.Feature> features = new HashSet<Feature>();
		return features;
	}
}
