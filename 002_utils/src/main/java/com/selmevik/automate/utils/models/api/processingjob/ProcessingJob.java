/*
 * Carries a processing job as returned by the public API. It holds identifiers and names for the
 * job, matter, client, engine, server, profile, pool, workflow and schedule, along with epoch
 * timings, messages, parameters and status flags. The main constructor fills it from a JobModel.
 * It copies the message lists into new lists and copies each session parameter, blanking sensitive
 * values on request. After every field is set, a job in a backlog state has its warning flag
 * raised when its pool or profile is unresolved or its engine or profiles are flagged. Setters
 * store values as given and derive nothing.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.workflow.ExecutionState;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Processing job public API model
 */

public class ProcessingJob extends UserPermissionModel implements Serializable {

    @Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;

    @Schema(description = "Matter Name", example = "Project Lemon")
    private String matterName;

    @Schema(description = "Matter Reference", example = "Internal Reference Lemon")
    private String matterReference;

    @Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;

    @Schema(description = "Client Name", example = "Citrus Foods")
    private String clientName;

    @Schema(description = "Client Reference", example = "Internal Reference Citrus")
    private String clientReference;

    @Schema(description = "Engine ID", example = "11111111-1111-1111-1111-111111111111")
    private String engineId;

    /**
     * Together with missingRequiredProfiles, this flag is one of the inputs that can raise
     * hasWarnings for a backlog job.
     */
    @Schema(description = "Does Engine Have Warnings?", example = "false")
    private boolean engineHasWarnings;

    @Schema(description = "Is Job Missing Required Profiles?", example = "false")
    private boolean missingRequiredProfiles;

    @Schema(description = "Engine Name", example = "Engine 1")
    private String engineName;

    @Schema(description = "Server ID", example = "11111111-1111-1111-1111-111111111111")
    private String serverId;

    @Schema(description = "Server Name", example = "Server 1")
    private String serverName;

    /**
     * A null execution profile ID or name, like a null resource pool ID or name, raises
     * hasWarnings when the job is in a backlog state.
     */
    @Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String executionProfileId;

    @Schema(description = "Execution Profile Name", example = "Profile 1")
    private String executionProfileName;

    @Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;

    @Schema(description = "Resource Pool Name", example = "Pool 1")
    private String resourcePoolName;

