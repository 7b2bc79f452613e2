/*
 * Thirteen constants whose toString returns the text LocalizableEnumUtils.getLocalizedString finds
 * for each, so name() or valueOf, not toString, give the stable identifier.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityFieldType {

    CLIENT, GROUP, MATTER, SCRIPT, WORKSPACE, APPLICATION, WORKSPACE_TEMPLATE, RESOURCE_POOL, STATUS, SQL_SERVER, CACHE_LOCATION, FILE_REPOSITORY, DT_INDEX;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
