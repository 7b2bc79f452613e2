// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import java.util.Map;

public interface GlobalContainer {
    Engine newEngine(Map<?, ?> configuration);
}
