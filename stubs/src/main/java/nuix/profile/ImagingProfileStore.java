// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.util.Set;

public interface ImagingProfileStore {
    Set<String> getProfileNames();
    Profile getProfile(String name);
}
