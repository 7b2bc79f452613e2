// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

public interface CertificateTrustCallback {
    void execute(CertificateTrustCallbackInfo info);
}
