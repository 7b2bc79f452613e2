/*
 * Lists the four kinds a DataSet can name in its dataSetType field.
 */
package com.selmevik.automate.utils.utilization;

public enum DataSetType {
    MANAGED,
    IN_PLACE,
    AZURE_STORAGE_ACCOUNT,
    ECC
}
