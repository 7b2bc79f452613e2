/*
 * Describes one processing operation: its name, notes and options, and flags for whether it is
 * disabled, uses workers and can be skipped. Unlike OperationStatus, it holds no job id,
 * positions, times or progress.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.workflow.PrintableOption;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

public class Operation implements Serializable {

    @Schema(description = "Operation Notes",
            example = "Sample notes for the operation")
    private String notes;

    @Schema(description = "Operation Name",
            example = "Add Evidence")
    private String name;

    /**
     * Primitive boolean, so this flag and usesWorkers and skippable read as false until set and
     * are never null.
     */
    @Schema(description = "Is Operation Disabled?",
            example = "false")
    private boolean disabled;

    /**
     * The options list is stored and returned as the same reference, so a caller's later changes
     * to it show up here.
     */
    @Schema(description = "Operation Options",
            example = "Workers=5; Temp Folder=C:\\Temp")
    private List<PrintableOption> options;

    @Schema(description = "Does Operation Use Workers?",
            example = "false")
    private boolean usesWorkers;

    @Schema(description = "Is Operation Skippable?",
            example = "false")
    private boolean skippable;

    public Operation() {
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PrintableOption> getOptions() {
        return options;
    }

    public void setOptions(List<PrintableOption> options) {
        this.options = options;
    }

    public boolean isUsesWorkers() {
        return usesWorkers;
    }

    public void setUsesWorkers(boolean usesWorkers) {
        this.usesWorkers = usesWorkers;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
