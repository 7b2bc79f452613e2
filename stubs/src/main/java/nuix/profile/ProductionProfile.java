// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.util.Map;

public interface ProductionProfile extends Profile {
    String getExportType();
    boolean isExportOutputEnabled();
    Map<String, Object> getFileNamingMap();
}
