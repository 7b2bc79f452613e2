/*
 * Serializable holder for two untyped sets of setting values, each described for the generated
 * OpenAPI schema with a description and an example value. The setters store the caller's set as is
 * and the getters return that same instance.
 */
package com.selmevik.automate.utils.api.sample;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class SampleSetting implements Serializable {

    @Schema(description = "Sample Setting A1", example = "TOP_LEFT")
    private Set<Object> SettingA1;

    @Schema(description = "Sample Setting A2", example = "\\w+")
    private Set<Object> SettingA2;

    public Set<Object> getSettingA1() {
        return SettingA1;
    }

    public void setSettingA1(Set<Object> settingA1) {
        SettingA1 = settingA1;
    }

    public Set<Object> getSettingA2() {
        return SettingA2;
    }

    public void setSettingA2(Set<Object> settingA2) {
        SettingA2 = settingA2;
    }
}
