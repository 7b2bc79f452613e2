// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import java.io.IOException;
import java.util.Map;

public interface Licensor {
    Iterable<AvailableLicence> findAvailableLicences(Map<?, ?> configuration) throws IOException;
}
