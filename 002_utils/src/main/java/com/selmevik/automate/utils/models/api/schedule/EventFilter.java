/*
 * Holds the criteria a schedule event filter can test: eleven text fragments and two enum sets.
 * They cover client, matter, library, workflow, job, error text, dataset, data repository and
 * legal hold. Every field is null until set and each setter stores what it receives, so the class
 * itself performs no matching.
 */
package com.selmevik.automate.utils.models.api.schedule;

import com.selmevik.automate.utils.models.api.processingjob.Priority;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Filter that an event must match to trigger a schedule. Each set part must match; text parts are "contains" tests.
 */
public class EventFilter implements Serializable {

    /**
     * Client and matter name fragments are plain strings; nothing here trims them or changes their
     * case.
     */
    @Schema(description = "Client Name Contains")
    private String clientNameContains;

    @Schema(description = "Matter Name Contains")
    private String matterNameContains;

    /**
     * Library and workflow fragments are stored as given, so an empty string stays empty rather
     * than becoming null.
     */
    @Schema(description = "Library Name Contains")
    private String libraryNameContains;

    @Schema(description = "Workflow Name Contains")
    private String workflowNameContains;

    /**
     * The job name and description are separate fields, so a filter can test one without the
     * other.
     */
    @Schema(description = "Job Name Contains")
    private String jobNameContains;

    @Schema(description = "Job Description Contains")
    private String jobDescriptionContains;

    /**
     * Error text is a single fragment, not a list, so only one piece of text can be given.
     */
    @Schema(description = "Error Text Contains")
    private String errorTextContains;

    /**
     * Priority is imported from the processing job package. As a Set, each priority appears at
     * most once, and the setter keeps the caller's set itself.
     */
    @Schema(description = "Priority Any Of")
    private Set<Priority> priorityAnyOf;

    /**
     * SubmissionMechanism comes from this package, as no import names it, and the set is stored by
     * reference like priorityAnyOf.
     */
    @Schema(description = "Submission Mechanisms")
    private Set<SubmissionMechanism> submissionMechanisms;

    /**
     * Dataset and data repository fragments are separate fields, one for each kind of object
     * named.
     */
    @Schema(description = "Dataset Name Contains")
    private String datasetNameContains;

    @Schema(description = "Data Repository Name Contains")
    private String dataRepositoryNameContains;

    /**
     * The legal hold name and description fragments are the last two criteria, and like the rest
     * each is null until set.
     */
    @Schema(description = "Legal Hold Name Contains")
    private String legalHoldNameContains;

    @Schema(description = "Legal Hold Description Contains")
    private String legalHoldDescriptionContains;

    public String getClientNameContains() {
        return clientNameContains;
    }

    public void setClientNameContains(String clientNameContains) {
        this.clientNameContains = clientNameContains;
    }

    public String getMatterNameContains() {
        return matterNameContains;
    }

    public void setMatterNameContains(String matterNameContains) {
        this.matterNameContains = matterNameContains;
    }

    public String getLibraryNameContains() {
        return libraryNameContains;
    }

    public void setLibraryNameContains(String libraryNameContains) {
        this.libraryNameContains = libraryNameContains;
    }

    public String getWorkflowNameContains() {
        return workflowNameContains;
    }

    public void setWorkflowNameContains(String workflowNameContains) {
        this.workflowNameContains = workflowNameContains;
    }

    public String getJobNameContains() {
        return jobNameContains;
    }

    public void setJobNameContains(String jobNameContains) {
        this.jobNameContains = jobNameContains;
    }

    public String getJobDescriptionContains() {
        return jobDescriptionContains;
    }

    public void setJobDescriptionContains(String jobDescriptionContains) {
        this.jobDescriptionContains = jobDescriptionContains;
    }

    public String getErrorTextContains() {
        return errorTextContains;
    }

    public void setErrorTextContains(String errorTextContains) {
        this.errorTextContains = errorTextContains;
    }

    public Set<Priority> getPriorityAnyOf() {
        return priorityAnyOf;
    }

    public void setPriorityAnyOf(Set<Priority> priorityAnyOf) {
        this.priorityAnyOf = priorityAnyOf;
    }

    public Set<SubmissionMechanism> getSubmissionMechanisms() {
        return submissionMechanisms;
    }

    public void setSubmissionMechanisms(Set<SubmissionMechanism> submissionMechanisms) {
        this.submissionMechanisms = submissionMechanisms;
    }

    public String getDatasetNameContains() {
        return datasetNameContains;
    }

    public void setDatasetNameContains(String datasetNameContains) {
        this.datasetNameContains = datasetNameContains;
    }

    public String getDataRepositoryNameContains() {
        return dataRepositoryNameContains;
    }

    public void setDataRepositoryNameContains(String dataRepositoryNameContains) {
        this.dataRepositoryNameContains = dataRepositoryNameContains;
    }

    public String getLegalHoldNameContains() {
        return legalHoldNameContains;
    }

    public void setLegalHoldNameContains(String legalHoldNameContains) {
        this.legalHoldNameContains = legalHoldNameContains;
    }

    public String getLegalHoldDescriptionContains() {
        return legalHoldDescriptionContains;
    }

    public void setLegalHoldDescriptionContains(String legalHoldDescriptionContains) {
        this.legalHoldDescriptionContains = legalHoldDescriptionContains;
    }
}
