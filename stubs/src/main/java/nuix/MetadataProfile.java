// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.List;

public interface MetadataProfile {
    String getName();
    List<MetadataItem> getMetadata();
}
