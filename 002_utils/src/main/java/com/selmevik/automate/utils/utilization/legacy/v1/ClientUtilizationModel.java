/*
 * Serializable row of the version 1 store for one client: an id, a name, a description and an
 * active flag. None of these fields has a default, and no method here protects the name or
 * description.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table client)
 */
public class ClientUtilizationModel implements Serializable {

    private String clientId;
    private String clientName;
    private String clientDescription;
    /**
     * Boxed Boolean, so it has three states, true, false and null, and must be checked for null
     * before unboxing.
     */
    private Boolean clientIsActive;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientDescription() {
        return clientDescription;
    }

    public void setClientDescription(String clientDescription) {
        this.clientDescription = clientDescription;
    }

    public Boolean getClientIsActive() {
        return clientIsActive;
    }

    public void setClientIsActive(Boolean clientIsActive) {
        this.clientIsActive = clientIsActive;
    }
}
