/*
 * Ways evidence from a repository is named; toString gives each constant's localized display name.
 */
package com.selmevik.workflow.core.execution.options.addevidencerepository;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum EvidenceNameMode {

    FROM_CONTENT,
    NUMBERED;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
