/*
 * Pairs a completion percentage with the joda-time moment it was recorded; both are set only in
 * the constructor and exposed through getters, with no setters.
 */
package com.selmevik.workflow.core.execution.operations;

import org.joda.time.DateTime;

class OperationProgress {
    private double percentage;
    private DateTime timestamp;

    public OperationProgress(double percentage, DateTime timestamp) {
        this.percentage = percentage;
        this.timestamp = timestamp;
    }

    public double getPercentage() {
        return this.percentage;
    }

    public DateTime getTimestamp() {
        return this.timestamp;
    }
}
