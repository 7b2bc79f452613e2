/*
 * Holds the options for adding groups to, or removing them from, the current Relativity workspace.
 * Before a run it checks that a connection and a workspace are both set earlier in the workflow,
 * that groups are given and that the licence allows the operation.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Options for adding groups to, or removing them from, the current Relativity workspace. Each row of
 * groupSettings holds one group identifier, read according to groupIdentifierType.
 */
public class RelativityManageWorkspaceGroupsOperation extends Operation {

	public RelativityGroupAction groupAction;

	public RelativityIdentifierType groupIdentifierType;

	@ExcludeFromPrintableOptions
	public List<Object[]> groupSettings;

	public boolean useWorkspaceGroupsFile;

	public String workspaceGroupsFileName;

	/**
	 * Mirrors useWorkspaceGroupsFile.
	 */
	public boolean getDisplayWorkspaceGroupsFileName() { return useWorkspaceGroupsFile; }

	public RelativityManageWorkspaceGroupsOperation() {
		// No Nuix case is needed. The defaults are add, match by name, an empty group list and no
		// file.
		requiresCase = false;
		groupAction = RelativityGroupAction.ADD;
		groupIdentifierType = RelativityIdentifierType.NAME;
		groupSettings = new ArrayList<>();
		useWorkspaceGroupsFile = false;
		workspaceGroupsFileName = null;
	}

	@Override
	public String getName() {
		return iu.getString("RelativityManageWorkspaceGroupsOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// Only operations up to and including this one are considered. The connection operation
		// and the set-workspace operation must both come before it, in either order.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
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
			// The message for a missing workspace step is taken from the create-workspace
			// operation's resources.
			prerequisites.add(iu.getString("RelativityCreateWorkspaceOperation.Prerequisites.MissingConfigureRelativityWorkspaceOperation"));
		}
		// Groups must be listed unless they come from a file, and the file is not checked at this
		// point.
		if (!useWorkspaceGroupsFile && (groupSettings == null || groupSettings.size() == 0)) {
			prerequisites.add(iu.getString("RelativityManageWorkspaceGroupsOperation.Prerequisites.MissingGroups"));
		}
		// The module licence is checked only for interactive and unattended runs; other activities
		// skip this check.
		if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
			prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// No features are required; each call returns a new empty set.
		return new HashSet<>();
	}
}
