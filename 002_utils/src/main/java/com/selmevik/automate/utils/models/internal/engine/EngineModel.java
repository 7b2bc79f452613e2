/*
 * Holds an engine's configuration (server, licence source, execution profile, worker counts,
 * priority, tags, execution modes) together with its live state. That state covers status, running
 * and bootstrapping job, progress, reported versions and the last error. The copy constructor
 * takes every field from another instance, appendErrorLine builds up the error text and stamps its
 * time, and compareTo orders engines by name, then id. Primitive fields default to false, 0 or
 * 0.0, while wrapper and object fields start as null.
 */
package com.selmevik.automate.utils.models.internal.engine;

import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Map;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An engine as the scheduler and the engine server keep it: settings, state and the job it runs.
 */
public class EngineModel implements Serializable, Comparable<EngineModel> {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Server Id")
    private String serverId;

    @Schema(description = "Nuix Licence Source Id")
    private String nuixLicenceSourceId;

    @Schema(description = "Execution Profile Id")
    private String executionProfileId;

    /**
     * Boxed Integer, so null stands for no target; the same holds for the minimum and acquired
     * worker counts below.
     */
    @Schema(description = "Target Nuix Workers")
    private Integer targetNuixWorkers;

    @Schema(description = "Min Nuix Workers")
    private Integer minNuixWorkers;

    @Schema(description = "Acquired Workers")
    private Integer acquiredWorkers;

    /**
     * MEDIUM until set, as BindEngine stores and EngineMapper reads a missing priority.
     */
    @Schema(description = "Priority")
    private Priority priority = Priority.MEDIUM;

    /**
     * Null until set; the map is held by reference and is shared with copies made through the copy
     * constructor.
     */
    @Schema(description = "Tags")
    private Map<String, String> tags;

    /**
     * Kept apart from currentExecutionMode; nothing in this class checks one against the other.
     */
    @Schema(description = "Supported Execution Mode")
    private ExecutionMode supportedExecutionMode;

    @Schema(description = "Current Execution Mode")
    private ExecutionMode currentExecutionMode;

    /**
     * Primitive boolean, so it is false until set; its getter is named getWorkerAgentOnly rather
     * than isWorkerAgentOnly.
     */
    @Schema(description = "Worker Agent Only")
    private boolean workerAgentOnly;

    @Schema(description = "Status")
    private EngineStatus status;

    @Schema(description = "Running Job Id")
    private String runningJobId;

    /**
     * A primitive double that starts at 0.0; no range is enforced here, so any value passed to the
     * setter is kept.
     */
    @Schema(description = "Running Job Percentage Complete")
    private double runningJobPercentageComplete;

    @Schema(description = "Bootstrapping Job Id")
    private String bootstrappingJobId;

    @Schema(description = "Log File")
    private String logFile;

    @Schema(description = "Nuix Licence Type")
    private String nuixLicenceType;

    @Schema(description = "Nuix Version")
    private String nuixVersion;

    @Schema(description = "Java Version")
    private String javaVersion;

    @Schema(description = "Engine Version")
    private String engineVersion;

    @Schema(description = "Error")
    private String error;

    /**
     * Set by appendErrorLine to the current time in epoch milliseconds; it stays 0 until that or
     * setErrorTime runs.
     */
    @Schema(description = "Error Time")
    private long errorTime;

    public EngineModel() {
    }

