// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Map;

public interface WorkerAgent {
    boolean isRunning();
    void start(Map<?, ?> settings) throws IOException;
    void stop();
    WorkerAgentStatus getStatus();
}
