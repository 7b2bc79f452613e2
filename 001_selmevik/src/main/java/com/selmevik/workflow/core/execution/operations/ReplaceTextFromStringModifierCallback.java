/*
 * Item-modification callback that replaces an item's text with the fixed string given at
 * construction.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import nuix.ItemModifier;
import nuix.ItemModifierCallback;

class ReplaceTextFromStringModifierCallback implements ItemModifierCallback {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);

    private String text;

    ReplaceTextFromStringModifierCallback(String text) {
        this.text = text;
    }

    @Override
    public void execute(ItemModifier itemModifier) {
        // Exceptions are logged and swallowed, so one failed item does not stop the caller; Errors
        // are not caught here.
        try {
            itemModifier.replaceText(text);
        } catch (Exception e) {
            LOGGER.error("Cannot replace text", e);
        }
    }
}
