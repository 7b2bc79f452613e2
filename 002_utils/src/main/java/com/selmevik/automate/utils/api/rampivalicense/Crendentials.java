/*
 * Request bean carrying a licence key, licence id and diagnostic level, read and written through
 * getters and setters and described by @Schema for the API docs. It is separate from the
 * Credentials class in licence.services, which holds only the id and key and supports clone.
 */
package com.selmevik.automate.utils.api.rampivalicense;

import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Licence credentials submitted to the licence endpoints.
 */
public class Crendentials implements Serializable {

    @Schema(description = "License Key")
    private String licenseKey;

    @Schema(description = "License Id")
    private String licenseId;

    /**
     * No default is assigned, so this stays null unless the caller sends a level.
     */
    @Schema(description = "Diagnostic Level")
    private DiagnosticLevel diagnosticLevel;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }
}
