// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.nio.file.Path;

public interface Binary {
    boolean isStored();
    Path getStoredPath();
    BinaryData getBinaryData();
}
