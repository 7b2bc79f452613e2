/*
 * Serializable bean with three String fields: an id, a display name and a user principal name.
 * Each is read and written directly through its accessor with no checks, so any of them may be
 * null.
 */
package com.selmevik.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A Microsoft Graph identity (user, application or device) of an identity set.
 */
public class MicrosoftGraphIdentity implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Display Name")
    private String displayName;

    /**
     * Set independently of displayName; nothing here keeps the two consistent.
     */
    @Schema(description = "User Principal Name")
    private String userPrincipalName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }
}
