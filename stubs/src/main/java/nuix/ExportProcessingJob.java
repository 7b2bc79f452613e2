// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface ExportProcessingJob extends ProcessingJob {
    String getCurrentStage();
    long getCurrentStageExportedItemsCount();
    long getTotalItemCount();
    long getFailedItemCount();
}
