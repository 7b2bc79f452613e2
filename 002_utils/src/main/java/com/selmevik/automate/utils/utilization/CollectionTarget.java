/*
 * Carries one collection target as a serializable bean: its ids, name, type, and error and warning
 * flags. It has no logic of its own.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table collectionTargetV2)
 */
public class CollectionTarget implements Serializable {

    private String targetId;
    private String collectionId;
    private String targetName;
    /**
     * CollectionTargetType has one constant, ECC_COMPUTER, so a set value can only be that or
     * null.
     */
    private CollectionTargetType targetType;
    /**
     * Both flags are boxed Booleans, so each can be true, false, or null while unset.
     */
    private Boolean targetHasWarnings;
    private Boolean targetHasError;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public CollectionTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(CollectionTargetType targetType) {
        this.targetType = targetType;
    }

    public Boolean getTargetHasWarnings() {
        return targetHasWarnings;
    }

    public void setTargetHasWarnings(Boolean targetHasWarnings) {
        this.targetHasWarnings = targetHasWarnings;
    }

    public Boolean getTargetHasError() {
        return targetHasError;
    }

    public void setTargetHasError(Boolean targetHasError) {
        this.targetHasError = targetHasError;
    }
}
