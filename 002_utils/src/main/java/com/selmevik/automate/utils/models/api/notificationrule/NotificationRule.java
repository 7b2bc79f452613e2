/*
 * Base model for a notification rule: id, name, description, the job events that trigger it, its
 * delivery type and a status, plus what it inherits from UserPermissionModel. The email and
 * webhook rule classes extend it with delivery settings. setDefaults fills unset fields, clone
 * gives a copy with its own trigger set, and getStatus creates a Status on first read.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

public class NotificationRule extends UserPermissionModel implements Serializable, Cloneable {

    @Schema(description = "Notification Rule ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Notification Rule Name",
            example = "Notify submitters")
    private String name;

    @Schema(description = "Notification Rule Description",
            example = "Send a notification to submitters when the job finishes")
    private String description;

    /**
     * Triggers are kept in a SortedSet of JobEvent, so they iterate in sorted order and equal
     * events collapse into one.
     */
    @Schema(description = "Notification Rule Triggers",
            example = "11111111-1111-1111-1111-111111111111")
    private SortedSet<JobEvent> triggers;

    @Schema(description = "Notification Rule Type",
            example = "11111111-1111-1111-1111-111111111111")
    private RuleType ruleType;

    @Schema(description = "Notification Rule Status",
            example = "11111111-1111-1111-1111-111111111111")
    private Status status;

    public NotificationRule() {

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

    public SortedSet<JobEvent> getTriggers() {
        return triggers;
    }

    public void setTriggers(SortedSet<JobEvent> triggers) {
        this.triggers = triggers;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public NotificationRule clone() {
        // After super.clone, triggers is replaced with a new TreeSet, so adding or removing
        // triggers on the clone leaves the original's set untouched; the JobEvent objects
        // themselves are shared. A null triggers set becomes an empty set on the clone. The new
        // TreeSet sorts by natural order, not by any comparator the original set had.
        NotificationRule clonedObject = (NotificationRule) super.clone();
        clonedObject.triggers = new TreeSet<>();
        if (triggers != null) {
            clonedObject.triggers.addAll(triggers);
        }
        return clonedObject;
    }

    public Status getStatus() {
        // Creates a Status on first read, so this getter never returns null but does change the
        // object; a later setStatus(null) is undone by the next call here.
        if (status == null) {
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setDefaults() {
        // The default name embeds the id, so set the id first: id abc gives Notification abc,
        // while an unset id gives Notification null.
        if (getName() == null) {
            setName("Notification " + getId());
        }
        if (getDescription() == null) {
            setDescription("");
        }
        if (getTriggers() == null) {
            setTriggers(new TreeSet<>());
        }
        if (getRuleType() == null) {
            setRuleType(RuleType.WEBHOOK);
        }
    }
}
