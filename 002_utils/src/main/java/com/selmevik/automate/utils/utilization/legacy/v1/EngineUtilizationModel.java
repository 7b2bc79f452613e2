/*
 * Holds one engine row of the version 1 utilization store as a serializable bean. The row is an ID
 * and a name, read and written only through plain getters and setters.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table engine)
 */
public class EngineUtilizationModel implements Serializable {

    private String engineId;
    private String engineName;

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }
}
