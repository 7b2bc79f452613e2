/*
 * Holds the settings for deleting production sets: either all of them or the named ones, filtered
 * by frozen state. The constructor starts with one blank name row, SPECIFIC mode and FROZEN state,
 * and getPrerequisites reports a problem in SPECIFIC mode while every row's name is blank.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.general.ToInclude;
import com.selmevik.workflow.core.execution.options.productionset.ProductionSetState;

import java.util.ArrayList;
import java.util.List;

/**
 * Operation to delete production sets.
 */
public class DeleteProductionSetOperation extends Operation {
	/**
	 * Only the first element of each row is read, and it is read as the name String.
	 */
	public List<Object[]> productionSetNames;
	public ToInclude productionSetsToDelete;
	public ProductionSetState productionSetState;

	public DeleteProductionSetOperation() {
		this.productionSetNames = new ArrayList<>();
		// With this blank row a new operation fails its prerequisites until a name is entered.
		this.productionSetNames.add(new String[] {"", ""});
		this.productionSetsToDelete = ToInclude.SPECIFIC;
		this.productionSetState = ProductionSetState.FROZEN;
	}

	@Override
	public String getName() {
		return this.iu.getString("DeleteProductionSetOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		if (this.productionSetsToDelete == ToInclude.SPECIFIC) {
			boolean allEmpty = true;

			for (Object[] name : this.productionSetNames) {
				String productionSetName = (String) name[0];

				// Whitespace-only names count as blank.
				if (productionSetName.trim().length() != 0) {
					allEmpty = false;
					break;
				}
			}

			if (allEmpty) {
				prerequisites.add(this.iu.getString(
					"DeleteProductionSetOperation.Prerequisites.NameMustBeSpecified"));
			}

			return prerequisites;
		}

		return prerequisites;
	}
}
