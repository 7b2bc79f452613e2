/*
 * Selects which production-set items an export covers. toString returns a localized label through
 * LocalizableEnumUtils, so use name() for the stable identifier.
 */
package com.selmevik.workflow.core.execution.options.legalexport;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ExportMode {
    PRODUCTION_SET,
    PRODUCTION_SET_ITEMS, //Export Production Set Items
    PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS,
    ANY_PRODUCTION_SET;
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
