/*
 * Turns a list of sort field and direction pairs into a Nuix item expression whose value for an
 * item is a ComparableArray, so items can be ordered by several keys at once. evaluate reads one
 * value per configured field from the item and pairs the values with the directions fixed at
 * construction.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflow.core.execution.options.sorting.SortDirection;
import com.selmevik.workflow.core.execution.options.sorting.SortField;

import java.util.List;

import nuix.Item;
import nuix.ItemExpression;

public class CustomFieldsItemExpression implements ItemExpression
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetOperation.class);

	SortDirection[] sortDirections;
	SortField[] sortFields;

	/**
	 * Each list element is read as [SortField, SortDirection], with indices 0 and 1 cast, so any
	 * other layout throws ClassCastException.
	 */
	public CustomFieldsItemExpression(List<Object[]> sortFieldsList)
	{
		sortDirections = new SortDirection[sortFieldsList.size()];
		sortFields = new SortField[sortFieldsList.size()];

		for (int i = 0; i < sortFieldsList.size(); ++i) {
			sortFields[i] = (SortField) sortFieldsList.get(i)[0];
			sortDirections[i] = (SortDirection) sortFieldsList.get(i)[1];
		}
	}

	@Override
	public Object evaluate(Item item)
	{
		Object[] data = new Object[sortFields.length];
		for (int i = 0; i < sortFields.length; ++i) {
			Object dataItem = null;
			// A field with no matching case leaves null, which sorts first when ascending.
			switch (sortFields[i]) {
				case POSITION: dataItem = item.getPosition(); break;
				case TOP_LEVEL_ITEM_DATE: dataItem = item.getTopLevelItemDate(); break;
				case ITEM_DATE: dataItem = item.getDate(); break;
				case PATH_NAME: {
					// The parent's path names are joined with "/", and an item with no parent gets
					// null.
					Item scopeItem = item.getParent();
					if (scopeItem != null)
						dataItem = String.join("/", scopeItem.getPathNames());
					break;
				}
				case EFFECTIVE_PATH_NAME: {
					Item scopeItem = item.getParent();
					if (scopeItem != null) {
						// When the parent is an Outlook message, the path comes from that
						// message's own parent, so items inside a message share the message's
						// location.
						if (scopeItem.getType().getName().equals("application/vnd.ms-outlook-msg"))
							scopeItem = scopeItem.getParent();
						dataItem = String.join("/", scopeItem.getPathNames());
					}
					break;
				}
				case TOP_LEVEL_PATH_NAME: {
					// The top-level variants use the parent of the item's top-level item, with the
					// same message step-up in the effective case.
					Item topLevelItem = item.getTopLevelItem();
					if (topLevelItem != null)
						topLevelItem = topLevelItem.getParent();

					if (topLevelItem != null)
						dataItem = String.join("/", topLevelItem.getPathNames());
					break;
				}
				case TOP_LEVEL_EFFECTIVE_PATH_NAME: {
					Item scopeItem = item.getTopLevelItem();
					if (scopeItem != null)
						scopeItem = scopeItem.getParent();

					if (scopeItem != null) {
						if (scopeItem.getType().getName().equals("application/vnd.ms-outlook-msg"))
							scopeItem = scopeItem.getParent();

						dataItem = String.join("/", scopeItem.getPathNames());
					}
					break;
				}
			}

			data[i] = dataItem;
		}
		return new ComparableArray(data, sortDirections);
	}
}
