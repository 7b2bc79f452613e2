/*
 * Abstract accessors for a directory entry's object id, object type and display name; subclasses
 * supply the storage.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

public abstract class DirectoryObject {
    public abstract String getObjectId();

    public abstract void setObjectId(String objectId);

    public abstract String getObjectType();

    public abstract void setObjectType(String objectType);

    public abstract String getDisplayName();

    public abstract void setDisplayName(String displayName);
}
