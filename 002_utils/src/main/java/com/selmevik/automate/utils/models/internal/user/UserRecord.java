package com.selmevik.automate.utils.models.internal.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Comparator;

/**
 * A user's name and email, for lists.
 */
public class UserRecord implements Serializable, Comparable<UserRecord> {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Email")
    private String email;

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

    /**
     * Orders by name, ignoring case; records without a name come first.
     */
    @Override
    public int compareTo(UserRecord other) {
        return Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(name, other.name);
    }
}
