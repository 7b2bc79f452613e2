package com.selmevik.scheduler.utils.proxy;

import java.util.Set;

/**
 * Settings of the PROXY role: the upstream scheduler every request is forwarded to, and the
 * fingerprints of the certificates trusted when it is reached over HTTPS.
 */
public class ProxyConfiguration {

    private String baseUrl;
    private Set<String> whitelistedCertFingerprints;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}
