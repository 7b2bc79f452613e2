package com.selmevik.workflow.core.utils;

import nuix.Item;

/**
 * Told about every item an export has handled, and whether it failed.
 */
public interface ItemExportCallback {
    void onItemProcessed(Item item, boolean failed);
}
