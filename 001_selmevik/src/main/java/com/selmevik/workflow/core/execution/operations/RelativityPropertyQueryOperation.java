/*
 * Holds the settings for an operation that copies Relativity properties into workflow parameters,
 * as a list of parameter-to-property pairs. It also supplies the operation's display name and its
 * prerequisite checks. The execution subclass reads parametersToProperties at run time.
 * getPrerequisites scans the workflow's operation list up to and including this instance, so a
 * connection or workspace operation counts only if it comes earlier.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityPropertyQueryOperation extends Operation {
	/**
	 * Relativity properties -> Selmevik parameters
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> parametersToProperties;

	public RelativityPropertyQueryOperation() {
		super();
		this.requiresCase = false;
		this.parametersToProperties = new ArrayList<Object[]>();

		// Default mappings, so a new operation queries these two properties unless the list is
		// edited.
		parametersToProperties.add(new String[] { "{rel_client}", "Client", });
		parametersToProperties.add(new String[] { "{rel_creted_by}", "CreatedBy", });
	}

	@Override
	public String getName() {
		return iu.getString("RelativityPropertyQuery.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// The loop stops when it reaches this instance, so a connection or workspace operation
		// placed after this one is not detected and its message is added.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

			if (o instanceof ConfigureRelativityConnectionOperation)
				detectedConfigureRelativityConnectionOperation = true;

			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}

			if (o == this)
				break;
		}

		if (!detectedConfigureRelativityConnectionOperation)
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));

		if (!detectedSetRelativityWorkspaceOperation)
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));

		// The licence check runs only for the two run activities, so other activities get no
		// licence entry even without the module.
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)
			if (!getModuleLicensed(ModuleType.REVIEW_ADVANCED))
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returned empty, so the operation requires no features.
		Set<Feature> features = new HashSet<Feature>();

		return features;
	}
}
