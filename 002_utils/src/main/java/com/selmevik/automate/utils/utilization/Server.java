/*
 * Serializable bean pairing a server id with its name. Of the two,
 * UtilizationRecords.encryptSensitiveProperties rewrites only the name and leaves the id as it
 * was.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table serverV2)
 */
public class Server implements Serializable {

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
