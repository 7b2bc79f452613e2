/*
 * Holds the options and the prerequisite checks for overlaying a CSV file into Relativity. The
 * overlay file defaults to a reference to the last metadata export, and the mapping location
 * starts empty. Prerequisites need a connection operation and a workspace operation at or before
 * this one in the workflow.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityCsvOverlayOperation extends Operation {

	@Override
	public String getName() {
		return iu.getString("RelativityCsvOverlayOperation.Property.Name");
	}

	public String overlayLocation;

	public String relativityMappingLocation;


	public RelativityCsvOverlayOperation() {
		requiresCase = false;
		// The default is a parameter reference, so the file produced by the most recent metadata
		// export is used unless the user changes it.
		overlayLocation = "{last_metadata_export_file}";
		relativityMappingLocation = "";
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// Scans in workflow order and stops at this instance, so a connection or workspace step
		// placed after the overlay is not counted.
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
		// An empty set means no features are required.
		Set<Feature> features = new HashSet<>();
		return features;
	}

}
