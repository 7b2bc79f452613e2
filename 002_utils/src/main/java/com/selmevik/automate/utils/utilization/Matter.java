/*
 * Holds one matter as a serializable bean: id, owning client id, name and active flag. Job and
 * LegalHold point at a matter through their own matterId fields.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table matterV2)
 */
public class Matter implements Serializable {

    private String matterId;
    /**
     * Links to a client by id string only.
     */
    private String clientId;
    private String matterName;
    /**
     * Boxed Boolean, so null is a third state beside true and false.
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

    public Boolean getMatterIsActive() {
        return matterIsActive;
    }

    public void setMatterIsActive(Boolean matterIsActive) {
        this.matterIsActive = matterIsActive;
    }
}
