/*
 * Holds the options for an operation that deletes a Relativity script: the script identifier and
 * the identifier type used to match it. getPrerequisites checks the workflow for the connection
 * and workspace operations, the identifier, and the license; the operation needs no workflow
 * features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityDeleteScriptOperation extends Operation 
{
	public String scriptIdentifier;
	public RelativityIdentifierType scriptIdentifierType;

	public RelativityDeleteScriptOperation()
	{
		// Works without a case. By default the identifier is empty and matched by name, and
		// getPrerequisites reports it as missing until it is set.
		requiresCase = false;
		scriptIdentifier = "";
		scriptIdentifierType = RelativityIdentifierType.NAME; // default value
	}

	@Override
	public String getName() 
	{
		return iu.getString("RelativityDeleteScriptOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity)
	{
		List<String> prerequisites = new ArrayList<String>();
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// Scans the workflow in order and stops at this operation, so a connection or workspace
		// operation placed after it does not count.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
		    final Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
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
		if (detectedConfigureRelativityConnectionOperation == false) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if (detectedSetRelativityWorkspaceOperation == false) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		if (scriptIdentifier == null || scriptIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityDeleteScriptOperation.Prerequisites.MissingScriptIdentifier"));
		}
		
		// check license
		if(activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED) {
			if (getModuleLicensed(ModuleType.REVIEW_ADVANCED) == false) {
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
			}
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures()
	{
		// Empty set: this operation needs no workflow features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
