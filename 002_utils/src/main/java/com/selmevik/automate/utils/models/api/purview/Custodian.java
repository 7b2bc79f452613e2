/*
 * Extends MicrosoftGraphObject with only an email string, null until set; nothing here checks that
 * it is a well-formed address.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.MicrosoftGraphObject;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A custodian of an eDiscovery case.
 */
public class Custodian extends MicrosoftGraphObject {

    @Schema(description = "Email")
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
