// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface CaseFactory {
    Case create(File directory, Map<?, ?> options) throws IOException;
    Case open(File directory) throws IOException;
    Case open(File directory, Map<?, ?> options) throws IOException;
    Case open(String directory) throws IOException;
}
