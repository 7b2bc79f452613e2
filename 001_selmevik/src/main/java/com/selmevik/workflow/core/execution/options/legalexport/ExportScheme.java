/*
 * Chooses whether an export keeps attachments on their emails or separates them. toString returns
 * a localized label rather than the constant name.
 */
package com.selmevik.workflow.core.execution.options.legalexport;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ExportScheme {
    LEAVE_ATTACHMENTS_ON_EMAILS,
    SEPARATE_ATTACHMENTS_FROM_EMAILS;
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
