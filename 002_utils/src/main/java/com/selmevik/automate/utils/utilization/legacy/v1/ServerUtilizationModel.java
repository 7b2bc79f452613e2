/*
 * Holds one server row of the version 1 store as a serializable bean: an ID, which job rows
 * reference through their server ID, and a name.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table server)
 */
public class ServerUtilizationModel implements Serializable {

    private String serverId;
    private String serverName;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
