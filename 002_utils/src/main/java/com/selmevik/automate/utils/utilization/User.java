/*
 * Serializable bean for one user: an id, a name and a time zone. Its static helper derives an id
 * string from a user name and a secret through UUIDUtils. When UtilizationRecords protects
 * sensitive text it rewrites only the user name.
 */
package com.selmevik.automate.utils.utilization;

import com.selmevik.automate.utils.utils.general.UUIDUtils;

import java.io.Serializable;

/**
 * Utilization record (table userV2)
 */
public class User implements Serializable {

    private String userId;
    private String userName;
    private String userTimeZone;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserTimeZone() {
        return userTimeZone;
    }

    public void setUserTimeZone(String userTimeZone) {
        this.userTimeZone = userTimeZone;
    }

    /**
     * Same user name and secret give the same id, so user names need not be sent
     */
    public static String getIdFromName(String userName, String secret) {
        // A null name returns a null id without calling UUIDUtils; an empty name is still passed
        // on.
        if (userName == null) {
            return null;
        }
        // Passes the name, the fixed label "user" and the secret to UUIDUtils, then returns the
        // result's toString().
        return UUIDUtils.fromString(userName, "user", secret).toString();
    }
}
