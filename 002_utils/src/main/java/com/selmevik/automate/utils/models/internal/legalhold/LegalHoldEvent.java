/*
 * Names five legal-hold events, such as a hold being created, activated or released and custodians
 * being issued holds or releases, each marked for Jackson.
 */
package com.selmevik.automate.utils.models.internal.legalhold;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum LegalHoldEvent {
    @JsonProperty
    LEGAL_HOLD_CREATED,
    @JsonProperty
    LEGAL_HOLD_ACTIVATED,
    @JsonProperty
    LEGAL_HOLD_RELEASED,
    @JsonProperty
    CUSTODIANS_ISSUED_HOLD,
    @JsonProperty
    CUSTODIANS_ISSUED_RELEASE,

}
