/*
 * Bundles licence data: an identifier, licence info, credentials, a legacy licence, a status and
 * diagnostic settings, plus the permission set from the parent model. clone builds a copy whose
 * nested objects are replaced by their own clones, and removeSensitiveInformation strips the key,
 * the signature and the legacy licence in place. getStatus creates a Status on first access, so
 * callers never get a null status from it.
 */
package com.selmevik.automate.utils.api.internal.rampivalicense;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class SelmevikLicenceModel extends UserPermissionModel implements Serializable, Cloneable{
	/**
	 * Every new instance starts with this identifier until setId replaces it.
	 */
	public static final transient String DEFAULT_ID="00000001-6811-44ed-9f38-c2409bccdfc4";
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SelmevikLicenceModel.class);
	
	@Schema(description = "Selmevik License ID", example = "11111111-1111-1111-1111-111111111111")
    private String id = SelmevikLicenceModel.DEFAULT_ID;

	@Schema(description = "Selmevik License Info")
	private LicenceInfo licenceInfo;
    
	@Schema(description = "Selmevik License Credentials")
	private Credentials credentials;
	
	@Schema(description = "Selmevik Legacy License")
	private Licence legacyLicence;
	
	@Schema(description = "Selmevik License Status")
	private Status status;
	
	@Schema(description = "Selmevik License Diagnostic Key ID")
	private String diagnosticKeyId;

	@Schema(description = "Selmevik License Diagnostic Level")
	private DiagnosticLevel diagnosticLevel;
	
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
	public Credentials getCredentials() {
		return credentials;
	}
	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}
	public Licence getLegacyLicence() {
		return legacyLicence;
	}
	public void setLegacyLicence(Licence legacyLicence) {
		this.legacyLicence=legacyLicence;
	}
	@Override
	public SelmevikLicenceModel clone() {
		SelmevikLicenceModel clonedObject=null;
		// The parent clone has already copied the permission set into a new HashSet; every other
		// field is still a shared reference at this point.
		clonedObject =(SelmevikLicenceModel)super.clone();
		// A fresh Status is set first so the copy has a non-null status even when this object's
		// status is null; when it isn't null, the next block overwrites it.
		clonedObject.setStatus(new Status());
		if(status!=null) {
			clonedObject.setStatus(this.status.clone());
		}
		if(credentials!=null) {
			clonedObject.setCredentials(credentials.clone());
		}
		if(licenceInfo!=null) {
			clonedObject.setLicenceInfo(licenceInfo.clone());
		}
		if(legacyLicence!=null) {
			try {
				// If cloning fails, the error is only logged, and the copy keeps the same legacy
				// licence reference as this object.
				clonedObject.setLegacyLicence(legacyLicence.clone());
			} catch (CloneNotSupportedException e) {
				//This shouldn't happen. Lets log it just in case
				LOGGER.error("Unexpected error", e);
			}
		}
		return clonedObject;
	}
	
	/**
	 * Changes the referenced credentials and licence info objects themselves rather than replacing
	 * them, so anything else holding those objects loses the key and the signature too.
	 */
	public void removeSensitiveInformation() {
		if(credentials!=null) {
			credentials.setLicenseKey(null);
		}
		legacyLicence=null;
		if(licenceInfo!=null) {
			licenceInfo.setSignature(null);;
		}
	}
	public Status getStatus() {
		if(status==null) {
			status=new Status();
		}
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
