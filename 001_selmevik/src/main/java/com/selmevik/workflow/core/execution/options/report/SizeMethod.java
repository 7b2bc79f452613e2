/*
 * Lists the ways an item's size can be measured for a report, such as audited, file, text or
 * digest size; toString gives the localized label.
 */
package com.selmevik.workflow.core.execution.options.report;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SizeMethod {

    AUDITED_SIZE, FILE_SISE, TEXT_SIZE, AUDITED_TEXT_SIZE, AUDITED_ATTACHMENTS_2X, AUDITED_ATTACHMENTS_2X_TEXT_SIZE, DIGEST_SIZE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
