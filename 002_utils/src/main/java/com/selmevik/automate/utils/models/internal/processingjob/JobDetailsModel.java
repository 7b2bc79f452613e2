package com.selmevik.automate.utils.models.internal.processingjob;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A job with its operations and audit log, as stored by the scheduler.
 */
public class JobDetailsModel implements Serializable {

    @Schema(description = "Settings")
    private JobModel settings;

    @Schema(description = "Operations")
    private List<OperationStatus> operations;

    @Schema(description = "Audit Log")
    private List<AuditEvent> auditLog;

    public JobDetailsModel() {
    }

    /**
     * Plain copy: protected parameters keep their values and confidential details are kept.
     */
    public JobDetailsModel(JobDetailsModel original) {
        this(original, false, false);
    }

    /**
     * Copies the job through JobModel(JobModel, boolean, boolean) and each operation through the
     * OperationStatus copy constructor; the audit list is new but shares its events.
     */
    public JobDetailsModel(JobDetailsModel original, boolean maskProtectedParameters, boolean hideDetailsIfConfidential) {
        settings = new JobModel(original.getSettings(), maskProtectedParameters, hideDetailsIfConfidential);
        if (original.getOperations() != null) {
            operations = new ArrayList<>();
            for (OperationStatus operation : original.getOperations()) {
                operations.add(new OperationStatus(operation));
            }
        }
        if (original.getAuditLog() != null) {
            auditLog = new ArrayList<>(original.getAuditLog());
        }
    }

    public JobModel getSettings() {
        return settings;
    }

    public void setSettings(JobModel settings) {
        this.settings = settings;
    }

    public List<OperationStatus> getOperations() {
        return operations;
    }

    /**
     * As in ProcessingJobDetails, the job's warning and soft-error flags follow its operations, so
     * settings set before the operations read true or false.
     */
    public void setOperations(List<OperationStatus> operations) {
        this.operations = operations;
        if (settings != null && operations != null) {
            settings.setHasWarnings(operations.stream().anyMatch(o -> o.getWarnings() != null && o.getWarnings().size() > 0));
            settings.setHasSoftErrors(operations.stream().anyMatch(OperationStatus::hasSoftErrors));
        }
    }

    public List<AuditEvent> getAuditLog() {
        return auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }
}
