/*
 * Carries an engine's id, name and server id as three strings in a serializable bean. Each is null
 * until set, and there is no logic and no check that the ids are present.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table engineV2)
 */
public class Engine implements Serializable {

    private String engineId;
    private String serverId;
    private String engineName;

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }
}
