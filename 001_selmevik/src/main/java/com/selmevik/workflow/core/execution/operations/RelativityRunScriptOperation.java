/*
 * Holds the settings for running a Relativity script: how to find it (identifier type and value),
 * the export format and destination, the script's parameter rows, and whether it runs inside a
 * workspace. By default the script is selected by name, its output is exported as CSV under the
 * case location, and no parameters are set. The implementation subclass reads these public fields
 * at run time. getPrerequisites checks that earlier operations set up the connection and, when
 * needed, the workspace.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityRunScriptOperation extends Operation {
	public RelativityIdentifierType scriptIdentifierType;
	public String scriptIdentifier;

	public RelativityScriptExportType exportType;
	public String exportPath;

	/**
	 * Each row holds a script input id at index 0 and its value at index 1; the runner converts
	 * both with String.valueOf and evaluates parameters in them.
	 */
	public List<Object[]> parameterValues;

	/**
	 * When false, the runner passes workspace id -1 to the client calls and the workspace
	 * prerequisite is not reported.
	 */
	public Boolean runScriptInWorkspace;

	public RelativityRunScriptOperation() {
		super();
		this.requiresCase = false;
		this.runScriptInWorkspace = true;
		this.scriptIdentifierType = RelativityIdentifierType.NAME;
		this.scriptIdentifier = "";
		this.exportType = RelativityScriptExportType.CSV;
		// The placeholder in the default path is resolved by evalParameters when the script runs.
		this.exportPath = "{nuix_case_location}/Export/RelativityScriptOutput.csv";
		this.parameterValues = new ArrayList<Object[]>();
	}

	@Override
	public String getName() {
		return iu.getString("RelativityScriptOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// The scan stops at this instance, so only operations placed before this one satisfy the
		// checks.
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

		// A missing workspace operation is reported only when the script is set to run in a
		// workspace.
		if (!detectedSetRelativityWorkspaceOperation && this.runScriptInWorkspace)
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returned empty, so the operation requires no features.
		Set<Feature> features = new HashSet<Feature>();

		return features;
	}
}
