/*
 * Holds one matter row of the version 1 store as a serializable bean: its ID, the client it
 * belongs to, a name, a description and an active flag. Job rows point at it through their matter
 * ID.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table matter)
 */
public class MatterUtilizationModel implements Serializable {

    private String matterId;
    /**
     * The client key is a plain string, and this class does not check it.
     */
    private String clientId;
    private String matterName;
    private String matterDescription;
    /**
     * Boxed, so an unset active flag reads as null rather than false.
     */
    private Boolean matterIsActive;

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public String getMatterDescription() {
        return matterDescription;
    }

    public void setMatterDescription(String matterDescription) {
        this.matterDescription = matterDescription;
    }

    public Boolean getMatterIsActive() {
        return matterIsActive;
    }

    public void setMatterIsActive(Boolean matterIsActive) {
        this.matterIsActive = matterIsActive;
    }
}
