/*
 * One task of a job as read from JSON: a number, a label, an impersonation mode, its TaskType, and
 * up to eight nested settings objects. Scalar fields come from camel-case keys. Each nested object
 * comes from a capitalized key such as "Evidence" or "SmartMover", set by the annotations on the
 * fields. Any nested object the response leaves out stays null, so callers must check it before
 * reading its settings.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Task {
    /**
     * A primitive, so a task without this key reads as task number 0.
     */
    private int taskNum;
    private String label;
    private Impersonation impersonation;
    private TaskType taskType;
    /**
     * Without this annotation Jackson would look for the lower-case "evidence" key and leave the
     * field null for these responses.
     */
    @JsonProperty("Evidence")
    private Evidence evidence;
    @JsonProperty("FileType")
    private FileType fileType;
    @JsonProperty("DateRange")
    private DateRange dateRange;
    @JsonProperty("AdvancedSearch")
    private AdvancedSearch advancedSearch;
    @JsonProperty("Hash")
    private Hash hash;
    /**
     * volatile is a Java keyword and cannot be used as a field name, so the field is aVolatile and
     * the annotation binds it to the "Volatile" key.
     */
    @JsonProperty("Volatile")
    private Volatile aVolatile;
    @JsonProperty("RAM")
    private RAM ram;
    @JsonProperty("SmartMover")
    private SmartMover smartMover;

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public Impersonation getImpersonation() {
        return impersonation;
    }

    public void setImpersonation(Impersonation impersonation) {
        this.impersonation = impersonation;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Evidence getEvidence() {
        return evidence;
    }

    public void setEvidence(Evidence evidence) {
        this.evidence = evidence;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public Volatile getaVolatile() {
        return aVolatile;
    }

    public void setaVolatile(Volatile aVolatile) {
        this.aVolatile = aVolatile;
    }

    public RAM getRam() {
        return ram;
    }

    public void setRam(RAM ram) {
        this.ram = ram;
    }

    public SmartMover getSmartMover() {
        return smartMover;
    }

    public void setSmartMover(SmartMover smartMover) {
        this.smartMover = smartMover;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    public AdvancedSearch getAdvancedSearch() {
        return advancedSearch;
    }

    public void setAdvancedSearch(AdvancedSearch advancedSearch) {
        this.advancedSearch = advancedSearch;
    }

    public Hash getHash() {
        return hash;
    }

    public void setHash(Hash hash) {
        this.hash = hash;
    }

    @Override
    public String toString() {
        // Prints taskNum, taskType, impersonation and label, plus the evidence, fileType,
        // aVolatile, ram and smartMover objects; dateRange, advancedSearch and hash are left out.
        // Evidence, Volatile, RAM and SmartMover define no toString, so they print in Object's
        // default class-name-and-hash form.
        return "Task{" +
                "taskNum=" + taskNum +
                ", taskType=" + taskType +
                ", impersonation=" + impersonation +
                ", label='" + label + '\'' +
                ", evidence=" + evidence +
                ", fileType=" + fileType +
                ", aVolatile=" + aVolatile +
                ", ram=" + ram +
                ", smartMover=" + smartMover +
                '}';
    }
}