    /**
     * Kept apart from resourcePoolId and not looked at by the backlog warning check.
     */
    @Schema(description = "Last resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
    private String lastResourcePoolId;

    /**
     * Priority.getInt gives the level, from 0 to 4, for this value.
     */
    @Schema(description = "Job Priority", example = "MEDIUM")
    private Priority priority;

    @Schema(description = "Job Submitted By", example = "jsmith@example.com")
    private String submittedBy;

    @Schema(description = "Job Last Modified By", example = "jsmith@example.com")
    private String modifiedBy;

    /**
     * The date fields are boxed Longs holding epoch values, so an unset date is null rather than
     * 0.
     */
    @Schema(description = "Job Start Date (Epoch)", example = "1641034800000")
    private Long startedDate;

    @Schema(description = "Job Ended Date (Epoch)", example = "1641034800000")
    private Long finishedDate;

    @Schema(description = "Job Submitted Date (Epoch)", example = "1641034800000")
    private Long submittedDate;

    @Schema(description = "Job Resubmitted Date (Epoch)", example = "1641034800000")
    private Long resubmittedDate;

    @Schema(description = "Job Last Changed Date (Epoch)", example = "1641034800000")
    private Long lastStateChangedDate;

    @Schema(description = "Job Name", example = "Processing Job 1")
    private String name;

    @Schema(description = "Workflow ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryWorkflowId;

    @Schema(description = "Workflow Name", example = "Standard Processing Workflow")
    private String libraryWorkflowName;

    @Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;

    @Schema(description = "Library Name", example = "Default Library")
    private String libraryName;

    @Schema(description = "Job Notes", example = "This is a Job submitted using the API")
    private String notes;

    /**
     * Decides whether the constructor's backlog warning check applies; only NOT_STARTED, PENDING
     * and PAUSED trigger it.
     */
    @Schema(description = "Execution State", example = "RUNNING")
    private ExecutionState executionState;

    @Schema(description = "Job Error Message", example = "Sample error message")
    private String error;

    /**
     * The JobModel constructor always sets this list and the warnings and infos lists to non-null
     * lists, empty when the source has none; the no-argument constructor and the setters can leave
     * them null.
     */
    @Schema(description = "Job Soft Error Messages")
    private List<String> softErrors;

    @Schema(description = "Job Warning Messages")
    private List<String> warnings;

    @Schema(description = "Job Informational Messages")
    private List<String> infos;

    /**
     * Built from copies of the model's parameters, so blanking values for masking leaves the
     * model's own parameters untouched.
     */
    @Schema(description = "Job Parameters")
    private List<Parameter> sessionParameters;

    /**
     * Percentage stored as a double, for example 17.25, copied from the model with no rounding or
     * range check.
     */
    @Schema(description = "Execution Percentage Completion", example = "17.25")
    private double percentageComplete;

    /**
     * May be true even when the source said false, because the backlog check can raise it.
     */
    @Schema(description = "Does Job Have Warnings?", example = "false")
    private boolean hasWarnings;

    @Schema(description = "Does Job Have Soft Errors?", example = "false")
    private boolean hasSoftErrors;

    @Schema(description = "Schedule ID", example = "11111111-1111-1111-1111-111111111111")
    private String scheduleId;

    @Schema(description = "Schedule Name", example = "Weekly Processing")
    private String scheduleName;

    @Schema(description = "Is Utilization Excluded?", example = "false")
    private boolean excludeUtilization;

    /**
     * Boxed, so it can hold null.
     */
    @Schema(description = "Running Operation ID", example = "7")
    private Integer runningOperationId;

    /**
     * parameterLock and matterLock are copied from the model and are not used by the warning
     * check.
     */
    @Schema(description = "Is Job Waiting for Parameter Lock?", example = "false")
    private boolean parameterLock;

    @Schema(description = "Is Job Waiting for Matter Lock?", example = "false")
    private boolean matterLock;

    /**
     * Read through a getter that replaces null with a new empty list.
     */
    @Schema(description = "Remote Worker Agent IDs")
    private List<String> workerAgentIds;

    /**
     * Leaves every field at its default: null references, false flags and 0 for
     * percentageComplete, with no warning derivation.
     */
    public ProcessingJob() {
        super();
    }

    /**
     * Builds the API view from a JobModel; when maskProtectedParameters is true, non-empty values
     * of protected or masked session parameters are cleared to null in the copies.
     */
    public ProcessingJob(JobModel o, boolean maskProtectedParameters) {
        super();

        id = o.getId();
        engineId = o.getEngineId();
        engineName = o.getEngineName();
        serverId = o.getServerId();
        serverName = o.getServerName();
        resourcePoolId = o.getResourcePoolId();
        resourcePoolName = o.getResourcePoolName();
        lastResourcePoolId = o.getLastResourcePoolId();
        executionProfileId = o.getExecutionProfileId();
        executionProfileName = o.getExecutionProfileName();
        // Taken as-is from the model; Priority.fromInteger's MEDIUM default is not applied on this
        // path.
        priority = o.getPriority();
        submittedBy = o.getSubmittedBy();
        modifiedBy = o.getModifiedBy();
        submittedDate = o.getSubmittedDate();
        startedDate = o.getStartedDate();
        finishedDate = o.getFinishedDate();
        lastStateChangedDate = o.getLastStateChangedDate();
        resubmittedDate = o.getResubmittedDate();
        engineHasWarnings = o.getEngineHasWarnings();
        missingRequiredProfiles = o.getMissingRequiredProfiles();
        scheduleId = o.getScheduleId();
        excludeUtilization = o.getExcludeUtilization();
        matterLock = o.getMatterLock();
        parameterLock = o.getParameterLock();
        // Stores the list reference the model returns, whereas the message lists below are copied
        // element by element into fresh lists.
        workerAgentIds = o.getWorkerAgentIds();
        runningOperationId = o.getRunningOperationId();
        notes = o.getNotes();
        error = o.getError();
        matterId = o.getMatterId();
        matterName = o.getMatterName();
        matterReference = o.getMatterReference();
        clientId = o.getClientId();
        clientName = o.getClientName();
        clientReference = o.getClientReference();
        name = o.getName();
        libraryWorkflowId = o.getLibraryWorkflowId();
        // libraryWorkflowName, libraryName and scheduleName are not filled here and stay null
        // until their setters are called.
        libraryId = o.getLibraryId();
        executionState = o.getExecutionState();
        // Fresh lists mean later edits to these lists do not reach the JobModel's lists, and a
        // null source list simply leaves the new one empty.
        softErrors = new ArrayList<>();
        warnings = new ArrayList<>();
        infos = new ArrayList<>();

        if (o.getSoftErrors() != null) {
            softErrors.addAll(o.getSoftErrors());
        }

        if (o.getWarnings() != null) {
            warnings.addAll(o.getWarnings());
        }

        if (o.getInfos() != null) {
            infos.addAll(o.getInfos());
        }

        sessionParameters = new ArrayList<>();
        // A null parameter list in the model leaves sessionParameters empty rather than null.
        if (o.getSessionParameters() != null) {
            for (Parameter oParameterModel : o.getSessionParameters()) {
                // Works on a copy so that clearing a value for masking does not alter the
                // parameter held by the JobModel.
                Parameter newParameterModel = new Parameter(oParameterModel);
                // Sensitivity is read from the copy's name and value before any change; the value
                // test admits null and non-empty values but skips an empty one, so a sensitive
                // parameter holding Value1234 becomes null while an empty value stays as it is.
                if (maskProtectedParameters
                        && (newParameterModel.isProtected() || newParameterModel.isMasked())
                        && (newParameterModel.getValue() == null || newParameterModel.getValue().length() > 0)
                ) {
                    newParameterModel.setValue(null);
                }
                // Every source parameter is added, masked or not, so the list keeps the model's
                // order and size.
                sessionParameters.add(newParameterModel);
            }
        }

        percentageComplete = o.getPercentageComplete();
        // Copied only when present, because unboxing a null Boolean into the primitive field would
        // throw NullPointerException; otherwise the flag stays false.
        if (o.getHasWarnings() != null) {
            hasWarnings = o.getHasWarnings();
        }
        // Comparing against Boolean.TRUE makes a null source flag come out false.
        hasSoftErrors = o.getHasSoftErrors() == Boolean.TRUE;

        // Must run last, since it reads executionState, the pool and profile fields and the engine
        // and profile flags set above.
        calculateBacklogJobHasWarnings();
    }

    /**
     * States for which calculateBacklogJobHasWarnings can raise warnings; a job in any other state
     * keeps hasWarnings as copied.
     */
    private static final List<ExecutionState> backlogExecutionStates = Arrays.asList(ExecutionState.NOT_STARTED, ExecutionState.PENDING, ExecutionState.PAUSED);

    /**
     * Ors the existing flag with six conditions, so it can set hasWarnings but never clear it; a
     * PENDING job with a null resourcePoolId gets true even if the model reported false, while the
     * same job in a state outside the list keeps the model's value.
     */
    private void calculateBacklogJobHasWarnings() {
        if (backlogExecutionStates.contains(executionState)) {
            // The null checks cover both ID and name, so a pool with an ID but no resolved name
            // still counts as a warning.
            hasWarnings = hasWarnings || resourcePoolId == null || resourcePoolName == null || executionProfileId == null || executionProfileName == null || engineHasWarnings || missingRequiredProfiles;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getMatterReference() {
        return matterReference;
    }

    public void setMatterReference(String matterReference) {
        this.matterReference = matterReference;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientReference() {
        return clientReference;
    }

    public void setClientReference(String clientReference) {
        this.clientReference = clientReference;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    /**
     * Boolean getters here use the get prefix, which Jackson still maps to the property name, here
     * engineHasWarnings.
     */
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

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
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

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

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

    public Long getSubmittedDate() {
        return submittedDate;
    }

    public void setSubmittedDate(Long submittedDate) {
        this.submittedDate = submittedDate;
    }

    public Long getResubmittedDate() {
        return resubmittedDate;
    }

    public void setResubmittedDate(Long resubmittedDate) {
        this.resubmittedDate = resubmittedDate;
    }

    public Long getLastStateChangedDate() {
        return lastStateChangedDate;
    }

    public void setLastStateChangedDate(Long lastStateChangedDate) {
        this.lastStateChangedDate = lastStateChangedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLibraryWorkflowId() {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId) {
        this.libraryWorkflowId = libraryWorkflowId;
    }

    public String getLibraryWorkflowName() {
        return libraryWorkflowName;
    }

    public void setLibraryWorkflowName(String libraryWorkflowName) {
        this.libraryWorkflowName = libraryWorkflowName;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ExecutionState getExecutionState() {
        return executionState;
    }

    /**
     * Changing the state, pool, profile or engine flags through setters does not recompute
     * hasWarnings; the backlog check runs only in the JobModel constructor.
     */
    public void setExecutionState(ExecutionState executionState) {
        this.executionState = executionState;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<String> getSoftErrors() {
        return softErrors;
    }

    /**
     * Setters for list fields store the given reference, including null, unlike the constructor,
     * which always builds new lists.
     */
    public void setSoftErrors(List<String> softErrors) {
        this.softErrors = softErrors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public List<String> getInfos() {
        return infos;
    }

    public void setInfos(List<String> infos) {
        this.infos = infos;
    }

    public List<Parameter> getSessionParameters() {
        return sessionParameters;
    }

    /**
     * Stored as given; masking of sensitive values happens only in the JobModel constructor.
     */
    public void setSessionParameters(List<Parameter> sessionParameters) {
        this.sessionParameters = sessionParameters;
    }

    public double getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(double percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    /**
     * Returns the stored flag, which for a backlog job built from a JobModel already includes the
     * derived conditions.
     */
    public boolean getHasWarnings() {
        return hasWarnings;
    }

    public void setHasWarnings(boolean hasWarnings) {
        this.hasWarnings = hasWarnings;
    }

    public boolean getHasSoftErrors() {
        return hasSoftErrors;
    }

    public void setHasSoftErrors(boolean hasSoftErrors) {
        this.hasSoftErrors = hasSoftErrors;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public boolean isExcludeUtilization() {
        return excludeUtilization;
    }

    public void setExcludeUtilization(boolean excludeUtilization) {
        this.excludeUtilization = excludeUtilization;
    }

    public Integer getRunningOperationId() {
        return runningOperationId;
    }

    public void setRunningOperationId(Integer runningOperationId) {
        this.runningOperationId = runningOperationId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public boolean isParameterLock() {
        return parameterLock;
    }

    public void setParameterLock(boolean parameterLock) {
        this.parameterLock = parameterLock;
    }

    public boolean isMatterLock() {
        return matterLock;
    }

    public void setMatterLock(boolean matterLock) {
        this.matterLock = matterLock;
    }

    /**
     * Never returns null: a missing list is replaced by a new empty list that is stored, so items
     * added to the result are kept.
     */
    public List<String> getWorkerAgentIds() {
        if (workerAgentIds == null) {
            workerAgentIds = new ArrayList<>();
        }

        return workerAgentIds;
    }

    /**
     * Null is accepted here; the getter swaps in a fresh empty list on its next call.
     */
    public void setWorkerAgentIds(List<String> workerAgentIds) {
        this.workerAgentIds = workerAgentIds;
    }

    public String getLastResourcePoolId() {
        return lastResourcePoolId;
    }

    public void setLastResourcePoolId(String lastResourcePoolId) {
        this.lastResourcePoolId = lastResourcePoolId;
    }
}
