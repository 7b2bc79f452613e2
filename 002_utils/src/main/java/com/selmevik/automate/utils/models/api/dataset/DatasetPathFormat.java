package com.selmevik.automate.utils.models.api.dataset;

/**
 * How a dataset folder is named under its repository: full IDs, or IDs cut to 8 characters.
 */
public enum DatasetPathFormat {

    IDS_FULL,
    IDS_8CHAR
}
