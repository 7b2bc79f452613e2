/*
 * Lists the fields a report view can group items by on an axis: case, evidence container,
 * custodian, tag, year, month or day at top-level or item level, kind, type and extension, item
 * sets, exclusions, metadata, language and domains. NONE marks an unused second vertical or
 * horizontal axis in ReportView.toString. toString returns the localized label.
 */
package com.selmevik.workflow.core.execution.options.report;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

import java.io.Serializable;

public enum ReportViewFieldType implements Serializable {

    NONE, BATCH_LOAD_DATE, CASE_NAME, CASE_NAME_EVIDENCE_CONTAINER, EVIDENCE_CONTAINER, EVIDENCE_CONTAINER_CUSTODIAN, PROCESSING_STAGE, CUSTODIAN, TAG,
    TOP_LEVEL_YEAR, TOP_LEVEL_YEAR_MONTH, TOP_LEVEL_MONTH, TOP_LEVEL_DAY, TOP_LEVEL_YEAR_AND_MONTH, ITEM_YEAR, ITEM_YEAR_MONTH, ITEM_MONTH, ITEM_DAY,
    CATEGORY, FILE_EXTENSION, KIND, KIND_AND_TYPE, TYPE, TYPE_FILE_EXTENSION, KIND_AND_FILE_EXTENSION, KIND_AND_TYPE_FILE_EXTENSION, IMAGE_WIDTH, IMAGE_HEIGHT,
    IRREGULAR, IRREGULAR_AND_TYPE, IRREGULAR_AND_TYPE_FILE_EXTENSION,
    ITEMSET, ITEMSET_ORIGINALS, ITEMSET_DUPLICATES, ITEMSET_ORIGINALS_DUPLICATES, ITEMSET_ORIGINALS_AND_DUPLICATES, PRODUCTION_SET,
    EXCLUSION, EXCLUSION_AND_TYPE, EXCLUSION_AND_TYPE_FILE_EXTENSION,
    METADATA, LANGUAGE,
    ALL_DOMAINS, SENDER_DOMAINS, RECIPIENT_DOMAINS;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
