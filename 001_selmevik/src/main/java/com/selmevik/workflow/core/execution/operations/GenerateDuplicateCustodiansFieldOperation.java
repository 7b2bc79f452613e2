/*
 * Holds the options for a duplicate custodians field operation and checks that a CSV path is set;
 * it has no run logic of its own.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for writing, for each produced item, the custodians of its top-level MD5 duplicates to a
 * CSV file.
 */
public class GenerateDuplicateCustodiansFieldOperation extends Operation {
	/**
	 * Defaults to alternate duplicates only, a DocID column and "; " between values; the path
	 * contains braced placeholders.
	 */
	public FieldsInclusiveness fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;
	public boolean originalFieldDocIds = true;
	public String resultsCsvPath = "{case_folder}/Export/Duplicate Custodians {date_time}.csv";
	public String separator = "; ";

	@Override
	public String getName() {
		return iu.getString("GenerateDuplicateCustodiansFieldOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		// A path of only spaces counts as empty and yields one prerequisite message.
		if (resultsCsvPath.trim().length() == 0) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.OutputCSVMustBeSelected"));
		}
		return prerequisites;
	}
}
