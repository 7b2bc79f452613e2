// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ProcessingProfileBuilder {
    ProcessingProfile load(String file) throws IOException;
    ProcessingProfileBuilder withName(String name);
    ProcessingProfileBuilder withProcessingSettings(Map<?, ?> settings);
    ProcessingProfileBuilder withParallelProcessingSettings(Map<?, ?> settings);
    ProcessingProfileBuilder withMimeTypeProcessingSettings(String mimeType, Map<?, ?> settings);
    ProcessingProfileBuilder withPasswordDiscoverySettings(Map<?, ?> settings);
    ProcessingProfileBuilder addKeyStore(File keyStore, Map<?, ?> options);
    ProcessingProfileBuilder addPasswordList(String name, List<String> passwords);
    ProcessingProfile build();
}
