/*
 * Two constants, ADD and REMOVE, whose toString gives localized text rather than the constant's
 * name.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityGroupAction {

    ADD, REMOVE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