    /**
     * Copies field by field through the getters, so any field added to the class must also be
     * added here or copies will drop it. Tags, status and other object references are shared, not
     * duplicated.
     */
    public EngineModel(EngineModel other) {
        this.id = other.getId();
        this.name = other.getName();
        this.serverId = other.getServerId();
        this.nuixLicenceSourceId = other.getNuixLicenceSourceId();
        this.executionProfileId = other.getExecutionProfileId();
        this.targetNuixWorkers = other.getTargetNuixWorkers();
        this.minNuixWorkers = other.getMinNuixWorkers();
        this.acquiredWorkers = other.getAcquiredWorkers();
        // Takes the source's priority as is, so a null priority on the source replaces the MEDIUM
        // default here.
        this.priority = other.getPriority();
        this.tags = other.getTags();
        this.supportedExecutionMode = other.getSupportedExecutionMode();
        this.currentExecutionMode = other.getCurrentExecutionMode();
        this.workerAgentOnly = other.getWorkerAgentOnly();
        this.status = other.getStatus();
        this.runningJobId = other.getRunningJobId();
        this.runningJobPercentageComplete = other.getRunningJobPercentageComplete();
        this.bootstrappingJobId = other.getBootstrappingJobId();
        this.logFile = other.getLogFile();
        this.nuixLicenceType = other.getNuixLicenceType();
        this.nuixVersion = other.getNuixVersion();
        this.javaVersion = other.getJavaVersion();
        this.engineVersion = other.getEngineVersion();
        this.error = other.getError();
        this.errorTime = other.getErrorTime();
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

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getNuixLicenceSourceId() {
        return nuixLicenceSourceId;
    }

    public void setNuixLicenceSourceId(String nuixLicenceSourceId) {
        this.nuixLicenceSourceId = nuixLicenceSourceId;
    }

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public Integer getTargetNuixWorkers() {
        return targetNuixWorkers;
    }

    public void setTargetNuixWorkers(Integer targetNuixWorkers) {
        this.targetNuixWorkers = targetNuixWorkers;
    }

    public Integer getMinNuixWorkers() {
        return minNuixWorkers;
    }

    public void setMinNuixWorkers(Integer minNuixWorkers) {
        this.minNuixWorkers = minNuixWorkers;
    }

    public Integer getAcquiredWorkers() {
        return acquiredWorkers;
    }

    public void setAcquiredWorkers(Integer acquiredWorkers) {
        this.acquiredWorkers = acquiredWorkers;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public ExecutionMode getSupportedExecutionMode() {
        return supportedExecutionMode;
    }

    public void setSupportedExecutionMode(ExecutionMode supportedExecutionMode) {
        this.supportedExecutionMode = supportedExecutionMode;
    }

    public ExecutionMode getCurrentExecutionMode() {
        return currentExecutionMode;
    }

    public void setCurrentExecutionMode(ExecutionMode currentExecutionMode) {
        this.currentExecutionMode = currentExecutionMode;
    }

    public boolean getWorkerAgentOnly() {
        return workerAgentOnly;
    }

    public void setWorkerAgentOnly(boolean workerAgentOnly) {
        this.workerAgentOnly = workerAgentOnly;
    }

    public EngineStatus getStatus() {
        return status;
    }

    public void setStatus(EngineStatus status) {
        this.status = status;
    }

    public String getRunningJobId() {
        return runningJobId;
    }

    public void setRunningJobId(String runningJobId) {
        this.runningJobId = runningJobId;
    }

    public double getRunningJobPercentageComplete() {
        return runningJobPercentageComplete;
    }

    public void setRunningJobPercentageComplete(double runningJobPercentageComplete) {
        this.runningJobPercentageComplete = runningJobPercentageComplete;
    }

    public String getBootstrappingJobId() {
        return bootstrappingJobId;
    }

    public void setBootstrappingJobId(String bootstrappingJobId) {
        this.bootstrappingJobId = bootstrappingJobId;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public String getNuixLicenceType() {
        return nuixLicenceType;
    }

    public void setNuixLicenceType(String nuixLicenceType) {
        this.nuixLicenceType = nuixLicenceType;
    }

    public String getNuixVersion() {
        return nuixVersion;
    }

    public void setNuixVersion(String nuixVersion) {
        this.nuixVersion = nuixVersion;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getErrorTime() {
        return errorTime;
    }

    public void setErrorTime(long errorTime) {
        this.errorTime = errorTime;
    }

    /**
     * Adds a line to the error text and records when the error happened.
     */
    public void appendErrorLine(String line) {
        // A null or empty error starts fresh; otherwise the line is joined on with a newline. For
        // example, appending "disk full" to a null error gives "disk full", and then appending
        // "retry failed" gives "disk full\nretry failed".
        error = (error == null || error.isEmpty()) ? line : error + "\n" + line;
        // Overwritten on each call, so errorTime holds the time of the latest appended line, not
        // the first. getMillis gives epoch milliseconds whatever the zone.
        errorTime = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Engines are listed by name, then id.
     */
    @Override
    public int compareTo(EngineModel other) {
        // String.valueOf turns a null name into the text "null", so this never throws. A null name
        // sorts as that text, for example after "alpha" and before "zeta".
        int byName = String.valueOf(name).compareTo(String.valueOf(other.name));
        // Equal names fall back to comparing ids as text: id "10" sorts before id "2" because "1"
        // comes before "2". equals is not overridden, so two instances with the same name and id
        // compare as 0 yet are not equal, and a sorted set treats them as one.
        return byName != 0 ? byName : String.valueOf(id).compareTo(String.valueOf(other.id));
    }
}
