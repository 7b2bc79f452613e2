package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for redacting the text of the items in scope with the regular expressions listed in a
 * definition file, tagging the items that were redacted and those that failed.
 */
public class RedactTextOperation extends Operation {
	public String scope = "flag:audited";
	public String redactionDefinitionFile = "";
	public String redactedItemsTag = "Redacted Text";
	public String failedItemsTag = "Redacted Text Failed";

	@Override
	public String getName() {
		return iu.getString("RedactTextOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		if (redactionDefinitionFile.trim().length() == 0) {
			prerequisites.add(iu.getString("RedactTextOperation.Prerequisites.DefinitionFileMustBeSpecified"));
		}
		return prerequisites;
	}
}
