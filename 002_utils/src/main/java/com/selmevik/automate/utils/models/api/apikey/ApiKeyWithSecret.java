/*
 * Stored form of an API key. It extends UserPermissionModel, so it also carries that class's
 * permission data. It adds the key's id and name, its owner as both an Identifier and a plain user
 * id, its validity in days, its created and last-used day values, a status and the secret. clone
 * reuses the parent's clone and only casts the result.
 */
package com.selmevik.automate.utils.models.api.apikey;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An API key with its secret, as stored.
 */
public class ApiKeyWithSecret extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    /**
     * The owner is held both here and in userId; nothing in this class keeps the two in step.
     */
    @Schema(description = "User")
    private Identifier user;

    @Schema(description = "User Id")
    private String userId;

    /**
     * A plain int, so a key that was never given a validity reads as 0.
     */
    @Schema(description = "Validity Days")
    private int validityDays;

    /**
     * Both day fields are longs that start at 0 until a caller sets them.
     */
    @Schema(description = "Last Used Day")
    private long lastUsedDay;

    @Schema(description = "Created Day")
    private long createdDay;

    /**
     * This Status is the one from api.response, not the licence.services class of the same name.
     */
    @Schema(description = "Status")
    private Status status;

    /**
     * getSecret returns this value unchanged, so any serializer that reads getters includes it.
     */
    @Schema(description = "Secret")
    private String secret;

    /**
     * Copies none of its own fields itself. It casts the parent's result, which works only while
     * the parent's clone keeps the runtime class, as Object.clone does.
     */
    @Override
    public ApiKeyWithSecret clone() {
        return (ApiKeyWithSecret) super.clone();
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

    public Identifier getUser() {
        return user;
    }

    public void setUser(Identifier user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }

    public long getLastUsedDay() {
        return lastUsedDay;
    }

    public void setLastUsedDay(long lastUsedDay) {
        this.lastUsedDay = lastUsedDay;
    }

    public long getCreatedDay() {
        return createdDay;
    }

    public void setCreatedDay(long createdDay) {
        this.createdDay = createdDay;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
