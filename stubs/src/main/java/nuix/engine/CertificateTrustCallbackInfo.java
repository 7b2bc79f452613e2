// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import java.security.cert.Certificate;
import java.util.List;

public interface CertificateTrustCallbackInfo {
    List<Certificate> getCertificateChain();
    void setTrusted(boolean trusted);
}
