/*
 * Supplies the GUIDs of the root items loaded in the most recent batch that brought in root items.
 * The value is a single GUID or a parenthesised OR group, from getLastEvidenceItems.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class LastEvidenceGuidParameter extends LastEvidenceParameter {

	public LastEvidenceGuidParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	
	@Override
	public String getProtectedValue() throws ParameterException {
		List<Item> lastEvidenceItems = getLastEvidenceItems();
		
		// A single item is returned bare, without parentheses.
		if (lastEvidenceItems.size() == 1) {
			return lastEvidenceItems.get(0).getGuid();
		}
		
		List<String> evidenceGuids = new ArrayList<String>();
		
		for (Item item : lastEvidenceItems) {
			evidenceGuids.add(item.getGuid());
		}
		
		// For example, items with GUIDs g1 and g2 give "(g1 OR g2)".
		return "("+String.join(" OR ", evidenceGuids)+")";
	}

}
