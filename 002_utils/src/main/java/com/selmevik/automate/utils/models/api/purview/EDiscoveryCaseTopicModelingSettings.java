/*
 * Holds the topic modeling options for a case and validates them. isInvalid returns a localized
 * message from the SchedulerText bundle when the settings are unusable, and null when they pass.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCaseTopicModelingSettings {

    /**
     * One bundle is shared by all instances; only the InvalidTopicCount key is read from it here.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    @Schema(description = "Is Themes Model Enabled for the Case", example = "true")
    private Boolean isEnabled;

    @Schema(description = "Dynamically Optimize Number of Generated Topics", example = "true")
    private Boolean dynamicallyAdjustTopicCount;

    @Schema(description = "Exclude Numbers While Parsing Document Texts", example = "11111111-1111-1111-1111-111111111111")
    private Boolean ignoreNumbers;

    @Schema(description = "Topic Count Model Will Generate", example = "100")
    private Integer topicCount;

    @JsonIgnore
    public String isInvalid() {
        // The count is checked only when the flag holds the Boolean.TRUE instance, so a null flag
        // counts as off and skips the check. When enabled, a count of 3, 10001 or null fails, and
        // any value from 4 through 10000 inclusive passes.
        if (isEnabled == Boolean.TRUE && (topicCount == null || topicCount < 4 || topicCount > 10000)) {
            return iu.getString("CaseTopicModelingSettings.InvalidTopicCount");
        }
        return null;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(final Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getDynamicallyAdjustTopicCount() {
        return dynamicallyAdjustTopicCount;
    }

    public void setDynamicallyAdjustTopicCount(final Boolean dynamicallyAdjustTopicCount) {
        this.dynamicallyAdjustTopicCount = dynamicallyAdjustTopicCount;
    }

    public Boolean getIgnoreNumbers() {
        return ignoreNumbers;
    }

    public void setIgnoreNumbers(final Boolean ignoreNumbers) {
        this.ignoreNumbers = ignoreNumbers;
    }

    public Integer getTopicCount() {
        return topicCount;
    }

    public void setTopicCount(final Integer topicCount) {
        this.topicCount = topicCount;
    }

}
