/*
 * Holds the settings of a workflow operation that adds users to, or otherwise changes, a
 * Relativity group, taking users either from an in-memory list or from a user groups file.
 * getPrerequisites checks that a connection operation comes earlier in the workflow, that the
 * required fields are filled in and that the edition is licensed for runs.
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

public class RelativityManageGroupUsersOperation extends Operation
{
	public String groupIdentifier;
	public RelativityIdentifierType groupIdentifierType;
	public RelativityIdentifierType userIdentifierType;
	public RelativityGroupAction groupUserAction;

	/**
	 * Each entry is an untyped row of user settings and is left out of the printed options.
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> userSettings;

	public String userGroupsFileName;
	public boolean useUserGroupsFile;

	/**
	 * The file name is shown only when the file option is enabled.
	 */
	public boolean getDisplayUserGroupsFileName()
	{
		return useUserGroupsFile;
	}

	public RelativityManageGroupUsersOperation()
	{
		this.requiresCase = false;

		userSettings = new ArrayList<>();
		this.userIdentifierType = RelativityIdentifierType.NAME;
		this.groupIdentifier = "";
		this.groupIdentifierType = RelativityIdentifierType.NAME;
		this.groupUserAction = RelativityGroupAction.ADD;
		this.userGroupsFileName = null;
		this.useUserGroupsFile = false;
	}

	@Override
	public String getName()
	{
		return iu.getString("RelativityManageGroupUsersOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		// Scans operations from the start up to and including this one, so a connection operation
		// placed later in the workflow does not count.
		for (int i = 0; i < this.executionContext.workflowExecution.getWorkflow().operations.size(); i++)
		{
			Operation o = this.executionContext.workflowExecution.getWorkflow().operations.get(i);

			if (o instanceof ConfigureRelativityConnectionOperation)
				detectedConfigureRelativityConnectionOperation = true;

			if (o == this)
				break;
		}

		if (!detectedConfigureRelativityConnectionOperation)
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));

		if (groupIdentifier == null || groupIdentifier.equals(""))
			prerequisites.add(iu.getString("RelativityManageGroupUsersOperation.Prerequisites.MissingGroupIdentifier"));

		// A user list is required only when the user groups file option is off.
		if( !useUserGroupsFile && (userSettings == null || userSettings.size() == 0) )
			prerequisites.add(iu.getString("RelativityManageGroupUsersOperation.Prerequisites.MissingUsers"));

		// The license is checked only for interactive or unattended runs, not for other
		// activities.
		if ((activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED)
				&& !getModuleLicensed(ModuleType.REVIEW_ADVANCED))
			prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures()
	{
		// Returns an empty set, so the operation requires no features.
		Set<Feature> features = new HashSet<>();
		return features;
	}
}
