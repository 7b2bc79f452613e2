/*
 * Lists the two kinds a Collection record can take in its collectionType field.
 */
package com.selmevik.automate.utils.utilization;

public enum CollectionType {
    ECC,
    PURVIEW
}
