/*
 * Groups SampleSetting objects under one category set for the API schema. The set passed to the
 * setter is stored without copying, so later changes to it show through the getter.
 */
package com.selmevik.automate.utils.api.sample;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class SampleSettings implements Serializable {

    @Schema(description = "Sample Category A")
    private Set<SampleSetting> CategoryA;

    public Set<SampleSetting> getCategoryA() {
        return CategoryA;
    }

    public void setCategoryA(Set<SampleSetting> categoryA) {
        CategoryA = categoryA;
    }
}
