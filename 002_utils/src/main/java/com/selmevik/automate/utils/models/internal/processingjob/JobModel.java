/*
 * Holds one processing job's inputs, runtime state and display details as a serializable model
 * that also carries the permission data of UserPermissionModel. The three-argument copy
 * constructor builds a detached copy with fresh lists and new Parameter objects, and it can blank
 * out protected parameter values and the details of a confidential job. buildResubmission starts a
 * new job from only this job's submission inputs and links it back through originalJobId. The
 * session parameter, warning, soft error and info getters create and store an empty list when the
 * field is null, so callers can add to the result directly. clearSensitiveValues,
 * clearSessionParameters, keepSessionParameters and setDefaults change the object in place.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.ScheduleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;

public class JobModel extends UserPermissionModel implements Serializable {
    private String id;
    private String matterId;
    private String matterName;
    private String matterReference;
    private boolean matterLock;
    private String clientId;
    private String clientName;
    private String clientReference;
    private String engineId;
    private List<String> workerAgentIds;
    private boolean engineHasWarnings;
    private boolean missingRequiredProfiles;
    private String engineName;
    private String serverId;
    private String serverName;
    private String executionProfileId;
    private String executionProfileName;
    private String resourcePoolId;
    private String resourcePoolName;
    private String lastResourcePoolId;
    private Priority priority;
    private String submittedBy;
    private String modifiedBy;

    /**
     * Dates are nullable Long values, and null means the event has not happened or was not
     * recorded.
     */
    private Long startedDate;
    private Long finishedDate;
    private Long submittedDate;
    /**
     * Read through getResubmittedDate, which falls back to submittedDate, so the getter never
     * shows a null here while submittedDate is set.
     */
    private Long resubmittedDate;
    private Long lastStateChangedDate;
    private String name;
    private String workflowName;
    private String savedState;
    private String libraryWorkflowId;
    private String libraryId;
    private String notes;
    private ExecutionState executionState;

    private String error;
    private List<String> softErrors;
    private List<String> warnings;
    private List<String> infos;
    private List<Parameter> sessionParameters;
    private String sessionParametersKeyId;
    private boolean parameterLock;
    /**
     * setPercentageComplete keeps this within 0 to 100, but the copy constructor copies the source
     * value without clamping it.
     */
    private double percentageComplete;
    /**
     * Three states: null, false and true. The copy constructor and confidentialitySet treat null
     * as not confidential, and setDefaults turns null into false.
     */
    private Boolean confidential;
    private Boolean locked;
    private Boolean hasWarnings;
    private Boolean hasSoftErrors;
    private boolean bootstrap;
    private String scheduleId;
    private RemoteWorkersSpecModel remoteWorkersSpec;
    private boolean excludeUtilization;

    private Integer runningOperationId;
    private ExecutionMode executionMode;
    private OperationStatus runningOperationStatus;

    private List<ProcessingJobRequiredProfile> requiredProfiles;
    /**
     * buildResubmission fills this with the id of the job it was built from.
     */
    private String originalJobId;
    private ScheduleEvent scheduleEvent;

    public JobModel() {}

    /**
     * Copies only name, client, matter, library, workflow, execution profile, resource pool,
     * priority, notes, session parameters and schedule event. Id, execution state, dates, errors,
     * progress, engine, sessionParametersKeyId and confidential keep their defaults, so
     * confidential starts as null on the new job.
     */
    public JobModel buildResubmission() {
        JobModel resubmissionJob = new JobModel();
        resubmissionJob.setOriginalJobId(this.id);
        resubmissionJob.setName(this.name);
        resubmissionJob.setClientId(this.clientId);
        resubmissionJob.setMatterId(this.matterId);
        resubmissionJob.setLibraryId(this.libraryId);
        resubmissionJob.setLibraryWorkflowId(this.libraryWorkflowId);
        resubmissionJob.setExecutionProfileId(this.executionProfileId);
        resubmissionJob.setResourcePoolId(this.resourcePoolId);
        resubmissionJob.setPriority(this.priority);
        resubmissionJob.setNotes(this.notes);

        // With a null source list the resubmission's field also stays null. Its getter then
        // replaces it with an empty list on first use.
        if(this.sessionParameters != null) {
            // A separate list, so adding or removing parameters on the resubmission leaves this
            // job's list unchanged.
            resubmissionJob.setSessionParameters(new ArrayList<>());
            // We have to use new parameter objects
            for(Parameter parameter : this.sessionParameters) {
                Parameter duplicatedParameter = new Parameter(parameter);
                resubmissionJob.getSessionParameters().add(duplicatedParameter);
            }
        }

        // The ScheduleEvent reference is shared rather than copied, so both jobs point at the same
        // object.
        resubmissionJob.setScheduleEvent(this.scheduleEvent);

        return resubmissionJob;
    }

    public String getSavedState() {
        return savedState;
    }

    public void setSavedState(String savedState) {
        this.savedState = savedState;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getEngineName() { return engineName; }

    public void setEngineName(String engineName) { this.engineName = engineName; }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobModel.class);

    public String getLibraryWorkflowId() {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId) {
        this.libraryWorkflowId = libraryWorkflowId;
    }

    public List<ProcessingJobRequiredProfile> getRequiredProfiles() {
        return requiredProfiles;
    }

    public void setRequiredProfiles(List<ProcessingJobRequiredProfile> requiredProfiles) {
        this.requiredProfiles = requiredProfiles;
    }

    public String getOriginalJobId() {
        return originalJobId;
    }

    public void setOriginalJobId(String originalJobId) {
        this.originalJobId = originalJobId;
    }

    /**
     * Plain copy: no parameter masking and no hiding of confidential details.
     */
    public JobModel(JobModel o) {
        this(o, false, false);
    }

    /**
     * Falls back to the submission date when the job was never resubmitted. For example, with
     * resubmittedDate null and submittedDate 1000, it returns 1000.
     */
    public Long getResubmittedDate() {
        if (resubmittedDate != null)
            return resubmittedDate;
        else return submittedDate;
    }

    public void setResubmittedDate(Long resubmittedDate) {
        this.resubmittedDate = resubmittedDate;
    }

    /**
     * Scalars and enum values are copied directly. Lists are rebuilt as new ArrayLists, but
     * remoteWorkersSpec, scheduleEvent and the requiredProfiles entries are shared with the
     * source. Details are hidden only when the source's confidential is TRUE and
     * hideDetailsIfConfidential is set.
     */
    public JobModel(JobModel o, boolean maskProtectedParameters, boolean hideDetailsIfConfidential) {
        this.id = o.id;
        this.engineId = o.engineId;
        this.engineName = o.engineName;
        this.serverId = o.serverId;
        this.serverName = o.serverName;
        this.resourcePoolId = o.resourcePoolId;
        this.resourcePoolName = o.resourcePoolName;
        this.lastResourcePoolId = o.lastResourcePoolId;
        this.executionProfileId = o.executionProfileId;
        this.executionProfileName = o.executionProfileName;
        this.priority = o.priority;
        this.submittedBy = o.submittedBy;
        this.modifiedBy = o.modifiedBy;
        this.submittedDate = o.submittedDate;
        this.startedDate = o.startedDate;
        this.finishedDate = o.finishedDate;
        this.lastStateChangedDate = o.lastStateChangedDate;
        this.resubmittedDate = o.resubmittedDate;
        this.engineHasWarnings = o.engineHasWarnings;
        this.missingRequiredProfiles = o.missingRequiredProfiles;
        this.matterLock = o.matterLock;
        this.parameterLock = o.parameterLock;
        this.scheduleId = o.scheduleId;
        this.remoteWorkersSpec = o.remoteWorkersSpec;
        this.excludeUtilization = o.excludeUtilization;
        this.runningOperationStatus = o.runningOperationStatus;
        this.scheduleEvent = o.scheduleEvent;

        // Hide details if needed
        if(o.confidential != null && o.confidential && hideDetailsIfConfidential) {
            this.workflowName = "";
            this.notes = "";
            this.error = "";
            this.locked = true;
            this.name = "Confidential";
            this.savedState = null;
            this.runningOperationId = null;
        }
        else {
            this.runningOperationId = o.runningOperationId;
            this.workflowName = o.workflowName;
            this.notes = o.notes;
            this.error = o.error;
            // locked is not copied from the source. A visible copy always reports false, and a
            // hidden copy always reports true.
            this.locked = false;
            this.matterId = o.matterId;
            this.matterName = o.matterName;
            this.matterReference = o.matterReference;
            this.clientId = o.clientId;
            this.clientName = o.clientName;
            this.clientReference = o.clientReference;
            this.name = o.name;
            this.libraryWorkflowId = o.libraryWorkflowId;
            this.libraryId = o.libraryId;
            this.savedState = o.savedState;
        }
        this.executionState = o.executionState;
        // Worker ids are copied in both branches, even for hidden confidential jobs. A null source
        // list becomes an empty list.
        this.workerAgentIds = new ArrayList<>();
        if (o.workerAgentIds != null) {
            this.workerAgentIds.addAll(o.workerAgentIds);
        }
        this.warnings = new ArrayList<>();
        this.softErrors = new ArrayList<>();
        this.infos = new ArrayList<>();
        // This is the exact negation of the hide test above. For a hidden job, warnings,
        // softErrors and infos stay as empty lists, while sessionParameters and
        // sessionParametersKeyId stay null.
        if (o.confidential == null || !o.confidential || !hideDetailsIfConfidential) {
            if (o.warnings != null) {
                this.warnings.addAll(o.warnings);
            }
            if (o.softErrors != null) {
                this.softErrors.addAll(o.softErrors);
            }
            if (o.infos != null) {
                this.infos.addAll(o.infos);
            }
            this.sessionParametersKeyId = o.sessionParametersKeyId;
            this.sessionParameters = new ArrayList<>();
            if (o.sessionParameters != null) {
                for (Parameter oParameterModel : o.sessionParameters) {
                    Parameter newParameterModel = new Parameter(oParameterModel);
                    // A null value also passes this test and is set to null again, so the empty
                    // string is the only protected or masked value that survives masking. For
                    // example, a protected "abc" becomes null and a protected "" stays "".
                    // Parameters that are neither protected nor masked keep their value.
                    if (maskProtectedParameters && (newParameterModel.isProtected() || newParameterModel.isMasked())
                            && (newParameterModel.getValue() == null || newParameterModel.getValue().length() > 0)) {
                        // Protected or masked values are cleared; empty strings are left as they are
                        newParameterModel.setValue(null);
                    }
                    this.sessionParameters.add(newParameterModel);
                }
            }
        }
        // Required profiles are kept even for hidden confidential jobs. The list is new, but its
        // entries are the source's objects.
        this.requiredProfiles = new ArrayList<>();
        if(o.requiredProfiles != null) {
            this.requiredProfiles.addAll(o.requiredProfiles);
        }
        this.percentageComplete = o.percentageComplete;
        // confidential is copied unchanged, so a hidden copy still reports TRUE. Copying it again
        // with hideDetailsIfConfidential set hides it again.
        this.confidential = o.confidential;
        this.hasWarnings = o.hasWarnings;
        this.hasSoftErrors = o.hasSoftErrors;
    }


    @JsonProperty
    public String getNotes() {
        return notes;
    }

    @JsonProperty
    public void setNotes(String notes) {
        this.notes = notes;
    }

    @JsonProperty
    public String getId() {
        return id;
    }

    @JsonProperty
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public void setName(String name) {
        this.name = name;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    @JsonProperty
    public ExecutionState getExecutionState() {
        return executionState;
    }

    @JsonProperty
    public void setExecutionState(ExecutionState executionState) {
        this.executionState = executionState;
    }

    /**
     * Stores the new empty list in the field, so this getter never returns null and a call can
     * change the object.
     */
    public List<Parameter> getSessionParameters() {
        if (sessionParameters == null) {
            this.sessionParameters = new ArrayList<>();
        }
        return sessionParameters;
    }

    /**
     * Whitespace counts as no error. For example, "  " trims to length 0 and gives false, while "
     * x " gives true.
     */
    public boolean hasError() {
        return error != null && error.trim().length() > 0;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    /**
     * The given list is stored as is, and null is allowed. getWarnings replaces a null with an
     * empty list on its next call.
     */
    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }
    public void setSoftErrors(List<String> softErrors) {
        this.softErrors = softErrors;
    }

    public void setInfos(List<String> infos) {
        this.infos = infos;
    }

    /**
     * Like getSoftErrors and getInfos, this writes an empty list into the field when it is null.
     * The returned list is the live field, so additions show up on the model.
     */
    public List<String> getWarnings() {
        if (this.warnings == null) {
            this.warnings = new ArrayList<>();
        }
        return this.warnings;
    }
    public List<String> getSoftErrors() {
        if (this.softErrors == null) {
            this.softErrors = new ArrayList<>();
        }
        return this.softErrors;
    }

    public List<String> getInfos() {
        if (this.infos == null) {
            this.infos = new ArrayList<>();
        }
        return this.infos;
    }


    public double getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(double percentageComplete) {
        // Clamps to the range 0 to 100. For example, 150 is stored as 100, -5 as 0, and 42.5
        // unchanged.
        this.percentageComplete = Math.max(0.0, Math.min(100.0, percentageComplete));
    }

    /**
     * Stores the caller's list reference. Later changes through getSessionParameters act on that
     * same list.
     */
    public void setSessionParameters(List<Parameter> sessionParameters) {
        this.sessionParameters = sessionParameters;
    }

    public void setPriority(Priority priority) { this.priority = priority; }

    public Priority getPriority() { return priority; }

    public String getSubmittedBy() {
        return submittedBy;
    }

    public void setSubmittedBy(String submittedBy) {
        this.submittedBy = submittedBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getLastStateChangedDate() {
        return lastStateChangedDate;
    }

    public Long getSubmittedDate() {
        return submittedDate;
    }

    public void setLastStateChangedDate(Long lastStateChangedDate) {
        this.lastStateChangedDate = lastStateChangedDate;
    }

    public void setSubmittedDate(Long submittedDate) {
        this.submittedDate = submittedDate;
    }

    @Override
    public String toString() {
        // Uses the part of id before the first '-'. For example, "ab12-cd34" gives "(ab12)". A
        // null id or an id without '-' throws inside substring, which falls through to "(N/A)".
        try {
            return "job " + getName() + " (" + id.substring(0, id.indexOf('-')) + ")";
        } catch (Exception e) {
            return "job " + getName() + " (N/A)";
        }
    }

    public Boolean getConfidential() {
        return this.confidential;
    }

    /**
     * True only for Boolean.TRUE. Both null and false give false.
     */
    public boolean confidentialitySet() {
        return BooleanUtils.isTrue(this.confidential);
    }

    public void setConfidential(Boolean confidential) {
        this.confidential = confidential;
    }

    public Boolean getHasWarnings() {
        return this.hasWarnings;
    }

    public void setHasWarnings(Boolean hasWarnings) {
        this.hasWarnings = hasWarnings;
    }

    public Boolean getHasSoftErrors() {
        return this.hasSoftErrors;
    }

    public void setHasSoftErrors(Boolean hasSoftErrors) {
        this.hasSoftErrors = hasSoftErrors;
    }

    public Boolean getLocked() {
        return this.locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getMatterReference() {
        return matterReference;
    }

    public void setMatterReference(String matterReference) {
        this.matterReference = matterReference;
    }

    public String getClientReference() {
        return clientReference;
    }

    public void setClientReference(String clientReference) {
        this.clientReference = clientReference;
    }

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public String getExecutionProfileName() {
        return executionProfileName;
    }

    public void setExecutionProfileName(String executionProfileName) {
        this.executionProfileName = executionProfileName;
    }

    public boolean getBootstrap() { return bootstrap; }

    public void setBootstrap(boolean bootstrap) { this.bootstrap = bootstrap;}

    public boolean getEngineHasWarnings() {
        return engineHasWarnings;
    }

    public void setEngineHasWarnings(boolean engineHasWarnings) {
        this.engineHasWarnings = engineHasWarnings;
    }

    public boolean getMissingRequiredProfiles() {
        return missingRequiredProfiles;
    }

    public void setMissingRequiredProfiles(boolean missingRequiredProfiles) {
        this.missingRequiredProfiles = missingRequiredProfiles;
    }

    public boolean getMatterLock() {
        return matterLock;
    }

    public void setMatterLock(boolean matterLock) {
        this.matterLock = matterLock;
    }

    public boolean getParameterLock() {
        return parameterLock;
    }

    public void setParameterLock(boolean parameterLock) {
        this.parameterLock = parameterLock;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Returns true when at least one of savedState or sessionParametersKeyId was non-null and has
     * been cleared. The sessionParameters list itself is left as it is.
     */
    public boolean clearSensitiveValues() {
        boolean updated = false;
        if (this.savedState != null) {
            this.savedState = null;
            updated = true;
        }
        if (this.sessionParametersKeyId != null) {
            this.sessionParametersKeyId = null;
            updated = true;
        }
        return updated;
    }

    public String getSessionParametersKeyId() {
        return sessionParametersKeyId;
    }

    public void setSessionParametersKeyId(String sessionParametersKeyId) {
        this.sessionParametersKeyId = sessionParametersKeyId;
    }

    public RemoteWorkersSpecModel getRemoteWorkersSpec() {
        return remoteWorkersSpec;
    }

    public void setRemoteWorkersSpec(RemoteWorkersSpecModel remoteWorkersSpec) {
        this.remoteWorkersSpec = remoteWorkersSpec;
    }

    public List<String> getWorkerAgentIds() { return workerAgentIds; }

    public void setWorkerAgentIds(List<String> workerAgentIds) { this.workerAgentIds = workerAgentIds; }

    public Long getStartedDate() {
        return startedDate;
    }

    public void setStartedDate(Long startedDate) {
        this.startedDate = startedDate;
    }

    public Long getFinishedDate() {
        return finishedDate;
    }

    public void setFinishedDate(Long finishedDate) {
        this.finishedDate = finishedDate;
    }

    public boolean getExcludeUtilization() {
        return excludeUtilization;
    }

    public void setExcludeUtilization(boolean excludeUtilization) {
        this.excludeUtilization = excludeUtilization;
    }

    /**
     * Afterwards getSessionParameters returns a new empty list, not null.
     */
    public void clearSessionParameters() {
        this.sessionParameters = null;
        this.sessionParametersKeyId = null;
    }

    /**
     * Needs sessionParameters to be non-null, because the field is read directly without the lazy
     * getter. It keeps the original Parameter objects in their original order, matched by exact
     * name. For example, parameters a, b, c with the names {a, c} leave [a, c].
     */
    public void keepSessionParameters(Set<String> parameterNames) {
        List<Parameter> keptSessionParameters = new ArrayList<>();
        for (Parameter parameterModel : sessionParameters) {
            if (parameterNames.contains(parameterModel.getName())) {
                keptSessionParameters.add(parameterModel);
            }
        }
        this.sessionParameters = keptSessionParameters;
    }

    public Integer getRunningOperationId() {
        return runningOperationId;
    }

    public void setRunningOperationId(Integer runningOperationId) {
        this.runningOperationId = runningOperationId;
    }

    /**
     * Fills missing values in place. A null name becomes "Job " plus the id, so a null id gives
     * "Job null". Descriptions and friendly names are set on the Parameter objects themselves, so
     * any other holder of those objects sees the change.
     */
    public void setDefaults() {
        if(this.getName() == null) {
            this.setName("Job " + this.getId());
        }
        if(this.getNotes() == null) {
            this.setNotes("");
        }
        if(this.getConfidential() == null) {
            this.setConfidential(false);
        }

        if(this.getSessionParameters() == null) {
            this.setSessionParameters(new ArrayList<>());
        }
        for(Parameter parameter : this.getSessionParameters()) {
            if(parameter.getDescription() == null) {
                parameter.setDescription("");
            }
            if(parameter.getFriendlyName() == null) {
                parameter.setFriendlyName("");
            }
        }
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public OperationStatus getRunningOperationStatus() {
        return runningOperationStatus;
    }

    public void setRunningOperationStatus(OperationStatus runningOperationStatus) {
        this.runningOperationStatus = runningOperationStatus;
    }

    public ScheduleEvent getScheduleEvent() {
        return scheduleEvent;
    }

    public void setScheduleEvent(ScheduleEvent scheduleEvent) {
        this.scheduleEvent = scheduleEvent;
    }

    public String getLastResourcePoolId() {
        return lastResourcePoolId;
    }

    public void setLastResourcePoolId(String lastResourcePoolId) {
        this.lastResourcePoolId = lastResourcePoolId;
    }
}
