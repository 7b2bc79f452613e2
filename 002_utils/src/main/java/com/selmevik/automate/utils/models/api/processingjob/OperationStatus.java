/*
 * Reports the run-time state of one operation in a job: the job and positions, options, execution
 * state, progress percentage and text, start, estimated and end times, warnings and error. The
 * copy constructor makes a snapshot that shares the options list but gets its own warnings set.
 * The copy constructor, setter and getter for the percentage all turn NaN into 0, so
 * getPercentageComplete never returns NaN. hasSoftErrors combines the state and the error text
 * into one check.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.google.gson.annotations.JsonAdapter;
import com.selmevik.automate.utils.utils.PrintableOptionAdapter;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.PrintableOption;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OperationStatus implements Serializable {

    @Schema(description = "Job ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String jobId;

    /**
     * The two positions are ints, so they read 0 until set; they are kept separately and nothing
     * here ties one to the other.
     */
    @Schema(description = "Operation Workflow Position",
            example = "1")
    private int workflowPosition;

    @Schema(description = "Operation Execution Position",
            example = "1")
    private int executionPosition;

    @Schema(description = "Operation Notes",
            example = "Sample notes for the operation")
    private String notes;

    @Schema(description = "Operation Name",
            example = "Add Evidence")
    private String name;

    /**
     * When Gson handles this class, it reads and writes this list through PrintableOptionAdapter
     * instead of its default list handling; the Schema annotations only describe the field.
     */
    @Schema(description = "Operation Options",
            example = "Workers=5; Temp Folder=C:\\Temp")
    @JsonAdapter(PrintableOptionAdapter.class)
    private List<PrintableOption> options;

    /**
     * Checked against ExecutionState.SOFT_ERROR by hasSoftErrors; null until set.
     */
    private ExecutionState executionState;

    @Schema(description = "Execution Percentage Completion",
            example = "17.25")
    private double percentageComplete;

    @Schema(description = "Operation Progress",
            example = "12,523 items ...")
    private String progressText;

    /**
     * The three time fields are boxed Long, so null marks a time not yet set, unlike the primitive
     * positions.
     */
    @Schema(description = "Operation Start Date (Epoch)",
            example = "1641034800000")
    private Long startedDate;

    @Schema(description = "Operation Estimated Completion Date (Epoch)",
            example = "1641034800000")
    private Long eta;

    @Schema(description = "Operation Ended Date (Epoch)",
            example = "1641034800000")
    private Long finishedDate;

    @Schema(description = "Operation Warning Messages")
    private Set<String> warnings;

    @Schema(description = "Operation Error Message",
            example = "Sample error message")
    private String error;

    @Schema(description = "Does Operation Use Workers?",
            example = "false")
    private boolean usesWorkers;

    @Schema(description = "Is Operation Skippable?",
            example = "false")
    private boolean skippable;

    public OperationStatus() {
    }

    /**
     * Copies every field of original, which must not be null.
     */
    public OperationStatus(OperationStatus original) {
        this.name = original.name;
        this.notes = original.notes;
        // Shared by reference, so changes to the list through either object show in both.
        this.options = original.options;
        this.executionState = original.executionState;
        this.percentageComplete = original.percentageComplete;
        // The field is assigned directly here, bypassing the setter's check, so NaN is reset to 0
        // by hand.
        if (Double.isNaN(this.percentageComplete)) {
            this.percentageComplete = 0;
        }
        this.progressText = original.progressText;
        this.eta = original.eta;
        this.startedDate = original.startedDate;
        this.finishedDate = original.finishedDate;
        this.executionPosition = original.executionPosition;
        this.workflowPosition = original.workflowPosition;
        this.jobId = original.jobId;
        // A new LinkedHashSet keeps the original's iteration order, and adding a warning to the
        // copy leaves the original unchanged; null warnings become an empty set.
        this.warnings = new LinkedHashSet<>();
        if (original.warnings != null) {
            this.warnings.addAll(original.warnings);
        }
        this.error = original.error;
        this.usesWorkers = original.usesWorkers;
        this.skippable = original.skippable;
    }

    public boolean hasSoftErrors() {
        // True only for SOFT_ERROR with non-blank error text. An error of three spaces trims to
        // length 0 and gives false. A null error gives false without calling trim, because &&
        // stops first.
        return this.executionState == ExecutionState.SOFT_ERROR && this.error != null && this.error.trim().length() > 0;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setExecutionState(ExecutionState executionState) {
        this.executionState = executionState;
    }

    public ExecutionState getExecutionState() {
        return executionState;
    }

    public Long getEta() {
        return eta;
    }

    public void setEta(Long eta) {
        this.eta = eta;
    }

    public Set<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(Set<String> warnings) {
        this.warnings = warnings;
    }

    public double getPercentageComplete() {
        // Guards again because the field can be written without going through the setter; a fresh
        // instance reads 0.0.
        if (Double.isNaN(percentageComplete)) {
            return 0;
        }
        return percentageComplete;
    }

    public void setPercentageComplete(double percentageComplete) {
        // NaN is stored as 0, so setPercentageComplete(0.0 / 0.0) leaves 0; any other value,
        // including negatives or values above 100, passes through unchanged.
        if (Double.isNaN(percentageComplete)) {
            this.percentageComplete = 0;
        } else {
            this.percentageComplete = percentageComplete;
        }
    }

    public String getProgressText() {
        return progressText;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<PrintableOption> getOptions() {
        return options;
    }

    public void setOptions(List<PrintableOption> options) {
        this.options = options;
    }

    public boolean getUsesWorkers() {
        return usesWorkers;
    }

    public void setUsesWorkers(boolean usesWorkers) {
        this.usesWorkers = usesWorkers;
    }

    public boolean getSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getWorkflowPosition() {
        return workflowPosition;
    }

    public void setWorkflowPosition(int workflowPosition) {
        this.workflowPosition = workflowPosition;
    }

    public int getExecutionPosition() {
        return executionPosition;
    }

    public void setExecutionPosition(int executionPosition) {
        this.executionPosition = executionPosition;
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

    @Override
    public String toString() {
        // Prints only the name, e.g. OperationStatus{name='Add Evidence'}, so two statuses of the
        // same operation at different stages print alike.
        return "OperationStatus{" +
                "name='" + name + '\'' +
                '}';
    }
}
