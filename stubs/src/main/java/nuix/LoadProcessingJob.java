// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface LoadProcessingJob extends ProcessingJob {
    long getItemsProcessed();
    long getBytesProcessed();
    long getJobSizeTotalBytes();
    String getProcessingMode();
}
