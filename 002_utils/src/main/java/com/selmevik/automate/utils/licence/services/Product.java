/*
 * Enumerates product identifiers; declaration order fixes their natural ordering.
 */
package com.selmevik.automate.utils.licence.services;

public enum Product {
    WORKFLOW,
    SCHEDULER,
    ENGINE,
    BASELINE
}
