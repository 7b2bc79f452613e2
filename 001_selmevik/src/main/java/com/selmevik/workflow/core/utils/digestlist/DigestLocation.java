/*
 * Defines three constants whose display text comes from a localized lookup on the constant itself.
 */
package com.selmevik.workflow.core.utils.digestlist;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DigestLocation {
    CASE,
    USER,
    LOCAL_COMPUTER;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
