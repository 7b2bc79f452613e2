/*
 * Holds the options for enabling, disabling or deleting Relativity users. Before a run it checks
 * that a connection is configured earlier in the workflow, that users are given and that the
 * licence allows the operation.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUserAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Options for enabling, disabling or deleting Relativity users. Each row of userSettings holds one
 * user identifier, read according to userIdentifierType.
 */
public class RelativityManageUsersOperation extends Operation {

	public RelativityUserAction userAction;

	public RelativityIdentifierType userIdentifierType;

	@ExcludeFromPrintableOptions
	public List<Object[]> userSettings;

	public boolean useUserSettingsFile;

	public String userSettingsFileName;

	/**
	 * Mirrors useUserSettingsFile.
	 */
	public boolean getDisplayUserSettingsFileName() { return useUserSettingsFile; }

	public RelativityManageUsersOperation() {
		// No Nuix case is needed. The defaults are disable, match by name, an empty user list and
		// no file.
		requiresCase = false;
		userAction = RelativityUserAction.DISABLE;
		userIdentifierType = RelativityIdentifierType.NAME;
		userSettings = new ArrayList<>();
		useUserSettingsFile = false;
		userSettingsFileName = null;
	}

	@Override
	public String getName() {
		return iu.getString("RelativityManageUsersOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		// Operations are scanned from the start up to and including this one, so a connection
		// operation placed later in the workflow does not count.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o == this) {
				break;
			}
		}
		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		// A null or empty list is accepted only when the users come from a file, and the file's
		// contents are not checked here.
		if (!useUserSettingsFile && (userSettings == null || userSettings.size() == 0)) {
			prerequisites.add(iu.getString("RelativityManageUsersOperation.Prerequisites.MissingUsers"));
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
