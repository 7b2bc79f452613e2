/*
 * Models a Graph directory user; like Group, it maps the inherited objectId accessors onto its own
 * id field, and it adds the user principal name. JSONHelper fills it by reflection, calling each
 * one-String setter whose name matches a key in the JSON.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

/**
 * A directory user as read from Microsoft Graph.
 */
public class User extends DirectoryObject {

    /**
     * Backs both the id and the objectId accessors.
     */
    private String id;
    private String objectType;
    private String displayName;

    /**
     * Filled from the userPrincipalName key through its setter whenever the JSON carries a
     * non-null value there.
     */
    private String userPrincipalName;

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getObjectId() {
        return id;
    }

    @Override
    public void setObjectId(String objectId) {
        this.id = objectId;
    }

    @Override
    public String getObjectType() {
        return objectType;
    }

    @Override
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
