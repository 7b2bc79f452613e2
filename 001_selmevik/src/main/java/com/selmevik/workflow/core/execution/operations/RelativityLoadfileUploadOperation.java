/*
 * Defines the options for uploading a loadfile and the check that the workflow can run it. The
 * constructor sets the defaults: no case is required, the location is the last export folder
 * placeholder, there is no mapping file, and part detection is on. getPrerequisites scans the
 * workflow's operations up to and including this one. It reports each missing connection or
 * workspace operation as a localized message. No required features are declared.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityLoadfileUploadOperation extends Operation {
	public String loadfileLocation;
	public String relativityMappingLocation;

	/**
	 * Part detection is left out of the printable options.
	 */
	@ExcludeFromPrintableOptions
	public boolean detectExportInParts;

	public RelativityLoadfileUploadOperation() {
		requiresCase = false;
		loadfileLocation = "{last_export_folder}";
		relativityMappingLocation = "";
		detectExportInParts = true;
	}

	@Override
	public String getName() {
		return iu.getString("RelativityLoadfileUploadOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();

		// check that the connection and workspace operations come earlier in the workflow

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// The scan stops at this operation, so connection or workspace operations placed later in
		// the workflow do not satisfy the check.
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
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// An empty set is returned, so no features are required.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
