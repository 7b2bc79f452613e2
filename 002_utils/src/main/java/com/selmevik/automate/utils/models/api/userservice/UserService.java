package com.selmevik.automate.utils.models.api.userservice;

import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.user.UserServiceType;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a user service as returned (documentation only: the endpoints return the internal UserService models).
 */
public class UserService implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Enabled")
    private Boolean enabled;

    @Schema(description = "User Service Type")
    private UserServiceType userServiceType;

    @Schema(description = "Service Account Name")
    private String serviceAccountName;

    @Schema(description = "Status")
    private Status status;

    @Schema(description = "Synchronize Users")
    private Boolean synchronizeUsers;

    @Schema(description = "Synchronize Computers")
    private Boolean synchronizeComputers;

    @Schema(description = "Enable Authentication")
    private Boolean enableAuthentication;

    @Schema(description = "Enable Collections")
    private Boolean enableCollections;

    @Schema(description = "Users Eligible Legal Hold Administrator")
    private Boolean usersEligibleLegalHoldAdministrator;

    @Schema(description = "Users Eligible Legal Hold Custodian")
    private Boolean usersEligibleLegalHoldCustodian;

    @Schema(description = "User Count")
    private Integer userCount;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public UserServiceType getUserServiceType() {
        return userServiceType;
    }

    public void setUserServiceType(UserServiceType userServiceType) {
        this.userServiceType = userServiceType;
    }

    public String getServiceAccountName() {
        return serviceAccountName;
    }

    public void setServiceAccountName(String serviceAccountName) {
        this.serviceAccountName = serviceAccountName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Boolean getSynchronizeUsers() {
        return synchronizeUsers;
    }

    public void setSynchronizeUsers(Boolean synchronizeUsers) {
        this.synchronizeUsers = synchronizeUsers;
    }

    public Boolean getSynchronizeComputers() {
        return synchronizeComputers;
    }

    public void setSynchronizeComputers(Boolean synchronizeComputers) {
        this.synchronizeComputers = synchronizeComputers;
    }

    public Boolean getEnableAuthentication() {
        return enableAuthentication;
    }

    public void setEnableAuthentication(Boolean enableAuthentication) {
        this.enableAuthentication = enableAuthentication;
    }

    public Boolean getEnableCollections() {
        return enableCollections;
    }

    public void setEnableCollections(Boolean enableCollections) {
        this.enableCollections = enableCollections;
    }

    public Boolean getUsersEligibleLegalHoldAdministrator() {
        return usersEligibleLegalHoldAdministrator;
    }

    public void setUsersEligibleLegalHoldAdministrator(Boolean usersEligibleLegalHoldAdministrator) {
        this.usersEligibleLegalHoldAdministrator = usersEligibleLegalHoldAdministrator;
    }

    public Boolean getUsersEligibleLegalHoldCustodian() {
        return usersEligibleLegalHoldCustodian;
    }

    public void setUsersEligibleLegalHoldCustodian(Boolean usersEligibleLegalHoldCustodian) {
        this.usersEligibleLegalHoldCustodian = usersEligibleLegalHoldCustodian;
    }

    public Integer getUserCount() {
        return userCount;
    }

    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }
}
