/*
 * Mutable record of one computer, holding string identifiers and names plus two enums for its
 * platform and its state, and offering a shallow clone.
 */
package com.selmevik.automate.utils.models.internal.collection;

import java.io.Serializable;

public class ComputerModel implements Serializable, Cloneable {
    private String id;
    private String userServiceId;
    private ComputerPlatform platform;
    private String name;
    /**
     * The fields DN and SAMAccountName keep their capitalised spelling in their accessors, getDN
     * and getSAMAccountName.
     */
    private String DN;
    private String hostName;
    private String managedBy;
    private String SAMAccountName;
    private ComputerState computerState;

    /**
     * Shallow copy through Object.clone. Every field is a String or an enum value, so a setter
     * called on the copy never affects the original.
     */
    @Override
    public ComputerModel clone() {
        try {
            return (ComputerModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // This branch is not reached, because the class implements Cloneable and Object.clone
            // therefore does not throw. Returning null keeps the method free of a checked
            // exception.
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ComputerPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(ComputerPlatform platform) {
        this.platform = platform;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDN() {
        return DN;
    }

    public void setDN(String DN) {
        this.DN = DN;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(String managedBy) {
        this.managedBy = managedBy;
    }

    public String getSAMAccountName() {
        return SAMAccountName;
    }

    public void setSAMAccountName(String SAMAccountName) {
        this.SAMAccountName = SAMAccountName;
    }

    public String getUserServiceId() {
        return userServiceId;
    }

    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    public ComputerState getComputerState() {
        return computerState;
    }

    public void setComputerState(ComputerState computerState) {
        this.computerState = computerState;
    }
}
