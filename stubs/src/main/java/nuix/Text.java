// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;

public interface Text extends CharSequence {
    boolean isAvailable();
    boolean isStored();
    Path getStoredPath();
    Reader getReader() throws IOException;
    <T> T usingText(TextCallback<T> callback) throws IOException;

    interface TextCallback<T> {
        T call(Reader reader) throws IOException;
    }
}
