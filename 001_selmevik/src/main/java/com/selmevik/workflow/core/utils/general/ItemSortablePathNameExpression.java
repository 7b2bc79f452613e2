package com.selmevik.workflow.core.utils.general;

import nuix.Item;
import nuix.ItemExpression;

/**
 * Sort key for the case tree order: the item's path names joined with a separator that sorts
 * below every character, so each item comes right after its parent and before later siblings.
 */
public class ItemSortablePathNameExpression implements ItemExpression {
    private static final String SEPARATOR = "\u0000";

    @Override
    public Object evaluate(Item item) {
        return String.join(SEPARATOR, item.getPathNames());
    }
}
