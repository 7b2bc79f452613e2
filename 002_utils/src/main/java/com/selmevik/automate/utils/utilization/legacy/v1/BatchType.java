package com.selmevik.automate.utils.utilization.legacy.v1;

/**
 * Kind of a version 1 utilization batch
 */
public enum BatchType {
    LOAD,
    RELOAD,
    LEGAL_EXPORT,
    DISCOVER_EXPORT,
    RELATIVITY_EXPORT,
    NATIVE_EXPORT,
    OTHER_EXPORT,
    OCR,
    IMAGE,
    OTHER_NON_WORKER
}
