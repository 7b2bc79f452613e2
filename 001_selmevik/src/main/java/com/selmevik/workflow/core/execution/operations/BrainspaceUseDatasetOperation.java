package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for an operation that finds a Brainspace dataset and can clone one when it is missing.
 * Fields are public so they can be serialized, and those marked ExcludeFromPrintableOptions stay
 * out of the printed options.
 */
public class BrainspaceUseDatasetOperation extends Operation {

    // Brainspace API URL - public because used in serialization
    public String apiUrl;

    // Brainspace API Key (can use parameters) - public because used in serialization
    @ExcludeFromPrintableOptions
    public String apiKey;

	// Custom certificate fingerprint (in case of self signed/untrusted certificate) - public because used in serialization
	@ExcludeFromPrintableOptions
	public String certificateFingerprint;

    // Brainspace dataset identifier type - public because used in serialization
    @ExcludeFromPrintableOptions
    public BrainspaceIdentifierType datasetIdentifierType;

    // Brainspace dataset identifier (can use parameters) - public because used in serialization
    public String datasetIdentifier;

	// Whether to clone the dataset in case the specified one does not exist - public because used in serialization
	public boolean cloneDatasetIfNotExists;

	// Brainspace source dataset identifier type - public because used in serialization
	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType sourceDatasetIdentifierType;

	// Brainspace source dataset identifier (can use parameters) - public because used in serialization
	@ExcludeFromPrintableOptions
	public String sourceDatasetIdentifier;

	// whether to copy groups - public because used in serialization
	@ExcludeFromPrintableOptions
	public boolean copyGroups;

	// Whether to add the newly created dataset to a specified group - public because used in serialization
	public boolean addNewDatasetToGroup;

	// Brainspace group identifier type - public because used in serialization
	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType addToGroupIdentifierType;

	// Brainspace group identifier (can use parameters) - public because used in serialization
	@ExcludeFromPrintableOptions
	public String addToGroupIdentifier;


    /**
     * The source dataset, copy-groups and add-to-group options apply only when cloning is enabled,
     * so they are shown only then.
     */
    public boolean getDisplaySourceDatasetIdentifierType() {
        return cloneDatasetIfNotExists;
    }

    public boolean getDisplaySourceDatasetIdentifier() {
        return cloneDatasetIfNotExists;
    }

    public boolean getDisplayCopyGroups() {
        return cloneDatasetIfNotExists;
    }

    public boolean getDisplayAddNewDatasetToGroup() {
        return cloneDatasetIfNotExists;
    }

    /**
     * The group identifier fields need both cloning and add-to-group switched on.
     */
    public boolean getDisplayAddToGroupIdentifierType() {
        return cloneDatasetIfNotExists && addNewDatasetToGroup;
    }

    public boolean getDisplayAddToGroupIdentifier() {
        return cloneDatasetIfNotExists && addNewDatasetToGroup;
    }

    /**
     * Creates a new instance
     */
    public BrainspaceUseDatasetOperation() {

        super();

		requiresCase = false;

        apiUrl = "https://app.brainspace.local";
        // The default key is a parameter reference, not a literal key, and it is resolved as a
        // protected parameter at run time.
        apiKey = "{brainspace_api_token_protected}";
		certificateFingerprint = "";

        datasetIdentifier = "Sample Dataset Name";
        datasetIdentifierType = BrainspaceIdentifierType.NAME;

        // Cloning is off by default, so the source and group defaults below stay unused until it
        // is enabled.
        cloneDatasetIfNotExists = false;
		sourceDatasetIdentifierType = BrainspaceIdentifierType.ID;
		sourceDatasetIdentifier = "1";
		copyGroups = true;
        addNewDatasetToGroup = false;
		addToGroupIdentifierType = BrainspaceIdentifierType.NAME;
		addToGroupIdentifier = "";
    }

    @Override
    public String getName() { return iu.getString("UseBrainspaceDataset.Property.Name"); }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        // A blank or whitespace-only identifier counts as missing, and so do the checks below.
        if (datasetIdentifier == null || datasetIdentifier.trim().length() == 0){
            prerequisites.add(iu.getString("UseBrainspaceDataset.Prerequisites.DatasetIdentifierRequired"));
        }
	    // A source dataset is required only when cloning is on.
	    if (cloneDatasetIfNotExists && (sourceDatasetIdentifier == null || sourceDatasetIdentifier.trim().length() == 0)){
		    prerequisites.add(iu.getString("UseBrainspaceDataset.Prerequisites.SourceDatasetIdentifierRequired"));
	    }
	    // A group identifier is checked only when a new dataset would be both cloned and added to
	    // a group.
	    if (cloneDatasetIfNotExists && addNewDatasetToGroup && (addToGroupIdentifier == null || addToGroupIdentifier.trim().length() == 0)){
		    prerequisites.add(iu.getString("UseBrainspaceDataset.Prerequisites.AddToGroupIdentifierRequired"));
	    }
	    // The licence is checked only for interactive or unattended runs, and only when cloning is
	    // on, so other activities can still edit the operation without it.
	    if (cloneDatasetIfNotExists && (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
		    prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
	    }

        return prerequisites;
    }

}
