/*
 * Lists logging levels in ordinal order from ALL through OFF. toString returns a localized label
 * rather than the constant name.
 */
package com.selmevik.workflow.core.execution.options.nativeocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum LogLevel {
    ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
