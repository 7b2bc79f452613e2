/*
 * Decides whether TLS peers are accepted by deferring to the JVM's default X509 trust managers.
 * For servers only, it also accepts a chain whose leaf certificate's SHA-256 fingerprint is in a
 * configured set. The no-argument constructor collects the X509 managers from the default
 * TrustManagerFactory, initialized with the default key store. The fingerprint set can be passed
 * to the second constructor or replaced later through the setter, and client checks never consult
 * it.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

public class WhitelistedX509TrustManager implements X509TrustManager {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WhitelistedX509TrustManager.class);
    private static final InternationalizationUtils internationalizationUtils = InternationalizationUtils.getInstance("SchedulerText");
    private final List<X509TrustManager> trustManagers;
    /**
     * Entries must be lowercase hex SHA-256 digests of the DER-encoded certificate, with no
     * separators, to match the computed value; null means no fingerprint is accepted.
     */
    private Set<String> whitelistedCertFingerprints;

    public WhitelistedX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);

        trustManagers = new ArrayList<>();
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
    }

    public WhitelistedX509TrustManager(Set<String> whitelistedCertFingerprints)
            throws KeyStoreException, NoSuchAlgorithmException {
        this();
        // Stores the caller's set reference, so later changes to that set affect the checks.
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Rejecting an empty list here keeps exception non-null at the final throw.
        if (trustManagers.size() == 0) {
            throw new IllegalArgumentException("No trust managers");
        }

        CertificateException exception = null;
        // The first delegate that accepts ends the check; if all of them reject, the last
        // rejection is rethrown.
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                LOGGER.warn("Client not trusted by JVM");
                exception = e;
            }
        }
        throw exception;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Check against JVM first
        for (X509TrustManager trustManager : trustManagers) {
            // Any delegate accepting the chain returns at once; rejections are ignored so the
            // fingerprint check still gets its turn.
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
            }
        }

        // Get checksum value for verification
        String fingerprint = null;
        // Only the leaf certificate, chain[0], is fingerprinted; with an empty chain the
        // fingerprint stays null and is looked up as null. An encoding failure from getEncoded is
        // a CertificateException and propagates to the caller.
        if (chain.length > 0) {
            X509Certificate cert = chain[0];
            try {
                // For example, a digest starting with bytes 0xAB 0x01 yields "ab01...", 64 hex
                // characters in total.
                fingerprint = DatatypeConverter.printHexBinary(
                        MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()))
                        .toLowerCase();
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error("Cannot compute certificate fingerprint", e);
            }
        }

        // Compare with checksum specified by user
        if (whitelistedCertFingerprints != null && whitelistedCertFingerprints.contains(fingerprint)) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server SHA-256 fingerprint " + fingerprint + " not whitelisted");
        }
        // Puts the computed fingerprint, or null, into the localized rejection message.
        throw new CertificateException(
                internationalizationUtils.getFormattedString("RestClientFactory.CertificateFingerprintNotTrusted", fingerprint));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Always an empty array, whatever issuers the delegates hold.
        return new X509Certificate[0];
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }


}
