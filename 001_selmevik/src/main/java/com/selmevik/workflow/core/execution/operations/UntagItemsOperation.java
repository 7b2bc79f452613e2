package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.untagitems.TagsToRemove;
import com.selmevik.workflow.core.execution.options.untagitems.UntagItemsMethod;

import java.util.ArrayList;
import java.util.List;

public class UntagItemsOperation extends Operation {

	// the untag method
	public UntagItemsMethod untagItemsMethod = UntagItemsMethod.UNTAG;

	// parameters specific to this Operation
	public TagsToRemove tagsToRemove;

	public String tagPrefix; // this field is used and has actual meaning only if tagsToRemove==BY_PREFIX

	public String scope; // the search query

	/**
	 * Default constructor.
	 */
	public UntagItemsOperation() {
		// The defaults select removal by prefix with a non-blank prefix, so a new operation meets
		// the prerequisite below.
		tagsToRemove = TagsToRemove.BY_PREFIX;
		tagPrefix = "Items of Interest";

		scope = "";
	}

	@Override
	public String getName() {
		return iu.getString("UntagItemsOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// An empty list means all prerequisites are met. The prefix is checked only when removing
		// by prefix.
		List<String> prerequisites = new ArrayList<String>();

		// the prefix for tags cannot be blank
		if (tagPrefix.trim().length() == 0 && tagsToRemove == TagsToRemove.BY_PREFIX)
			prerequisites.add(iu.getString("UntagItemsOperation.Prerequisites.TagCannotBeBlank"));

		return prerequisites;
	}

}
