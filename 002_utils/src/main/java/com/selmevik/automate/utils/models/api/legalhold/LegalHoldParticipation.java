/*
 * Records one user's part in one legal hold: the user's role and, for custodians, a custodian
 * state and the date the hold was issued to them.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

public class LegalHoldParticipation implements Cloneable {
    @Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
    private String legalHoldId;
    @Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "User Role")
    private LegalHoldRole role;
    @Schema(description = "Custodian State")
    private CustodianState custodianState;
    @Schema(description = "Hold Issued Date (Epoch)", example = "1641034800000")
    private Long holdIssuedDate;

    public LegalHoldParticipation() {}

    /**
     * Only a custodian starts with custodianState DRAFT; an administrator keeps it null, and
     * holdIssuedDate is null for both until set.
     */
    public LegalHoldParticipation(String legalHoldId, String userId, LegalHoldRole role) {
        this.legalHoldId = legalHoldId;
        this.userId = userId;
        this.role = role;

        if (LegalHoldRole.CUSTODIAN == role) {
            this.custodianState = CustodianState.DRAFT;
        }
    }

    /**
     * Object.clone makes a field-by-field copy, and since every field is a String, an enum or a
     * Long, the copy shares no mutable state with the source. The class implements Cloneable, so
     * the catch branch returning null is not reached.
     */
    @Override
    public LegalHoldParticipation clone() {
        try {
            return (LegalHoldParticipation) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public LegalHoldRole getRole() {
        return role;
    }

    public void setRole(LegalHoldRole role) {
        this.role = role;
    }

    public CustodianState getCustodianState() {
        return custodianState;
    }

    public void setCustodianState(CustodianState custodianState) {
        this.custodianState = custodianState;
    }

    public Long getHoldIssuedDate() {
        return holdIssuedDate;
    }

    public void setHoldIssuedDate(Long holdIssuedDate) {
        this.holdIssuedDate = holdIssuedDate;
    }
}
