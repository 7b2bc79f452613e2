/*
 * Chooses between the PREDETERMINED and PER_CPU_CORE ways of assigning workers. toString returns a
 * localized label rather than the name.
 */
package com.selmevik.workflow.core.execution.options.nativeocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum WorkersAssignmentMode {
    PREDETERMINED,
    PER_CPU_CORE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
