/*
 * Webhook configuration together with its running history. It holds a target address, a signature
 * key, two on/off flags, the sorted set of event types that trigger it, whitelisted cert
 * fingerprints, a Status and a list of AuditEvent entries. It extends UserPermissionModel and
 * overrides clone so that a copy gets its own audit log list. setDefaults fills in unset fields,
 * so code that runs after it can read description, active, historyEnabled, triggers and status
 * without null checks.
 */
package com.selmevik.automate.utils.models.api.webhook;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.internal.event.EventType.Type;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A webhook: events of the chosen types are posted, signed, to its callback address.
 */
public class Webhook extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Callback Address")
    private String callbackAddress;

    /**
     * Held as a plain string and written out by Java serialization with the rest, because the
     * field is not transient.
     */
    @Schema(description = "Signature Key")
    private String signatureKey;

    @Schema(description = "Active")
    private Boolean active;

    @Schema(description = "History Enabled")
    private Boolean historyEnabled;

    /**
     * A SortedSet keeps the types in the set's own order. The TreeSet that setDefaults supplies
     * needs elements that are comparable with one another.
     */
    @Schema(description = "Triggers")
    private SortedSet<Type> triggers;

    @Schema(description = "Whitelisted Cert Fingerprints")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Status")
    private Status status;

    /**
     * Starts as an empty list on every new instance, so a fresh webhook has a log to append to.
     * setAuditLog can still set it to null, a case clone handles.
     */
    @Schema(description = "Audit Log")
    private List<AuditEvent> auditLog = new ArrayList<>();

    @Override
    public Webhook clone() {
        Webhook cloned = (Webhook) super.clone();
        // A new ArrayList holds the same AuditEvent objects, so entries added to or removed from
        // the copy's log do not show in the original; a null log stays null. This method makes no
        // copy of the other collection fields, such as triggers and whitelistedCertFingerprints.
        cloned.auditLog = auditLog == null ? null : new ArrayList<>(auditLog);
        return cloned;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getSignatureKey() {
        return signatureKey;
    }

    public void setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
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

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<AuditEvent> getAuditLog() {
        return auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }

    /**
     * Only fields that are null are touched, so values already set, including active set to false,
     * are kept. For example, a webhook whose only null field among these is triggers gets an empty
     * TreeSet there and nothing else changes. One with all five null gets description "", active
     * true, historyEnabled false, an empty trigger set and a new Status.
     * whitelistedCertFingerprints and auditLog are not defaulted here.
     */
    public void setDefaults() {
        if (description == null) {
            description = "";
        }
        if (active == null) {
            active = true;
        }
        if (historyEnabled == null) {
            historyEnabled = false;
        }
        if (triggers == null) {
            triggers = new TreeSet<>();
        }
        if (status == null) {
            status = new Status();
        }
    }
}
