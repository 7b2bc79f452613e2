/*
 * Holds the criteria for searching upload history: sets of usernames and of dataset, repository,
 * matter and client IDs, plus a date window. It only stores these values and applies none of them
 * itself.
 */
package com.selmevik.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Filter for the file upload history.
 */
public class FileUploadFilter implements Serializable {

    /**
     * Each set is null when never assigned, and the setters store the caller's set itself rather
     * than a copy.
     */
    @Schema(description = "Usernames")
    private Set<String> usernames;

    @Schema(description = "Dataset Ids")
    private Set<String> datasetIds;

    @Schema(description = "Data Repository Ids")
    private Set<String> dataRepositoryIds;

    @Schema(description = "Matter Ids")
    private Set<String> matterIds;

    @Schema(description = "Client Ids")
    private Set<String> clientIds;

    /**
     * Both dates are primitive longs, so they read 0 when never set, and a request that leaves
     * them out cannot be told apart from one that sends 0.
     */
    @Schema(description = "Before Date")
    private long beforeDate;

    @Schema(description = "After Date")
    private long afterDate;

    public Set<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(Set<String> usernames) {
        this.usernames = usernames;
    }

    public Set<String> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(Set<String> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public Set<String> getDataRepositoryIds() {
        return dataRepositoryIds;
    }

    public void setDataRepositoryIds(Set<String> dataRepositoryIds) {
        this.dataRepositoryIds = dataRepositoryIds;
    }

    public Set<String> getMatterIds() {
        return matterIds;
    }

    public void setMatterIds(Set<String> matterIds) {
        this.matterIds = matterIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public long getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(long beforeDate) {
        this.beforeDate = beforeDate;
    }

    public long getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(long afterDate) {
        this.afterDate = afterDate;
    }
}
