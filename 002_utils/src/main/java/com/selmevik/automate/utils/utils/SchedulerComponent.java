/*
 * Fixed set of component constants, including a general OTHER value.
 */
package com.selmevik.automate.utils.utils;

public enum SchedulerComponent {
    SCHEDULER,
    ODATA_SERVER,
    ENGINE_SERVER,
    ENGINE,
    NUIX_LOG,
    NUIX_DERBY_LOG,
    NUIX_STD_ERR_LOG,
    NUIX_STD_OUT_LOG,
    OTHER,
    PROXY, OPENAPI_EXPORT
}
