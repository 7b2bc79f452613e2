/*
 * Lists the export formats offered, from HTML to PNG, with toString returning each constant's
 * localized label instead of its name.
 */
package com.selmevik.workflow.core.execution.options.relativityscript;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityScriptExportType {
    HTML, CSV, PDF, XLS, XLSX, RTF, PNG;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
