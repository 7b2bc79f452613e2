/*
 * Item-modification callback that replaces an item's text with the empty string. Any Throwable is
 * logged rather than passed on, so one failing item does not abort a bulk modification.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import nuix.Item;
import nuix.ItemModifier;
import nuix.ItemModifierCallback;

class RemoveTextItemModifierCallback implements ItemModifierCallback {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);

    RemoveTextItemModifierCallback(Item item) {
    }

    @Override
    public void execute(ItemModifier itemModifier) {
        try {
            itemModifier.replaceText("");
        } catch (Throwable e) {
            LOGGER.error("Cannot remove text from file", e);
        }
    }

}
