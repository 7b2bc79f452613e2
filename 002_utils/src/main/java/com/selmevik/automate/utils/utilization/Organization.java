/*
 * Holds one organization as a serializable bean of id, name and active flag; License records point
 * at it through organizationId.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table organizationV2)
 */
public class Organization implements Serializable {

    private String organizationId;
    private String organizationName;
    /**
     * Boxed Boolean, so null is possible beside true and false; callers that unbox it must check
     * first.
     */
    private Boolean organizationIsActive;

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public Boolean getOrganizationIsActive() {
        return organizationIsActive;
    }

    public void setOrganizationIsActive(Boolean organizationIsActive) {
        this.organizationIsActive = organizationIsActive;
    }
}
