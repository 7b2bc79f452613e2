/*
 * Holds the options for a Relativity dtSearch operation: the search provider identifier and how it
 * is matched, the index action, and whether to wait for completion. getPrerequisites requires a
 * connection operation and a workspace operation earlier in the workflow, plus a non-blank
 * identifier. No features or license are checked here.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityDtSearchOperation extends Operation {
	public String searchProviderIdentifier;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType searchProviderIdentifierType;
	@ExcludeFromPrintableOptions
	public RelativityDtSearchIndexAction relativityDtSearchAction;
	@ExcludeFromPrintableOptions
	public Boolean waitForCompletion;

	/**
	 * Defaults are an empty identifier matched by name, a full index action and no waiting. The
	 * empty identifier fails getPrerequisites until it is set.
	 */
	public RelativityDtSearchOperation() {
		requiresCase = false;
		searchProviderIdentifier = "";
		searchProviderIdentifierType = RelativityIdentifierType.NAME; // default value
		relativityDtSearchAction = RelativityDtSearchIndexAction.FULL; // default value
		waitForCompletion = false; // default value
	}

	@Override
	public String getName() {
		return iu.getString("RelativityDtSearchOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();

		boolean detectedUseRelativityOperation = false;
		boolean detectedUseRelativityConfigureWorkspaceOperation = false;
		// Only operations up to and including this one are scanned, so setup placed later in the
		// workflow is still reported as missing.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedUseRelativityOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedUseRelativityConfigureWorkspaceOperation = true;
			}
			if (o == this) {
				break;
			}
		}
		if (detectedUseRelativityConfigureWorkspaceOperation == false) {
			prerequisites.add(iu.getString("RelativityCreateWorkspaceOperation.Prerequisites.MissingConfigureRelativityWorkspaceOperation"));
		}
		if (detectedUseRelativityOperation == false) {
			prerequisites.add(iu.getString("RelativityCsvOverlayOperation.Prerequisites.MissingRelativityWorkspaceOperation"));
		}

		// A null identifier counts as missing, and so does one made only of whitespace.
		if (searchProviderIdentifier == null || searchProviderIdentifier.trim().equals("") ) {
			prerequisites.add(iu.getString("RelativityDtSearchOperation.Prerequisites.MissingSearchProvider"));
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Empty set: this operation needs no workflow features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
