/*
 * Ways a report view totals its cells; SIZE and COUNT_AND_SIZE make ReportView.toString append the
 * size unit.
 */
package com.selmevik.workflow.core.execution.options.report;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

import java.io.Serializable;

public enum ReportViewSummarizeBy implements Serializable {

    COUNT, SIZE, COUNT_AND_SIZE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
