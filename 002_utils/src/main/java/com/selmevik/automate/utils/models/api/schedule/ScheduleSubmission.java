/*
 * Plain data holder for schedule fields sent through the API: name, description, enabled flag,
 * reference, an event trigger and a recurrent trigger, conditions, the five same-as-trigger flags
 * with their matter, execution profile, resource pool, priority and workflow values, and job
 * parameters as ParameterSubmission objects. It has no id, client, library, creator or
 * modification fields, and each accessor just reads or writes its field with no defaults, copying
 * or lazy creation. Swagger @Schema annotations describe each field for the API documentation.
 */
package com.selmevik.automate.utils.models.api.schedule;

import com.selmevik.automate.utils.api.schedule.RecurrentTrigger;
import com.selmevik.automate.utils.models.api.processingjob.ParameterSubmission;
import com.selmevik.automate.utils.models.api.processingjob.Priority;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

/**
 * Unlike Schedule it extends no base model and defines no clone or setDefaults, so fields stay
 * exactly as set.
 */
public class ScheduleSubmission implements Serializable, Cloneable
{
    /**
     * May be null; the fallback name built from the id exists only in Schedule.setDefaults.
     */
    @Schema(description = "Schedule Name", example = "Archive Cases Weekly")
    private String name;

    @Schema(description = "Schedule Description", example = "Run a weekly job to archive cases")
    private String description;

    /**
     * Boxed, so an omitted value stays null here; no default is applied in this class.
     */
    @Schema(description = "Is Schedule Enabled?", example = "true")
    private Boolean enabled;

    /**
     * Free text that no method here checks or reads.
     */
    @Schema(description = "Schedule Referece", example = "Internal Ref 1")
    private String reference;

    /**
     * The event and recurrent triggers are separate fields; either, both or neither may be set.
     */
    @Schema(description = "Schedule Event Trigger")
    private EventTrigger eventTrigger;

    @Schema(description = "Schedule Recurrent Trigger")
    private RecurrentTrigger scheduleTrigger;

    @Schema(description = "Schedule Conditions")
    private Conditions conditions;

    /**
     * Each same-as-trigger flag precedes the explicit value it pairs with; flag and value may both
     * be filled at once, as nothing here relates them.
     */
    @Schema(description = "Is Scheduled Job Same As Triggering Job?", example = "true")
    private Boolean sameMatterAsTriggerMatter;

    /**
     * Only a matter ID is carried; there is no client ID field as Schedule has.
     */
    @Schema(description = "Scheduled Job Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;

    @Schema(description = "Is Execution Profile Same As Triggering Job?", example = "true")
    private Boolean sameExecutionProfileAsTriggerMatter;

    @Schema(description = "Scheduled Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String executionProfileId;

    @Schema(description = "Is Resource Pool Same As Triggering Job?", example = "true")
    private Boolean sameResourcePoolIdAsTriggerMatter;

    @Schema(description = "Scheduled Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;

    @Schema(description = "Is Priority Same As Triggering Job?", example = "true")
    private Boolean samePriorityAsTriggerMatter;

    /**
     * Uses the same Priority type as Schedule, whereas the parameter list below holds
     * ParameterSubmission rather than Parameter.
     */
    @Schema(description = "Scheduled Priority", example = "11111111-1111-1111-1111-111111111111")
    private Priority priority;

    @Schema(description = "Is Workflow Same As Triggering Job?", example = "true")
    private Boolean sameWorkflowTemplateAsTriggerMatter;

    /**
     * Only the workflow ID is carried; Schedule also has a separate library ID with no counterpart
     * here.
     */
    @Schema(description = "Scheduled Workflow ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryWorkflowId;

    @Schema(description = "Scheduled Job Parameters")
    private List<ParameterSubmission> sessionParameters;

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public EventTrigger getEventTrigger() {
        return eventTrigger;
    }

    public void setEventTrigger(EventTrigger eventTrigger) {
        this.eventTrigger = eventTrigger;
    }

    public RecurrentTrigger getScheduleTrigger() {
        return scheduleTrigger;
    }

    public void setScheduleTrigger(RecurrentTrigger scheduleTrigger) {
        this.scheduleTrigger = scheduleTrigger;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public void setConditions(Conditions conditions) {
        this.conditions = conditions;
    }

    public Boolean getSameMatterAsTriggerMatter() {
        return sameMatterAsTriggerMatter;
    }

    public void setSameMatterAsTriggerMatter(Boolean sameMatterAsTriggerMatter) {
        this.sameMatterAsTriggerMatter = sameMatterAsTriggerMatter;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public Boolean getSameExecutionProfileAsTriggerMatter() {
        return sameExecutionProfileAsTriggerMatter;
    }

    public void setSameExecutionProfileAsTriggerMatter(Boolean sameExecutionProfileAsTriggerMatter) {
        this.sameExecutionProfileAsTriggerMatter = sameExecutionProfileAsTriggerMatter;
    }

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public Boolean getSameResourcePoolIdAsTriggerMatter() {
        return sameResourcePoolIdAsTriggerMatter;
    }

    public void setSameResourcePoolIdAsTriggerMatter(Boolean sameResourcePoolIdAsTriggerMatter) {
        this.sameResourcePoolIdAsTriggerMatter = sameResourcePoolIdAsTriggerMatter;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public Boolean getSamePriorityAsTriggerMatter() {
        return samePriorityAsTriggerMatter;
    }

    public void setSamePriorityAsTriggerMatter(Boolean samePriorityAsTriggerMatter) {
        this.samePriorityAsTriggerMatter = samePriorityAsTriggerMatter;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Boolean getSameWorkflowTemplateAsTriggerMatter() {
        return sameWorkflowTemplateAsTriggerMatter;
    }

    public void setSameWorkflowTemplateAsTriggerMatter(Boolean sameWorkflowTemplateAsTriggerMatter) {
        this.sameWorkflowTemplateAsTriggerMatter = sameWorkflowTemplateAsTriggerMatter;
    }

    public String getLibraryWorkflowId() {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId) {
        this.libraryWorkflowId = libraryWorkflowId;
    }

    /**
     * Returns the field as stored, so it is null when no list was set, unlike
     * Schedule.getSessionParameters, which creates an empty list.
     */
    public List<ParameterSubmission> getSessionParameters() {
        return sessionParameters;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through this object.
     */
    public void setSessionParameters(List<ParameterSubmission> sessionParameters) {
        this.sessionParameters = sessionParameters;
    }

}
