package com.selmevik.automate.utils.models.api.engine;

import com.selmevik.automate.utils.models.api.processingjob.Priority;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Map;

/**
 * Schema of an engine as submitted (documentation only: the endpoints read an EngineModel).
 */
public class EngineSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Server Id")
    private String serverId;

    @Schema(description = "Nuix Licence Source Id")
    private String nuixLicenceSourceId;

    @Schema(description = "Execution Profile Id")
    private String executionProfileId;

    @Schema(description = "Target Nuix Workers")
    private Integer targetNuixWorkers;

    @Schema(description = "Min Nuix Workers")
    private Integer minNuixWorkers;

    @Schema(description = "Priority")
    private Priority priority;

    @Schema(description = "Tags")
    private Map<String, String> tags;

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
}
