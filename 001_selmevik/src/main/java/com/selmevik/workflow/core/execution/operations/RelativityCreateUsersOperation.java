/*
 * Defines the configurable options and the prerequisite checks for creating Relativity users from
 * a template user. Users are either listed in userSettings or loaded from a file named in the
 * options. getPrerequisites scans the workflow up to and including this operation for a connection
 * step and a client step, requires some user source, and demands the advanced review licence only
 * when the workflow is run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityCreateUsersOperation extends Operation {

	@Override
	public String getName() {
		return iu.getString("RelativityCreateUsersOperation.Property.Name");
	}

	/**
	 * Says whether userIdentifier is matched as a name, an artifact id or, in the implementation's
	 * default branch, an email address.
	 */
	public RelativityIdentifierType userIdentifierType;

	public String userIdentifier;

	public boolean useUserSettingsFile;

	public String userSettingsFileName;

	/**
	 * The raw user rows; they are kept out of the printable options, and the implementation
	 * expects five columns per row.
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> userSettings;

	/**
	 * Lets the settings-file name be shown only when the file option is turned on.
	 */
	public boolean getDisplayUserSettingsFileName() { return useUserSettingsFile; }



	/**
	 * Defaults to name lookup with an empty identifier and an empty user list, so a new instance
	 * fails the missing-users prerequisite until rows or a file are supplied.
	 */
	public RelativityCreateUsersOperation() {
		requiresCase = false;
		userIdentifierType = RelativityIdentifierType.NAME;
		userIdentifier = "";

		userSettings = new ArrayList<>();

		useUserSettingsFile = false;
		userSettingsFileName = null;
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedSetRelativityClientOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		// Only operations placed before this one, or this operation itself, count, because the
		// loop stops when it reaches this instance.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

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
		// Rows are required only when no settings file is used; the file itself is not checked
		// here.
		if (!useUserSettingsFile && (userSettings == null || userSettings.size() == 0)) {
			prerequisites.add(iu.getString("RelativityCreateUsersOperation.Prerequisites.MissingUsers"));
		}

		// The licence is checked only for interactive or unattended runs, so other prerequisite
		// activities never report it.
		if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
			prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new, empty set, so the operation declares no required features.
		Set<Feature> features = new HashSet<>();
		return features;
	}

}
