// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.List;

public interface ProcessedItem {
    List<String> getPath();
    String getMimeType();
    boolean isCorrupted();
    boolean isEncrypted();
    boolean isDeleted();
}
