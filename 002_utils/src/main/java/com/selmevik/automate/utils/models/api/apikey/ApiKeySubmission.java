package com.selmevik.automate.utils.models.api.apikey;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * An API key as submitted: its name and how many days it is valid.
 */
public class ApiKeySubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Validity Days")
    private int validityDays;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }
}
