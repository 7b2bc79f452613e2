/*
 * Supplies the names of the root items from the latest batch that brought in root items, as one
 * name or a semicolon-separated list. It uses getLastEvidenceItems from the parent.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class LastEvidenceNameParameter extends LastEvidenceParameter {

	public LastEvidenceNameParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	
	@Override
	public String getProtectedValue() throws ParameterException {
		List<Item> lastEvidenceItems = getLastEvidenceItems();
		
		// A single item yields just its name, with no separator.
		if (lastEvidenceItems.size() == 1) {
			return lastEvidenceItems.get(0).getName();
		}
		
		List<String> evidenceNames = new ArrayList<String>();
		
		for (Item item : lastEvidenceItems) {
			evidenceNames.add(item.getName());
		}
		
		// For example, items named A.pst and B.zip give "A.pst; B.zip", in the order
		// getLastEvidenceItems returned them.
		return String.join("; ", evidenceNames);
	}

}
