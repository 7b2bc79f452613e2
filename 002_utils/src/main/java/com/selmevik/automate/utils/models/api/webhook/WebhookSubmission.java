package com.selmevik.automate.utils.models.api.webhook;

import com.selmevik.automate.utils.models.internal.event.EventType.Type;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;
import java.util.SortedSet;

/**
 * Schema of a webhook as submitted (documentation only: the endpoints read a Webhook).
 */
public class WebhookSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Callback Address")
    private String callbackAddress;

    @Schema(description = "Active")
    private Boolean active;

    @Schema(description = "History Enabled")
    private Boolean historyEnabled;

    @Schema(description = "Triggers")
    private SortedSet<Type> triggers;

    @Schema(description = "Whitelisted Cert Fingerprints")
    private Set<String> whitelistedCertFingerprints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCallbackAddress() {
        return callbackAddress;
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getHistoryEnabled() {
        return historyEnabled;
    }

    public void setHistoryEnabled(Boolean historyEnabled) {
        this.historyEnabled = historyEnabled;
    }

    public SortedSet<Type> getTriggers() {
        return triggers;
    }

    public void setTriggers(SortedSet<Type> triggers) {
        this.triggers = triggers;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}
