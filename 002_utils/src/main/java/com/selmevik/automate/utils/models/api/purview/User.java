/*
 * Extends DirectoryObject with the two names a Microsoft 365 user is addressed by, each a string
 * that is null until set.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.DirectoryObject;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A Microsoft 365 user.
 */
public class User extends DirectoryObject {

    @Schema(description = "User Principal Name")
    private String userPrincipalName;

    /**
     * Kept apart from the principal name; nothing here makes one follow the other.
     */
    @Schema(description = "Mail")
    private String mail;

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
