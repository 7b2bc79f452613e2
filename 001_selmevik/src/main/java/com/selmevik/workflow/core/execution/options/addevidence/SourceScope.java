/*
 * Kinds of source an add-evidence step reads from, from local paths and listings to remote
 * services and databases; toString gives each constant's localized name.
 */
package com.selmevik.workflow.core.execution.options.addevidence;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SourceScope {
    
    PATH_ITEM,
    PATH_CONTENTS,
    PATH_CONTENTS_AS_SEPARATE_EVIDENCE,
    EVIDENCE_LISTING,
    DATASET,
    MICROSOFT_GRAPH,
    SHAREPOINT,
    EXCHANGE,
    ENTERPRISE_VAULT,
    S3,
    SQL_SERVER,
    ORACLE,
    DOCUMENTUM,
    DROPBOX,
    SSH,
    HISTORICAL_TWITTER;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
