package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for assigning the metadata that the scheduler keeps for each data set to the matching
 * items in scope, as custom metadata, as tags under tagPrefix, or both.
 */
public class AssignDataSetMetadataOperation extends Operation {
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited";
	public boolean assignAsCustomMetadata = true;
	public boolean assignAsTags = false;
	public String tagPrefix = "Data Set Metadata";

	@Override
	public String getName() {
		return iu.getString("AssignDataSetMetadataOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		if (!assignAsCustomMetadata && !assignAsTags) {
			prerequisites.add(iu.getString("AssignDataSetMetadataOperation.Prerequisites.NoOutputMethodSelected"));
		}
		return prerequisites;
	}
}
