package com.selmevik.automate.utils.models.api.utilization;

import java.io.Serializable;

/**
 * Counts of an utilization records import: records already known and records added.
 */
public class ImportResults implements Serializable {

    public long existingRecords;

    public long newRecords;

    public ImportResults() {
    }

    public ImportResults(long existingRecords, long newRecords) {
        this.existingRecords = existingRecords;
        this.newRecords = newRecords;
    }

    public long getExistingRecords() {
        return existingRecords;
    }

    public long getNewRecords() {
        return newRecords;
    }
}
