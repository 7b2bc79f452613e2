/*
 * Wraps a list of participations so it travels as one JSON object under the participations key;
 * the list is stored as passed and is null after the no-arg constructor.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class LegalHoldParticipations {
    @Schema(description = "Legal Hold Participations")
    private List<LegalHoldParticipation> participations;

    public LegalHoldParticipations() {}

    public LegalHoldParticipations(List<LegalHoldParticipation> participations) {
        this.participations = participations;
    }

    public List<LegalHoldParticipation> getParticipations() {
        return this.participations;
    }

    public void setParticipations(List<LegalHoldParticipation> participations) {
        this.participations = participations;
    }
}
