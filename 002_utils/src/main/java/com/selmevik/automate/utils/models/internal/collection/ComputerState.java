/*
 * Lifecycle flag of a ComputerModel, either ACTIVE or DELETED.
 */
package com.selmevik.automate.utils.models.internal.collection;

public enum ComputerState {
    ACTIVE, DELETED
}
