/*
 * Lists the kinds of target a CollectionTarget can hold; there is one kind.
 */
package com.selmevik.automate.utils.utilization;

public enum CollectionTargetType {
    ECC_COMPUTER
}
