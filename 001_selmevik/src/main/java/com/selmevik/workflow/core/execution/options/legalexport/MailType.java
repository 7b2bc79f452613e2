/*
 * Lists mail output formats, each with a localized display label and a lower-case identifier
 * string.
 */
package com.selmevik.workflow.core.execution.options.legalexport;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum MailType {
    NATIVE,
    EML,
    HTML,
    MIME_HTML,
    MSG,
    DXL,
    MBOX,
    PST,
    NSF;
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Lower-cases the constant name, so MIME_HTML becomes "mime_html" and PST becomes "pst".
     */
    public String toNuixString() {
        return name().toLowerCase();
    }
}
