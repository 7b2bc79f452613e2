/*
 * Records one operation run within a session. It holds the operation's positions, type, name,
 * timing, the Nuix case it worked on, warning and error flags, an audited size, and child lists of
 * MimeTypeVolume and OperationSetting rows. Those child rows carry their own operationId, and
 * nothing here copies this operation's id into them, so whoever builds them must keep the ids in
 * step. OperationUtilizationModel wraps an Operation together with the NuixCase and MimeType
 * records it refers to.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;
import java.util.List;

/**
 * Operation run in a session, with the mime type volumes and settings reported for it
 */
public class Operation implements Serializable {

    private String operationId;
    private String sessionId;
    /**
     * Execution and workflow positions are stored separately and may differ; both are boxed
     * Integers and can be null.
     */
    private Integer operationExecutionPosition;
    private Integer operationWorkflowPosition;
    /**
     * One of the fixed OperationType values, or null when unset.
     */
    private OperationType operationType;
    private String operationName;
    private Long operationStartEpoch;
    private Long operationEndEpoch;
    /**
     * A third epoch beside start and end; like them it is a boxed Long that may be null.
     */
    private Long operationNextEventEpoch;
    /**
     * Links to a NuixCase by id only.
     */
    private String nuixCaseId;
    private Boolean operationHasWarnings;
    /**
     * Singular here, unlike the plural warnings flag; renaming the getter changes the bean
     * property name that serializers derive from it.
     */
    private Boolean operationHasError;
    /**
     * A primitive long, unlike the boxed counters elsewhere, so it defaults to 0 and cannot be
     * null; an unset size and a zero size look the same.
     */
    private long auditedSize;
    /**
     * Both child lists are stored by reference without copying, may be null, and are not kept in
     * sync with this operation's id.
     */
    private List<MimeTypeVolume> mimeTypeVolumes;
    private List<OperationSetting> operationSettings;
    private UtilizationRecords utilizationRecords;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getOperationExecutionPosition() {
        return operationExecutionPosition;
    }

    public void setOperationExecutionPosition(Integer operationExecutionPosition) {
        this.operationExecutionPosition = operationExecutionPosition;
    }

    public Integer getOperationWorkflowPosition() {
        return operationWorkflowPosition;
    }

    public void setOperationWorkflowPosition(Integer operationWorkflowPosition) {
        this.operationWorkflowPosition = operationWorkflowPosition;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Long getOperationStartEpoch() {
        return operationStartEpoch;
    }

    public void setOperationStartEpoch(Long operationStartEpoch) {
        this.operationStartEpoch = operationStartEpoch;
    }

    public Long getOperationEndEpoch() {
        return operationEndEpoch;
    }

    public void setOperationEndEpoch(Long operationEndEpoch) {
        this.operationEndEpoch = operationEndEpoch;
    }

    public Long getOperationNextEventEpoch() {
        return operationNextEventEpoch;
    }

    public void setOperationNextEventEpoch(Long operationNextEventEpoch) {
        this.operationNextEventEpoch = operationNextEventEpoch;
    }

    public String getNuixCaseId() {
        return nuixCaseId;
    }

    public void setNuixCaseId(String nuixCaseId) {
        this.nuixCaseId = nuixCaseId;
    }

    public Boolean getOperationHasWarnings() {
        return operationHasWarnings;
    }

    public void setOperationHasWarnings(Boolean operationHasWarnings) {
        this.operationHasWarnings = operationHasWarnings;
    }

    public Boolean getOperationHasError() {
        return operationHasError;
    }

    public void setOperationHasError(Boolean operationHasError) {
        this.operationHasError = operationHasError;
    }

    public long getAuditedSize() {
        return auditedSize;
    }

    public void setAuditedSize(long auditedSize) {
        this.auditedSize = auditedSize;
    }

    public List<MimeTypeVolume> getMimeTypeVolumes() {
        return mimeTypeVolumes;
    }

    public void setMimeTypeVolumes(List<MimeTypeVolume> mimeTypeVolumes) {
        this.mimeTypeVolumes = mimeTypeVolumes;
    }

    public List<OperationSetting> getOperationSettings() {
        return operationSettings;
    }

    public void setOperationSettings(List<OperationSetting> operationSettings) {
        this.operationSettings = operationSettings;
    }

    public UtilizationRecords getUtilizationRecords() {
        return utilizationRecords;
    }

    public void setUtilizationRecords(UtilizationRecords utilizationRecords) {
        this.utilizationRecords = utilizationRecords;
    }
}
