/*
 * Mutable bundle of the inputs tied to one collection: a name, client, matter and data-repository
 * ids, a set of user ids and a CollectionTemplate. It can be built empty and filled through
 * setters, or built from all six values at once. Neither path checks or copies anything, so the
 * user-id set and the template are held by reference and may be null.
 */
package com.selmevik.automate.utils.models.internal.collection;

import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;

import java.util.Set;

public class CollectionTemplateDetailsModel {
    private String collectionName;
    private String clientId;
    private String matterId;
    private String dataRepositoryId;
    /**
     * The set passed in is kept as it is, so later changes the caller makes to it show up here.
     */
    private Set<String> userIds;
    private CollectionTemplate collectionTemplate;

    /**
     * Leaves every field null until a setter runs.
     */
    public CollectionTemplateDetailsModel() {

    }

    public CollectionTemplateDetailsModel(String collectionName, String clientId, String matterId, String dataRepositoryId,
                                          Set<String> userIds, CollectionTemplate collectionTemplate) {
        this.collectionName = collectionName;
        this.clientId = clientId;
        this.matterId = matterId;
        this.dataRepositoryId = dataRepositoryId;
        this.userIds = userIds;
        this.collectionTemplate = collectionTemplate;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }

    public CollectionTemplate getCollectionTemplate() {
        return collectionTemplate;
    }

    public void setCollectionTemplate(CollectionTemplate collectionTemplate) {
        this.collectionTemplate = collectionTemplate;
    }
}
