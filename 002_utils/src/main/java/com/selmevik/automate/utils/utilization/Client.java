/*
 * Carries a client's id, name and active flag as a serializable bean. clientIsActive is a boxed
 * Boolean, so it can be null as well as true or false.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table clientV2)
 */
public class Client implements Serializable {

    private String clientId;
    private String clientName;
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

    public Boolean getClientIsActive() {
        return clientIsActive;
    }

    public void setClientIsActive(Boolean clientIsActive) {
        this.clientIsActive = clientIsActive;
    }
}
