package com.selmevik.automate.utils.models.api.dataset;

/**
 * Kind of data repository, and of the datasets it holds.
 */
public enum DatasetType {

    MANAGED,
    IN_PLACE,
    AZURE_STORAGE_ACCOUNT,
    ECC
}
