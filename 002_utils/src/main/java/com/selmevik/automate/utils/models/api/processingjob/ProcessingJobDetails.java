/*
 * Builds the API view of a processing job from an internal JobDetailsModel: the job settings, a
 * copy of each operation status and the audit log. The conversion constructor copies the
 * operations one by one and copies the audit events into a new list. It wraps the settings in a
 * ProcessingJob, optionally masking protected parameters. It then scans the copied operations to
 * raise the job's warning and soft-error flags.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProcessingJobDetails implements Serializable {

    @Schema(description = "Settings")
    private ProcessingJob settings;

    @Schema(description = "Operations")
    private List<OperationStatus> operations;

    @Schema(description = "Audit Log")
    private List<AuditEvent> auditLog;

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingJobDetails.class);

    public List<OperationStatus> getOperations() {
        return operations;
    }

    public void setOperations(List<OperationStatus> operations) {
        this.operations = operations;
    }

    public void setSettings(ProcessingJob settings) {
        this.settings = settings;
    }

    public ProcessingJob getSettings() {
        return settings;
    }

    /**
     * Creates an empty list on the first read when none was set and keeps it, so this getter never
     * returns null and later reads return the same list.
     */
    public List<AuditEvent> getAuditLog() {
        if (auditLog == null) {
            auditLog = new ArrayList<>();
        }
        return auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }

    public ProcessingJobDetails() {

    }

    /*
        We use this to convert the view models from the data model to the API view models
     */
    public ProcessingJobDetails(JobDetailsModel original) {
        this(original, false);
    }

    public ProcessingJobDetails(JobDetailsModel original, boolean maskProtectedParameters) {

        // Each operation is wrapped through the OperationStatus copy constructor. A null source
        // list yields an empty list, not null.
        operations = new ArrayList<OperationStatus>();

        List<OperationStatus> originalOperations = original.getOperations();
        if (originalOperations != null) {
            for (OperationStatus originalOperation : originalOperations) {
                OperationStatus copyOperation = new OperationStatus(originalOperation);
                operations.add(copyOperation);
            }
        }

        auditLog = new ArrayList<AuditEvent>();
        List<AuditEvent> originalEventLog = original.getAuditLog();
        if (originalEventLog != null) {
            // The audit log is a new list holding the same event references, so adding or removing
            // events here does not change the source model's list.
            auditLog.addAll(originalEventLog);
        }

        settings = new ProcessingJob(original.getSettings(), maskProtectedParameters);

        // The loop only ever sets the flags to true, never back to false. It stops early once both
        // flags are true, because no later operation can change either one.
        for (OperationStatus operationStatus : operations) {
            if (operationStatus.getWarnings() != null && operationStatus.getWarnings().size() > 0) {
                settings.setHasWarnings(true);
            }

            if (operationStatus.hasSoftErrors()) {
                settings.setHasSoftErrors(true);
            }

            if (settings.getHasWarnings() && settings.getHasSoftErrors()) {
                break;
            }
        }
    }

    @Override
    public String toString() {
        return settings.toString();
    }
}
