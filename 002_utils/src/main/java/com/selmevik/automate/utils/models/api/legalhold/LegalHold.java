/*
 * Holds one legal hold as it is exchanged through the API: its identifiers, notice and collection
 * configurations, dates, and two separate states. One state is the hold's own lifecycle state; the
 * other is the state and percent progress of its background task. An instance starts either empty,
 * with a fresh Status and task state DONE, or copied from a LegalHoldSubmission, which leaves id,
 * dates and state unset. Permission checks read the user permission set inherited from
 * UserPermissionModel, while the task helpers change taskState, state and Status together. Methods
 * marked JsonIgnore stay out of Jackson's JSON mapping.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LegalHold extends UserPermissionModel {
    /**
     * Groups of hold states: manageStates holds DRAFT, ACTIVE and RELEASED, replyStates drops
     * DRAFT, and editableStates drops RELEASED, so ARCHIVED and ERROR belong to none of the three.
     */
    public static final Set<LegalHoldState> manageStates = new HashSet<>(Arrays.asList(LegalHoldState.DRAFT, LegalHoldState.ACTIVE, LegalHoldState.RELEASED));
    public static final Set<LegalHoldState> replyStates = new HashSet<>(Arrays.asList(LegalHoldState.ACTIVE, LegalHoldState.RELEASED));
    public static final Set<LegalHoldState> editableStates = new HashSet<>(Arrays.asList(LegalHoldState.DRAFT, LegalHoldState.ACTIVE));

    @Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Legal Hold Name", example = "Globex Legal Hold")
    private String name;
    @Schema(description = "Legal Hold Description", example = "Sample description")
    private String description;
    @Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;
    @Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;
    @Schema(description = "Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
    private String dataRepositoryId;
    @Schema(description = "SMTP Server ID", example = "11111111-1111-1111-1111-111111111111")
    private String smtpServerId;
    @Schema(description = "Survey Notices Trigger", example = "ON_HOLD")
    private SurveyNoticesTrigger surveyNoticesTrigger;
    @Schema(description = "Automate URL", example = "https://automate.example")
    private String schedulerUrl;
    @Schema(description = "Enable login links", example = "true")
    private Boolean enableLoginLinks;
    @Schema(description = "Legal Hold Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;
    @Schema(description = "Legal Hold Last Changed (Epoch)", example = "1641034800000")
    private Long lastChangedDate;
    @Schema(description = "Legal Hold Start Date (Epoch)", example = "1641034800000")
    private Long startDate;
    @Schema(description = "Legal Hold End Date (Epoch)", example = "1641034800000")
    private Long endDate;
    @Schema(description = "Legal Hold Submitted By", example = "jsmith@example.com")
    private String createdBy;
    @Schema(description = "Legal Hold Last Changed By", example = "jsmith@example.com")
    private String lastChangedBy;
    @Schema(description = "Legal Hold Status")
    private Status status;
    @Schema(description = "Legal Hold State")
    private LegalHoldState state;
    @Schema(description = "Legal Hold Task State")
    private LegalHoldTaskState taskState;
    /**
     * Primitive, so it reads 0 until set; updateTaskState puts it back to 0 whenever the task
     * state changes through that method.
     */
    @Schema(description = "Legal Hold State Percent Progress")
    private int taskPercentProgress;
    @Schema(description = "Legal Hold Administrator IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> administratorIds;
    @Schema(description = "Silent Legal Hold")
    private Boolean silent;
    @Schema(description = "Hold Notice Configuration")
    private NoticeConfiguration holdNoticeConfiguration;
    @Schema(description = "Relase Notice Configuration")
    private NoticeConfiguration releaseNoticeConfiguration;
    @Schema(description = "Survey Notice Configurations")
    private Map<String, NoticeConfiguration> surveyNoticeConfigurations;
    @Schema(description = "Parameters")
    private Map<String, Parameter> parameters;
    @Schema(description = "Collection Configurations")
    private Map<String, CollectionConfiguration> collectionConfigurations;

    /**
     * Has no Schema annotation and starts false; Jackson still maps it as commandInProgress
     * through its get and set pair.
     */
    private boolean commandInProgress;

    /**
     * Starts with an empty Status and task state DONE, while state stays null until set.
     */
    public LegalHold() {
        status = new Status();
        taskState = LegalHoldTaskState.DONE;
    }

    /**
     * Copies each configuration field from the submission and leaves id, dates, creator, state and
     * progress for the caller; unlike the no-arg constructor, status and taskState stay null here,
     * though getStatus creates a Status on first use.
     */
    public LegalHold(LegalHoldSubmission legalHoldSubmission) {
        name = legalHoldSubmission.getName();
        description = legalHoldSubmission.getDescription();
        clientId = legalHoldSubmission.getClientId();
        matterId = legalHoldSubmission.getMatterId();
        dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
        smtpServerId = legalHoldSubmission.getSmtpServerId();
        surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
        schedulerUrl = legalHoldSubmission.getSchedulerUrl();
        enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
        administratorIds = legalHoldSubmission.getAdministratorIds();
        silent = legalHoldSubmission.getSilent();
        holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
        releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
        surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
        parameters = legalHoldSubmission.getParameters();
        collectionConfigurations = legalHoldSubmission.getCollectionConfigurations();
    }

    /**
     * Narrows the superclass clone to LegalHold so callers need no cast; how deep the copy goes is
     * decided by UserPermissionModel.clone.
     */
    @Override
    public LegalHold clone() {
        return (LegalHold) super.clone();
    }

    /**
     * True when the inherited permission set holds VIEW, MANAGE or RESPOND; a null set means no
     * access rather than an exception, and a user with only RESPOND passes here but fails
     * canViewSensitive.
     */
    @JsonIgnore
    public boolean canView() {
        if (getUserPermissions() != null) {
            return getUserPermissions().contains(Permission.VIEW) || getUserPermissions().contains(Permission.MANAGE) || getUserPermissions().contains(Permission.RESPOND);
        } else {
            return false;
        }
    }

    /**
     * Same check without RESPOND, so only VIEW or MANAGE reach sensitive details; a null
     * permission set returns false.
     */
    @JsonIgnore
    public boolean canViewSensitive() {
        if (getUserPermissions() != null) {
            return getUserPermissions().contains(Permission.VIEW) || getUserPermissions().contains(Permission.MANAGE);
        } else {
            return false;
        }
    }

    /**
     * Marks both the task and the hold itself as ERROR and passes the message to the status;
     * JsonIgnore keeps Jackson from reading a taskError property from JSON.
     */
    @JsonIgnore
    public void setTaskError(String error) {
        setTaskState(LegalHoldTaskState.ERROR);
        setState(LegalHoldState.ERROR);
        getStatus().setError(error);
    }

    /**
     * Moves only taskState back to DONE and leaves state as it is, so a hold put in ERROR by
     * setTaskError stays in ERROR here. The status is reset only when its code is ERROR, so any
     * other status survives the call.
     */
    @JsonIgnore
    public void setTaskDone() {
        setTaskState(LegalHoldTaskState.DONE);
        if (getStatus().getCode() == State.ERROR)
            getStatus().reset();
    }

    /**
     * Builds a relative path from this hold's id, for example id abc gives
     * legalHold/matter?id=abc; a null id puts the text null into the path.
     */
    @JsonIgnore
    public String getMatterUrl() {
        return "legalHold/matter?id=" + getId();
    }

    /**
     * Uses only the given notice id and none of this hold's fields, so noticeId n1 gives
     * legalHold/overview?id=n1.
     */
    @JsonIgnore
    public String getNoticeUrl(String noticeId) {
        return "legalHold/overview?id=" + noticeId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public String getSmtpServerId() {
        return smtpServerId;
    }

    public void setSmtpServerId(String smtpServerId) {
        this.smtpServerId = smtpServerId;
    }

    public SurveyNoticesTrigger getSurveyNoticesTrigger() {
        return surveyNoticesTrigger;
    }

    public void setSurveyNoticesTrigger(SurveyNoticesTrigger surveyNoticesTrigger) {
        this.surveyNoticesTrigger = surveyNoticesTrigger;
    }

    public String getSchedulerUrl() {
        return schedulerUrl;
    }

    public void setSchedulerUrl(String schedulerUrl) {
        this.schedulerUrl = schedulerUrl;
    }

    public Boolean getEnableLoginLinks() {
        return enableLoginLinks;
    }

    public void setEnableLoginLinks(Boolean enableLoginLinks) {
        this.enableLoginLinks = enableLoginLinks;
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

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getLastChangedDate() {
        return lastChangedDate;
    }

    public void setLastChangedDate(Long lastChangedDate) {
        this.lastChangedDate = lastChangedDate;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * Never returns null: a missing Status, as after the submission constructor or
     * setStatus(null), is replaced by a new one that is kept on the object.
     */
    public Status getStatus() {
        if (status == null) {
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public LegalHoldState getState() {
        return state;
    }

    public void setState(LegalHoldState state) {
        this.state = state;
    }

    public LegalHoldTaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(LegalHoldTaskState taskState) {
        this.taskState = taskState;
    }

    /**
     * Unlike setTaskState, also resets progress to 0 so the new task phase starts from zero.
     */
    @JsonIgnore
    public void updateTaskState(LegalHoldTaskState taskState) {
        setTaskState(taskState);
        setTaskPercentProgress(0);
    }

    public int getTaskPercentProgress() {
        return taskPercentProgress;
    }

    public void setTaskPercentProgress(int taskPercentProgress) {
        this.taskPercentProgress = taskPercentProgress;
    }

    public Set<String> getAdministratorIds() {
        return administratorIds;
    }

    public void setAdministratorIds(Set<String> administratorIds) {
        this.administratorIds = administratorIds;
    }

    public Boolean getSilent() {
        return silent;
    }

    public void setSilent(Boolean silent) {
        this.silent = silent;
    }

    public NoticeConfiguration getHoldNoticeConfiguration() {
        return this.holdNoticeConfiguration;
    }

    public void setHoldNoticeConfiguration(NoticeConfiguration holdNoticeConfiguration) {
        this.holdNoticeConfiguration = holdNoticeConfiguration;
    }

    public NoticeConfiguration getReleaseNoticeConfiguration() {
        return this.releaseNoticeConfiguration;
    }

    public void setReleaseNoticeConfiguration(NoticeConfiguration releaseNoticeConfiguration) {
        this.releaseNoticeConfiguration = releaseNoticeConfiguration;
    }

    public Map<String, NoticeConfiguration> getSurveyNoticeConfigurations() {
        return this.surveyNoticeConfigurations;
    }

    public void setSurveyNoticeConfigurations(Map<String, NoticeConfiguration> surveyNoticeConfigurations) {
        this.surveyNoticeConfigurations = surveyNoticeConfigurations;
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    public Map<String, CollectionConfiguration> getCollectionConfigurations() {
        return collectionConfigurations;
    }

    public void setCollectionConfigurations(Map<String, CollectionConfiguration> collectionConfigurations) {
        this.collectionConfigurations = collectionConfigurations;
    }

    /**
     * Fills only missing values and leaves a set name or description alone. The name is built from
     * the id, so this belongs after setId: id 42 gives Legal Hold 42, while a null id gives Legal
     * Hold null. A null description becomes the empty string.
     */
    public void setDefaults() {
        if (getName() == null) {
            setName("Legal Hold " + getId());
        }

        if (getDescription() == null) {
            setDescription("");
        }
    }

    public boolean getCommandInProgress() {
        return commandInProgress;
    }

    public void setCommandInProgress(boolean commandInProgress) {
        this.commandInProgress = commandInProgress;
    }
}
