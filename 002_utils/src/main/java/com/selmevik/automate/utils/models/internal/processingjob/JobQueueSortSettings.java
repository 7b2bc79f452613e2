/*
 * Carries the chosen sort field and sort order for job queue listings, and both stay null until
 * set. The Queue enum lists three queues, but no member of this class stores one.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

public class JobQueueSortSettings {
    public enum Queue {BACKLOG, RUNNING, FINISHED}
    public enum Order {NORMAL, REVERSED}
    /**
     * The accessors refer to Order and Field through the qualified names
     * JobQueueSortSettings.Order and JobQueueSortSettings.Field.
     */
    public enum Field {SUBMISSION_DATE, CHANGED_DATE, PRIORITY_SUBMISSION_DATE, PRIORITY_CHANGED_DATE}
    private JobQueueSortSettings.Order sortOrder;
    private JobQueueSortSettings.Field sortField;

    public JobQueueSortSettings.Order getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(JobQueueSortSettings.Order sortOrder) {
        this.sortOrder = sortOrder;
    }

    public JobQueueSortSettings.Field getSortField() {
        return sortField;
    }

    public void setSortField(JobQueueSortSettings.Field sortField) {
        this.sortField = sortField;
    }
}
