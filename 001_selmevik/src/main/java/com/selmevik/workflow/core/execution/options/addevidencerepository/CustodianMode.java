/*
 * Ways custodians are set when adding evidence from a repository; toString gives each constant's
 * localized name.
 */
package com.selmevik.workflow.core.execution.options.addevidencerepository;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum CustodianMode {

    NO_CUSTODIANS,
    CUSTODIAN_PER_FILE,
    CUSTODIAN_AT_LEVEL;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
