// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import nuix.Licence;
import nuix.Utilities;

public interface Engine {
    String getVersion();
    Licensor getLicensor();
    Licence getLicence();
    Utilities getUtilities();
    void whenAskedForCredentials(CredentialsCallback callback);
    void whenAskedForCertificateTrust(CertificateTrustCallback callback);
    void close();
}
