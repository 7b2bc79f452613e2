/*
 * Kind of transfer, stored in Transfer.transferType; there are exactly two values.
 */
package com.selmevik.automate.utils.utilization;

public enum TransferType {
    DATA_UPLOAD,
    COLLECTION_ECC
}
