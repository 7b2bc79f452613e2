/*
 * Item-modification callback that replaces an item's text with the contents of a file, read in the
 * charset given at construction.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.File;
import java.nio.charset.Charset;

import nuix.ItemModifier;
import nuix.ItemModifierCallback;

class ReplaceTextFromFileModifierCallback implements ItemModifierCallback {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextFromFileModifierCallback.class);

    private File textFile;
    private Charset charset;

    ReplaceTextFromFileModifierCallback(File textFile, Charset charset) {
        this.textFile = textFile;
        this.charset = charset;
    }

    @Override
    public void execute(ItemModifier itemModifier) {
        // Failures are logged with the file's absolute path and not rethrown. Only Exception is
        // caught, so Errors still propagate to the caller of the modification.
        try {
            itemModifier.replaceTextFromFile(textFile, charset);
        } catch (Exception e) {
            LOGGER.error("Cannot replace text from file " + textFile.getAbsolutePath(), e);
        }
    }
}
