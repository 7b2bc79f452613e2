/*
 * Three constants, DISABLE, ENABLE and DELETE, whose toString returns localized text, so name()
 * gives the stable identifier.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityUserAction {

    DISABLE, ENABLE, DELETE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
