/*
 * Holds one license as a serializable bean: id, owning organization id, name, active flag and
 * environment. Each field has a plain getter and setter and no validation.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table licenseV2)
 */
public class License implements Serializable {

    private String licenseId;
    /**
     * Refers to an Organization by its organizationId string only, with no object link.
     */
    private String organizationId;
    private String licenseName;
    /**
     * Boxed Boolean, so besides true and false it can be null; unboxing it without a null check
     * throws.
     */
    private Boolean licenseIsActive;
    /**
     * The environment is an unconstrained string.
     */
    private String licenseEnvironment;

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public Boolean getLicenseIsActive() {
        return licenseIsActive;
    }

    public void setLicenseIsActive(Boolean licenseIsActive) {
        this.licenseIsActive = licenseIsActive;
    }

    public String getLicenseEnvironment() {
        return licenseEnvironment;
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }
}
