// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface BinaryData {
    InputStream getInputStream() throws IOException;
    void copyTo(Path target) throws IOException;
}
