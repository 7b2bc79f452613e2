/*
 * Models a Graph directory group; the objectId accessors inherited from DirectoryObject read and
 * write the same id field as getId and setId, so both names always show one value.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

/**
 * A directory group as read from Microsoft Graph.
 */
public class Group extends DirectoryObject {

    /**
     * Backs both the id and the objectId accessors.
     */
    private String id;
    private String objectType;
    private String displayName;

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
