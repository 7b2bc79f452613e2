/*
 * Holds a licence id and licence key for the licence server and can be cloned.
 */
package com.selmevik.automate.utils.licence.services;

import java.io.Serializable;

/**
 * Licence server credentials. In the deployed credentials file the key is stored encrypted.
 */
public class Credentials implements Serializable, Cloneable {

    private String licenseId;
    private String licenseKey;

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * super.clone makes a field-by-field copy, and both fields are immutable Strings, so the copy
     * shares nothing that can change. The class implements Cloneable, so the catch is not reached;
     * wrapping it unchecked spares callers a checked exception.
     */
    @Override
    public Credentials clone() {
        try {
            return (Credentials) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
