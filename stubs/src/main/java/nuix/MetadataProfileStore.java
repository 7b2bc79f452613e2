// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.List;

public interface MetadataProfileStore {
    List<MetadataProfile> getMetadataProfiles();
    MetadataProfile getMetadataProfile(String name);
}
