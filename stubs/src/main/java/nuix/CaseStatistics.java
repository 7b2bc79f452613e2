// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;

public interface CaseStatistics {
    long getAuditSize(String query) throws IOException;
    long getFileSize(String query) throws IOException;
}
