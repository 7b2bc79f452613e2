/*
 * Fixed set of operation categories that Operation.operationType takes.
 */
package com.selmevik.automate.utils.utilization;

public enum OperationType {
    LOAD,
    OCR,
    IMAGE,
    LEGAL_EXPORT,
    NATIVE_EXPORT,
    OTHER_EXPORT,
    TRANSFER,
    OTHER_WORKER,
    OTHER_NON_WORKER
}
