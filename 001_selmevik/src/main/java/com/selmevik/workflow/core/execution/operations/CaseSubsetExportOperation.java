/*
 * Holds the settings of a case-subset export: search scope, target folder, which case data to
 * copy, text-analysis options, binary export limits and metadata for the new case, with defaults
 * set in the constructor. Its prerequisites check adds a message when binary export is on and the
 * running Nuix version is older than 7.6.0, but only for interactive or unattended runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.workflow.core.execution.options.casesubsetexport.AnalysisLanguage;

import java.util.ArrayList;
import java.util.List;

public class CaseSubsetExportOperation extends Operation {
	public String exportFolder;
	public String scope;
	/**
	 * Passed to the exporter as evidenceStoreCount and logged as the index count; the default is
	 * 1.
	 */
	public int evidenceStoreCount;
	public Boolean includeFamilies;

	// Include
	public Boolean copyTags;
	public Boolean copyComments;
	public Boolean copyCustodians;
	public Boolean copyItemSets;
	public Boolean copyClassifiers;
	public Boolean copyMarkupSets;
	public Boolean copyProductionSets;
	public Boolean copyClusters;
	public Boolean copyCustomMetadata;
	public Boolean copyGraphDatabase;

	public AnalysisLanguage analysisLanguage;
	public Boolean stopWords;
	public Boolean stemming;
	public Boolean enableExactQueries;

	public Boolean exportBinary;
	/**
	 * A size in bytes that is passed and logged only alongside exportBinary; the default of
	 * 250000000 is displayed as about 250 MB.
	 */
	public long maximumBinarySize;

	// Case information
	public String name;
	public String description;
	public String investigator;

	public boolean getDisplayMaximumBinarySize() {
		return exportBinary;
	}

	public CaseSubsetExportOperation() {
		// The scope, folder and name defaults contain placeholders that are resolved by parameter
		// evaluation when the operation starts.
		this.scope = "flag:audited";
		this.exportFolder = "{case_folder}/Export/Case Subset";
		this.evidenceStoreCount = 1;
		this.includeFamilies = false;
		this.copyTags = true;
		this.copyComments = true;
		this.copyCustodians = true;
		this.copyItemSets = true;
		this.copyClassifiers = true;
		this.copyMarkupSets = true;
		this.copyProductionSets = true;
		this.copyClusters = true;
		this.copyCustomMetadata = true;
		this.copyGraphDatabase = true;
		this.exportBinary = false;
		this.maximumBinarySize = 250000000L; // 250 MB
		this.analysisLanguage = AnalysisLanguage.EN;
		this.stopWords = false;
		this.stemming = false;
		this.enableExactQueries = true;
		this.name = "{case_name} Subset";
		this.description = "";
		// Defaults to the operating-system account that runs the JVM.
		this.investigator = System.getProperty("user.name");
	}

	@Override
	public String getName() {
		return iu.getString("CaseSubsetExportOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		// The version check applies only to the two run activities; any other activity gets an
		// empty list.
		if((activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE) || (activity == Operation.PrerequisitesActivity.RUN_UNATTENDED)) {
			if(exportBinary) {
				// Exporting binaries requires Nuix 7.6.0 or later
				Version requiredNuixVersion = new Version("7.6.0");

				if(executionContext.nuixVersion.compareTo(requiredNuixVersion) < 0) {
					prerequisites.add(iu.getFormattedString("CaseSubsetExportOperation.Prerequisites.RequiredVersion", requiredNuixVersion.toString(), executionContext.nuixVersion.toString()));
				}
			}
		}

		return prerequisites;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.OTHER_EXPORT;
	}
}
