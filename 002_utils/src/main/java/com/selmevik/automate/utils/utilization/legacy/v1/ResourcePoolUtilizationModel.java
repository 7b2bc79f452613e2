/*
 * Holds one resource pool row of the version 1 store as a serializable bean: an ID, which job rows
 * reference through their resource pool ID, and a name.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table resourcePool)
 */
public class ResourcePoolUtilizationModel implements Serializable {

    private String resourcePoolId;
    private String resourcePoolName;

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }
}
