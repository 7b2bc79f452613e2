/*
 * Holds the user-set options for pulling Brainspace metadata into case items, with defaults set in
 * the constructor, and reports which options the editor should display and what must hold before
 * the operation may run. The getDisplay methods tie each dependent option to the flag or scope
 * type that enables it. Prerequisite checks look for a dataset operation earlier in the workflow
 * and for a notebook identifier when the scope is a notebook. For run activities only, they also
 * require the advanced review module licence.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceScopeType;

import java.util.ArrayList;
import java.util.List;

public class BrainspaceRetrieveMetadataOperation extends Operation {
	public String scope;

	public BrainspaceScopeType brainspaceScopeType;

	@ExcludeFromPrintableOptions
	public BrainspaceIdentifierType notebookIdentifierType;

	public String notebookIdentifier;

	public boolean tagMatchingItems;

	public String matchingItemsTagName;

	public boolean retrieveBrainspaceTags;

	public String retrieveBrainspaceTagsAddPrefixName;

	public boolean retrieveBrainspaceClassifierScores;

	public boolean retrieveBrainspaceFields;

	/**
	 * Each entry is a one-element String array holding a Brainspace field name; the constructor
	 * fills it with the default field list.
	 */
	@ExcludeFromPrintableOptions
	public List<Object[]> brainspaceFields;

	/**
	 * Notebook options are shown only for NOTEBOOK scope; brainspaceScopeType must be non-null
	 * when this is called.
	 */
	public boolean getDisplayNotebookIdentifierType() {
		return brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK);
	}

	public boolean getDisplayNotebookIdentifier() {
		return brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK);
	}

	public boolean getDisplayMatchingItemsTagName() {
		return tagMatchingItems;
	}

	public boolean getDisplayRetrieveBrainspaceTagsAddPrefixName() {
		return retrieveBrainspaceTags;
	}

	public boolean getDisplayBrainspaceFields() {
		return retrieveBrainspaceFields;
	}

	/**
	 * The defaults are scope "flag:audited", every Brainspace item, and all retrieval options on.
	 * Matched items are tagged "Brainspace|Matched Items" and retrieved tags are prefixed
	 * "Brainspace|".
	 */
	public BrainspaceRetrieveMetadataOperation() {
		requiresCase = true;

		scope = "flag:audited";
		brainspaceScopeType = BrainspaceScopeType.ALL_ITEMS;
		notebookIdentifierType = BrainspaceIdentifierType.NAME;
		notebookIdentifier = "";
		tagMatchingItems = true;
		matchingItemsTagName = "Brainspace|Matched Items";
		retrieveBrainspaceTags = true;
		retrieveBrainspaceTagsAddPrefixName = "Brainspace|";
		retrieveBrainspaceClassifierScores = true;
		retrieveBrainspaceFields = true;
		brainspaceFields = new ArrayList<>();
		brainspaceFields.add(new String[] { "brs_dup_type" });
		brainspaceFields.add(new String[] { "brs_emt_action" });
		brainspaceFields.add(new String[] { "brs_emt_digest" });
		brainspaceFields.add(new String[] { "brs_emt_is_message" });
		brainspaceFields.add(new String[] { "brs_emt_thread_id" });
		brainspaceFields.add(new String[] { "brs_emt_thread_sort" });
		brainspaceFields.add(new String[] { "brs_emt_unique" });
		brainspaceFields.add(new String[] { "brs_emt_unique_reason" });
		brainspaceFields.add(new String[] { "brs_has_entity_type" });
		brainspaceFields.add(new String[] { "brs_language_segment" });
		brainspaceFields.add(new String[] { "brs_near_dup_pivot" });
		brainspaceFields.add(new String[] { "brs_near_dup_set_id" });
		brainspaceFields.add(new String[] { "brs_near_dup_similarity" });
		brainspaceFields.add(new String[] { "brs_near_dup_status" });
		brainspaceFields.add(new String[] { "brs_primary_language" });
		brainspaceFields.add(new String[] { "Entity_Credit_Card_Num" });
		brainspaceFields.add(new String[] { "Entity_Email" });
		brainspaceFields.add(new String[] { "Entity_Location" });
		brainspaceFields.add(new String[] { "Entity_Money" });
		brainspaceFields.add(new String[] { "Entity_Nationality" });
		brainspaceFields.add(new String[] { "Entity_Organization" });
		brainspaceFields.add(new String[] { "Entity_Person" });
		brainspaceFields.add(new String[] { "Entity_Personal_ID_Num" });
		brainspaceFields.add(new String[] { "Entity_Phone_Number" });
		brainspaceFields.add(new String[] { "Entity_Product" });
		brainspaceFields.add(new String[] { "Entity_Religion" });
		brainspaceFields.add(new String[] { "Entity_Title" });
		brainspaceFields.add(new String[] { "Entity_Url" });
	}

	@Override
	public String getName() {
		return iu.getString("BrainspaceRetrieveMetadata.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedBrainspaceDatasetOperation = false;

		// The workflow is walked in order and the walk stops at this operation, so only a dataset
		// operation placed before it counts. For example, [use dataset, retrieve metadata] passes,
		// while [retrieve metadata, use dataset] reports it missing.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

			if (o instanceof BrainspaceUseDatasetOperation) {
				detectedBrainspaceDatasetOperation = true;
				break;
			} else if (o == this) {
				break;
			}
		}

		if (!detectedBrainspaceDatasetOperation) {
			prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
		}

		// A blank or whitespace-only identifier counts as missing, but only in notebook scope.
		if (
			brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK) &&
			((notebookIdentifier == null) || (notebookIdentifier.trim().length() == 0))
		) {
			prerequisites.add(iu.getString("BrainspaceRetrieveMetadata.Prerequisites.NotebookIdentifierRequired"));
		}

		// The licence is checked only for interactive or unattended runs, so other activities
		// never report it.
		if (
			(activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE) ||
			(activity == Operation.PrerequisitesActivity.RUN_UNATTENDED)
		) {
			if (!getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
			}
		}

		return prerequisites;
	}
}
