/*
 * Holds a licence as the API exposes it: the constructor copies five values out of a
 * SelmevikLicenceModel, and the getters and setters then read and replace them one at a time, with
 * no checks. Because it extends UserPermissionModel, the same object also carries the inherited
 * permission data next to the licence fields.
 */
package com.selmevik.automate.utils.api.rampivalicense;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Licence view returned by the API, built from a SelmevikLicenceModel and carrying the user
 * permission data of UserPermissionModel. Every field may be null and changes only through the
 * constructor or the setters.
 */
public class SelmevikLicence extends UserPermissionModel implements Serializable, Cloneable {

    /**
     * Static, so it belongs to the class and is not written out when an instance is serialized.
     */
    public static final transient String DEFAULT_ID = "00000001-6811-44ed-9f38-c2409bccdfc4";

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SelmevikLicence.class);

    /**
     * The Schema annotations here and on the fields below only describe each field in the
     * generated OpenAPI document; they do not check or limit the stored values.
     */
    @Schema(description = "Selmevik License ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Selmevik License Info")
    private LicenceInfo licenceInfo;

    @Schema(description = "Selmevik License Status")
    private Status status;

    @Schema(description = "Selmevik License Diagnostic Key ID")
    private String diagnosticKeyId;

    @Schema(description = "Selmevik License Diagnostic Level")
    private DiagnosticLevel diagnosticLevel;

    /**
     * Reads each value through the model's getters and stores what they return, with no null
     * checks: a null model throws NullPointerException before any field is set, while null values
     * from the model are kept as null. The inherited permission state is left as the no-argument
     * UserPermissionModel constructor sets it.
     */
    public SelmevikLicence(SelmevikLicenceModel licenceModel) {
        this.id = licenceModel.getId();
        this.licenceInfo = licenceModel.getLicenceInfo();
        this.status = licenceModel.getStatus();
        this.diagnosticKeyId = licenceModel.getDiagnosticKeyId();
        this.diagnosticLevel = licenceModel.getDiagnosticLevel();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LicenceInfo getLicenceInfo() {
        return licenceInfo;
    }

    public void setLicenceInfo(LicenceInfo licenceInfo) {
        this.licenceInfo = licenceInfo;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDiagnosticKeyId() {
        return diagnosticKeyId;
    }

    public void setDiagnosticKeyId(String diagnosticKeyId) {
        this.diagnosticKeyId = diagnosticKeyId;
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }

}
