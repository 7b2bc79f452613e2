// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface BatchLoadDetails {
    String getBatchId();
    DateTime getLoaded();
    Set<Item> getItems() throws IOException;
    String getOperatingSystem();
    Map<String, Object> getAdditionalSettings();
    Map<String, Object> getDataSettings();
    Map<String, Object> getParallelProcessingSettings();
}
