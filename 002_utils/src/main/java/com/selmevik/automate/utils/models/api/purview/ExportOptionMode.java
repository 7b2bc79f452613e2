/*
 * Two modes; EDiscoveryExportOptions.isInvalid accepts only CREATE_NEW and rejects USE_EXISTING.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum ExportOptionMode {

    CREATE_NEW,
    USE_EXISTING;

}
