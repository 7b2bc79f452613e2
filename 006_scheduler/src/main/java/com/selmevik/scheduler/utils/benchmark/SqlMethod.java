/*
 * Statement kind taken from a DAO method's JDBI annotation, or UNKNOWN.
 */
package com.selmevik.scheduler.utils.benchmark;

public enum SqlMethod {
    QUERY, UPDATE, BATCH, UNKNOWN
}
