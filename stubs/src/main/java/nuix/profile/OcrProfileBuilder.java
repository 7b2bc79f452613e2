// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.io.IOException;

public interface OcrProfileBuilder {
    OcrProfile load(String file) throws IOException;
    Object copy(OcrProfile profile);
    OcrProfileBuilder withOutputDirectory(String outputDirectory);
    Profile build();
}
