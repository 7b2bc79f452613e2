/*
 * Holds one schedule as the API exposes it: identity, creator and modification details, an event
 * trigger and a recurrent trigger, conditions, and job parameters. For each of matter, execution
 * profile, resource pool, priority and workflow it keeps a nullable same-as-trigger flag beside an
 * explicit value. The class inherits from UserPermissionModel, and Swagger @Schema annotations on
 * each field feed the API description. clone gives the copy its own list of cloned Parameter
 * objects, and setDefaults fills a null name, description, conditions and enabled and blanks null
 * parameter texts. toString prints the name with the part of the id before its first hyphen.
 */
package com.selmevik.automate.utils.models.api.schedule;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.schedule.RecurrentTrigger;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.Priority;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable and Cloneable; clone below starts from super.clone(), so what the inherited part
 * copies decides how the fields other than the parameter list reach the copy.
 */
public class Schedule extends UserPermissionModel implements Serializable, Cloneable
{
    /**
     * Free-form string; toString shows only the text before its first hyphen, and setDefaults
     * builds the default name from it.
     */
    @Schema(description = "Schedule ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Schedule Name", example = "Archive Cases Weekly")
    private String name;

    @Schema(description = "Schedule Description", example = "Run a weekly job to archive cases")
    private String description;

    /**
     * Boxed so that an unset value stays null; setDefaults is the only place here that turns null
     * into false.
     */
    @Schema(description = "Is Schedule Enabled?", example = "true")
    private Boolean enabled;

    @Schema(description = "Schedule Referece", example = "Internal Ref 1")
    private String reference;

    @Schema(description = "Schedule Created By", example = "jsmith@example.com")
    private String createdBy;

    /**
     * Creation and last-modified times are boxed Longs in epoch form per the schema and stay null
     * until set; no method here fills or checks them.
     */
    @Schema(description = "Schedule Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;
    
    @Schema(description = "Schedule Last Modified By", example = "jsmith@example.com")
    private String lastModifiedBy;

    @Schema(description = "Schedule Last Modified Date (Epoch)", example = "1641034800000")
    private Long lastModifiedDate;


    /**
     * The event trigger and the recurrent trigger are independent fields, so either, both or
     * neither may be set; nothing here enforces a choice between them.
     */
    @Schema(description = "Schedule Event Trigger")
    private EventTrigger eventTrigger;

    @Schema(description = "Schedule Recurrent Trigger")
    private RecurrentTrigger scheduleTrigger;

    @Schema(description = "Schedule Conditions")
    private Conditions conditions;

    /**
     * Each same-as-trigger flag sits just above the explicit value it describes; all five are
     * boxed, and setDefaults leaves them null when unset.
     */
    @Schema(description = "Is Scheduled Job Same As Triggering Job?", example = "true")
    private Boolean sameMatterAsTriggerMatter;

    @Schema(description = "Scheduled Job Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;

    @Schema(description = "Scheduled Job Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;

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

    @Schema(description = "Scheduled Priority", example = "11111111-1111-1111-1111-111111111111")
    private Priority priority;

    @Schema(description = "Is Workflow Same As Triggering Job?", example = "true")
    private Boolean sameWorkflowTemplateAsTriggerMatter;

    @Schema(description = "Scheduled Workflow ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryWorkflowId;
    
    @Schema(description = "Scheduled Workflow Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;

    /**
     * Can be null after deserialization or setSessionParameters(null); getSessionParameters and
     * clone both turn a null list into an empty one.
     */
    @Schema(description = "Scheduled Job Parameters")
    private List<Parameter> sessionParameters;

    /**
     * Make a deep clone of Schedule
     *
     * @return a deep clone of the Schedule object
     */
    @Override
    public Schedule clone()
    {
        // Only the parameter list is rebuilt below; conditions, triggers, priority and the other
        // fields are whatever super.clone() placed in the copy.
        Schedule clonedObject = (Schedule) super.clone();

        // The copy always gets a fresh list, even when this schedule has none, so adding to or
        // removing from it never changes the original list.
        clonedObject.sessionParameters = new ArrayList<>();

        if(this.sessionParameters != null)
        {
            // Each Parameter is cloned on its own, so editing a parameter in the copy leaves the
            // original's untouched; elements must be non-null because clone() is called on each.
            for(Parameter parameterModel : this.sessionParameters)
                clonedObject.sessionParameters.add(parameterModel.clone());
        }

        return clonedObject;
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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public void setConditions(Conditions conditions) {
        this.conditions = conditions;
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

    public void setScheduleTrigger(RecurrentTrigger recurrentTrigger) {
        this.scheduleTrigger = recurrentTrigger;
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

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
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

    public String getLibraryId()
    {
        return libraryId;
    }

    public void setLibraryId(String libraryId)
    {
        this.libraryId = libraryId;
    }

    public List<Parameter> getSessionParameters() {
        // Creates and stores an empty list on first access, so this never returns null and items a
        // caller adds to the returned list stay in the schedule.
        if(sessionParameters == null) this.sessionParameters = new ArrayList<>();
        return sessionParameters;
    }

    public void setSessionParameters(List<Parameter> sessionParameters) {
        // Keeps the caller's list reference as is; a null passed here becomes an empty list on the
        // next getSessionParameters call.
        this.sessionParameters = sessionParameters;
    }

    public String getLastModifiedBy()
    {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy)
    {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Long getLastModifiedDate()
    {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate)
    {
        this.lastModifiedDate = lastModifiedDate;
    }

    @Override
    public String toString()
    {
        try
        {
            // Example: id 11111111-1111-1111-1111-111111111111 and name Archive Cases Weekly give
            // schedule Archive Cases Weekly (11111111); a null name prints as null.
            return "schedule " + this.getName() + " (" + id.substring(0, id.indexOf('-')) + ")";
        }
        catch(Exception e)
        {
            // Reached when id is null, which throws NullPointerException, or has no hyphen, where
            // indexOf returns -1 and substring throws; the output then shows N/A in place of the
            // id prefix.
            return "schedule " + this.getName() + " (N/A)";
        }
    }

    public void setDefaults()
    {
        // The id is concatenated as it stands, so a schedule with a null id gets the name Schedule
        // null.
        if(this.getName() == null)
            this.setName("Schedule " + this.getId());

        if(this.getDescription() == null)
            this.setDescription("");

        if(this.getConditions() == null)
            this.setConditions(new Conditions());

        // Among the Boolean fields only enabled gets a default; the same-as-trigger flags stay
        // null.
        if(this.getEnabled() == null)
            this.setEnabled(false);

        if(this.getSessionParameters() == null)
            this.setSessionParameters(new ArrayList<>());

        // getSessionParameters has already replaced a null list with an empty one, so a schedule
        // without parameters passes through with zero iterations; each element must be non-null.
        for(Parameter parameter : this.getSessionParameters())
        {
            // Only description and friendly name are filled, with blank strings, so every
            // parameter leaves here with both non-null.
            if(parameter.getDescription() == null)
                parameter.setDescription("");

            if(parameter.getFriendlyName() == null)
                parameter.setFriendlyName("");
        }
    }


}
