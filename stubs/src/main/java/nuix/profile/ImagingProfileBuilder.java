// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.io.IOException;

public interface ImagingProfileBuilder {
    ImagingProfile load(String file) throws IOException;
}
