/*
 * Holds the settings for detecting custodians and assigning them to items. The default scope
 * matches items whose guid or path-guid equals the {last_evidence_guid} placeholder. Each depth
 * setting is shown only while its folder-name option is on. The interactive flag decides both the
 * required feature and whether unattended runs are refused.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Operation to detect and assign custodians.
 */
public class DetectAndAssignCustodiansOperation extends Operation {
	public boolean interactiveAssignment;
	public boolean automaticDetectionFromPST;
	public boolean automaticDetectionFromFolderName;
	public boolean setCustodiansFromFolderName;
	public boolean setCustodiansFromDataSetMetadata;
	public String scope;
	/**
	 * Left out of the printed options; its visibility follows
	 * getDisplayAutomaticDetectionFromFolderNameMaxDepth.
	 */
	@ExcludeFromPrintableOptions
	public int automaticDetectionFromFolderNameMaxDepth;
	@ExcludeFromPrintableOptions
	public int setCustodiansFromFolderNameDepth;

	/**
	 * The max-depth field is displayed only while automatic detection from folder names is
	 * enabled.
	 */
	public boolean getDisplayAutomaticDetectionFromFolderNameMaxDepth() {
		return this.automaticDetectionFromFolderName;
	}

	/**
	 * The depth field is displayed only while setting custodians from folder names is enabled.
	 */
	public boolean getDisplaySetCustodiansFromFolderNameDepth() {
		return this.setCustodiansFromFolderName;
	}

	public DetectAndAssignCustodiansOperation() {
		this.interactiveAssignment = false;
		this.automaticDetectionFromPST = true;
		this.automaticDetectionFromFolderName = false;
		this.automaticDetectionFromFolderNameMaxDepth = 4;
		this.setCustodiansFromFolderName = false;
		this.setCustodiansFromFolderNameDepth = 1;
		this.scope =
			"(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";
		this.setCustodiansFromDataSetMetadata = false;
	}

	@Override
	public String getName() {
		return this.iu.getString("DetectAndAssignCustodiansOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		// Interactive assignment is refused for both unattended run and unattended submit; other
		// activities pass.
		if ((activity == PrerequisitesActivity.RUN_UNATTENDED ||
			activity == PrerequisitesActivity.SUBMIT_UNATTENDED) &&
			this.interactiveAssignment) {
			prerequisites.add(this.iu.getString(
				"DetectAndAssignCustodiansOperation.Prerequisites.CannotUseManualInteractiveSettings"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();

		// Exactly one feature is returned: NUIX when non-interactive, NUIX_WORKSTATION when
		// interactive.
		if (!this.interactiveAssignment) {
			features.add(Feature.NUIX);
		} else {
			features.add(Feature.NUIX_WORKSTATION);
		}

		return features;
	}
}
