/*
 * Account record holding identity fields, the source platform, the id of the owning user service,
 * a state and a free-form attribute map. On top of plain accessors it adds three behaviours: a
 * clone, a test for whether an email is present, and a natural order by name that sorted
 * collections of accounts use.
 */
package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * A user account known to the scheduler, from the user service it belongs to.
 */
public class UserAccount implements Serializable, Comparable<UserAccount>, Cloneable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Email")
    private String email;

    @Schema(description = "Platform")
    private UserAccountPlatform platform;

    @Schema(description = "User Service Id")
    private String userServiceId;

    @Schema(description = "User Account State")
    private UserAccountState userAccountState;

    /**
     * The values are untyped, and any clone shares this same map instance.
     */
    @Schema(description = "Attributes")
    private Map<String, Object> attributes;

    @Override
    public UserAccount clone() {
        try {
            return (UserAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public UserAccountPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(UserAccountPlatform platform) {
        this.platform = platform;
    }

    public String getUserServiceId() {
        return userServiceId;
    }

    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    public UserAccountState getUserAccountState() {
        return userAccountState;
    }

    public void setUserAccountState(UserAccountState userAccountState) {
        this.userAccountState = userAccountState;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public boolean hasEmail() {
        // Whitespace-only addresses count as absent. For email "  ", trim gives "", so the result
        // is false; for "a@b" the result is true; for null it is false.
        return email != null && !email.trim().isEmpty();
    }

    /**
     * Orders by name, ignoring case; accounts without a name come first.
     */
    @Override
    public int compareTo(UserAccount other) {
        // Names that are equal ignoring case, such as "ann" and "Ann", compare as 0, so a TreeSet
        // of accounts keeps only one of them. A null name sorts before any non-null name, and two
        // null names compare as 0.
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, other.name);
    }
}
