/*
 * Serializable bean pairing a resource pool id with its name. When UtilizationRecords protects
 * sensitive text it rewrites only the name, so the id still matches wherever else it appears.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table resourcePoolV2)
 */
public class ResourcePool implements Serializable {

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
