/*
 * Ways to deduplicate evidence as it is added; toString gives each constant's localized name.
 */
package com.selmevik.workflow.core.execution.options.addevidence;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum  DeduplicationMethod {
    NONE,
    TOP_LEVEL_MD5,
    MESSAGE_ID,
    MAPI_SEARCH_KEY;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
