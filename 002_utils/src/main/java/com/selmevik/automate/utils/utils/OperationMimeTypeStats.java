/*
 * Counts, per mime type, how many items reached each named stage during one operation of a job,
 * and keeps extra stage names to show as columns. Every tracking method funnels into
 * trackItemProcessedInStage. That method creates the MimeTypeStat for a mime type the first time
 * it is seen and then increments one stage counter on it. Callers choose the stage name through
 * the method they call, for example "processed" or "<stage>_failed". getSortedStageNames then
 * gives the column order: a fixed list of known stage columns followed by the names recorded
 * through trackItemProcessedStage.
 */
package com.selmevik.automate.utils.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class holds a statistics. How many processed, corrupted, encrypted and deleted items are for each mime type during operation run.
 */
public class OperationMimeTypeStats implements Serializable {
    /**
     * Stays 0 until setOperationIndex is called; the copy constructor carries it over.
     */
    private int operationIndex;
    private String jobId;

    /*
     *<Mimetype, MimeTypeStat>
     */
    private Map<String, MimeTypeStat> operationMimeTypeStats;
    /**
     * Extra column names in the order they were recorded, duplicates kept; trackItemProcessedStage
     * and getSortedStageNames both synchronize on this list object itself.
     */
    private List<String> observedColumnNames;

    public OperationMimeTypeStats() {
        // A ConcurrentHashMap lets several threads record counts at once; it rejects null keys, so
        // tracking a null mime type throws NullPointerException.
        operationMimeTypeStats = new ConcurrentHashMap<>();
        observedColumnNames = new ArrayList<>();
    }

    /**
     * Copy constructor - please update when maintaining if new values are added.
     *
     * @param copy another operation mime type statistic instance
     */
    public OperationMimeTypeStats(OperationMimeTypeStats copy){
        // Copies references, not contents: the new object shares the same stats map and column
        // list, so counts or names recorded through either object appear in both.
        this.operationIndex = copy.operationIndex;
        this.jobId = copy.getJobId();
        this.operationMimeTypeStats = copy.getOperationMimeTypeStats();
        this.observedColumnNames = copy.observedColumnNames;
    }

    public void setOperationIndex(int index) {
        this.operationIndex = index;
    }

    public int getOperationIndex() {
        return this.operationIndex;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Map<String, MimeTypeStat> getOperationMimeTypeStats() {
        return operationMimeTypeStats;
    }

    public void setOperationMimeTypeStats(Map<String, MimeTypeStat> operationMimeTypeStats) {
        this.operationMimeTypeStats = operationMimeTypeStats;
    }

    /**
     * Always counts "processed" once, then one more count per true flag; e.g. corrupted=true and
     * deleted=true adds one each to processed, corrupted and deleted for that mime type.
     */
    public void trackItemProcessedIrregular(String mimeType, boolean corrupted, boolean encrypted, boolean deleted) {
        this.trackItemProcessedInStage(mimeType, "processed");
        if (corrupted) {
            this.trackItemProcessedInStage(mimeType, "corrupted");
        }
        if (encrypted) {
            this.trackItemProcessedInStage(mimeType, "encrypted");
        }
        if (deleted) {
            this.trackItemProcessedInStage(mimeType, "deleted");
        }
    }

    public void trackItemProcessedRegular(String mimeType, String stageName) {
        this.trackItemProcessedInStage(mimeType, stageName);
    }

    /**
     * Touches no counters; it only records a column name, and appends it again even if it is
     * already present.
     */
    public void trackItemProcessedStage(String stageName) {
        synchronized (this.observedColumnNames) {
            this.observedColumnNames.add(stageName);
        }
    }

    /**
     * The stage name gets a suffix, e.g. "export_binary" counts "export_binary_processed", and
     * when failed also "export_binary_failed", matching the pairs in getSortedStageNames.
     */
    public void trackItemProcessedFailed(String mimeType, String stageName, boolean failed) {
        this.trackItemProcessedInStage(mimeType, stageName + "_processed");
        if (failed) {
            this.trackItemProcessedInStage(mimeType, stageName + "_failed");
        }
    }

    @SuppressWarnings("unused")
    public void trackItemProcessed(String mimeType, boolean failed) {
        if (failed) {
            this.trackItemProcessedInStage(mimeType, "failed");
        }
        this.trackItemProcessedInStage(mimeType, "processed");
    }

    private void trackItemProcessedInStage(String mimeType, String effectiveStageName) {
        // On the default concurrent map, computeIfAbsent creates at most one MimeTypeStat per mime
        // type even when threads race, so concurrent increments reach the same record.
        MimeTypeStat mimeTypeStat = operationMimeTypeStats.computeIfAbsent(mimeType, s -> new MimeTypeStat(mimeType));

        mimeTypeStat.incrementStageCount(effectiveStageName);
    }

    public List<String> getObservedColumnNames() {
        return observedColumnNames;
    }

    public void setObservedColumnNames(List<String> observedColumnNames) {
        this.observedColumnNames = observedColumnNames;
    }

    /**
     * Gets a list of column (stage) names in a predefined sort order.
     *
     * @return sorted list of column (stage) names which are sorted in a predefined order
     */
    public List<String> getSortedStageNames() {
        // A new list is built on each call, so callers can change it without affecting stored
        // names; fixed processed/failed pairs come first, observed names are not de-duplicated
        // against them.
        List<String> result = new ArrayList<>();

        result.add("preparing_item_processed");
        result.add("preparing_item_failed");
        result.add("export_binary_processed");
        result.add("export_binary_failed");
        result.add("generate_image_processed");
        result.add("generate_image_failed");
        result.add("extract_text_processed");
        result.add("extract_text_failed");
        result.add("update_text_processed");
        result.add("update_text_failed");
        result.add("update_pdf_processed");
        result.add("update_pdf_failed");
        // Copying under the same lock that trackItemProcessedStage uses keeps addAll from reading
        // the list while another thread appends to it.
        synchronized (this.observedColumnNames) {
            result.addAll(this.observedColumnNames);
        }

        return result;
    }
}
