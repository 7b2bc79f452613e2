// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.net.InetSocketAddress;
import java.util.List;

public interface WorkerAgentStatus {
    InetSocketAddress getAddress();
    String getWorkerAgentGuid();
    int getFreeExportWorkerCount();
    int getFreeLoadWorkerCount();
    int getTotalExportWorkerCount();
    List<ProcessingJob> getProcessingJobs();
}
