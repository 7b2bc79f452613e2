/*
 * Builds JAX-RS clients whose timeouts come from AutomateConfiguration. getClient uses
 * Dropwizard's JerseyClientBuilder. The whitelist variant uses a plain ClientBuilder with a TLS
 * context whose trust manager accepts a server only when the chain's signatures verify and the
 * SHA-256 fingerprint of its last certificate is listed. Both paths remove and close any client
 * stored under the same name, but only the whitelist path stores its result in the static map.
 * With an empty fingerprint set, the whitelist path falls back to getClient.
 */
package com.selmevik.automate.utils.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.client.JerseyClientConfiguration;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.xml.bind.DatatypeConverter;

import org.glassfish.jersey.client.ClientProperties;

/**
 * Factory for constructing Jersey client with useful settings
 */
public final class DropwizardRestClientFactory {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DropwizardRestClientFactory.class);
    /**
     * Message bundle used only for the fingerprint rejection text.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Maps a client name to the last whitelist-validated client built under that name, so that it
     * can be closed when the name is requested again.
     */
    private static final Map<String, Client> clients = new HashMap<>();

    /**
     * Defaults: unknown JSON properties are tolerated, and chunked and gzip encoding are switched
     * off.
     */
    public static Client getClient(String name, AutomateApplication app, AutomateConfiguration config) {
        return getClient(name, false, true, true, app, config);
    }

    public static Client getClient(String name, boolean failOnUnknownProperties, boolean disableChunkedEncoding, boolean disableGzipEncoding, AutomateApplication app, AutomateConfiguration config) {
        // A close failure is logged and swallowed, so a new client is still returned.
        Client previousClient = clients.remove(name);
        if (previousClient != null) {
            try {
                if (previousClient != null) {
                    previousClient.close();
                }
            } catch (Exception e) {
                LOGGER.error("Cannot close previous client", e);
            }
        }

        LOGGER.info("Initializing API Client " + name + " with failOnUnknownProperties="+failOnUnknownProperties+", disableChunkedEncoding="+disableChunkedEncoding+", disableGzipEncoding="+disableGzipEncoding);
        JerseyClientConfiguration jerseyConfig = new JerseyClientConfiguration();
        // Values are in milliseconds. The connection timeout also limits how long a request waits
        // for a pooled connection.
        jerseyConfig.setTimeout(io.dropwizard.util.Duration.milliseconds(config.getApiClientReadTimeout()));
        jerseyConfig.setConnectionTimeout(io.dropwizard.util.Duration.milliseconds(config.getApiClientConnectionTimeout()));
        jerseyConfig.setConnectionRequestTimeout(io.dropwizard.util.Duration.milliseconds(config.getApiClientConnectionTimeout()));
        if (disableChunkedEncoding) {
            jerseyConfig.setChunkedEncodingEnabled(false);
        }
        if (disableGzipEncoding) {
            jerseyConfig.setGzipEnabled(false);
        }
        // With auto-discovery disabled, only providers registered explicitly are active.
        JerseyClientBuilder clientBuilder = new JerseyClientBuilder(app.getEnvironment())
                .withProperty("jersey.config.disableAutoDiscovery", Boolean.TRUE)
                .using(jerseyConfig);


        // The random suffix gives each build its own name, so repeated requests for the same
        // client name do not clash.
        Client client = clientBuilder.build(name + "-" + UUID.randomUUID().toString());
        client.property(ClientProperties.CONNECT_TIMEOUT, (int) config.getApiClientConnectionTimeout()); //connect timeout (milliseconds)
        client.property(ClientProperties.READ_TIMEOUT, (int) config.getApiClientReadTimeout()); //socket read timeout (milliseconds)

        // When unknown properties must not fail, a Jackson provider with Joda support that ignores
        // unknown JSON fields is registered. Otherwise the builder's own JSON handling applies.
        if (!failOnUnknownProperties) {
            JacksonJsonProvider jacksonJsonProvider = new JacksonJaxbJsonProvider();
            jacksonJsonProvider.setMapper(new JodaMapper());
            jacksonJsonProvider.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            client.register(jacksonJsonProvider);
        }

        // This client is not stored in clients.
        return client;
    }

    /**
     * Certificate checking middleman
     * @param name client name
     * @param whitelistedCertFingerprints a set of fingerprint in HEX format
     * @return jersey client
     * @throws GeneralSecurityException
     */
    public static Client getClientWithWhitelistValidation(String name, Set<String> whitelistedCertFingerprints, AutomateApplication app, AutomateConfiguration config) throws GeneralSecurityException {
        // Uses the same defaults as the short getClient overload.
        return getClientWithWhitelistValidation(name, whitelistedCertFingerprints, false, true, true, app, config);
    }

    /**
     * Builds a trust manager in which client checks are delegated to the JVM default trust
     * managers and server checks use fingerprint pinning instead of the default trust store.
     */
    public static X509TrustManager getTrustManager(final Set<String> fingerprints) throws NoSuchAlgorithmException, KeyStoreException {
        final List<X509TrustManager> jvmTrustmanagers = new ArrayList<>();

        // Collect the JVM default trust managers
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM default trust store.
        trustManagerFactory.init((KeyStore) null);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Trust manager: " + trustManager);
            }
            if (trustManager instanceof X509TrustManager) {
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                jvmTrustmanagers.add(x509TrustManager);
            }
        }
        X509TrustManager trustManager = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Check if client is in JVM trusted certificates
                boolean certificateTrusted = false;
                CertificateException exception = null;
                // A client is accepted if any JVM trust manager accepts it. Otherwise the last
                // rejection is rethrown.
                for (X509TrustManager jvmTrustmanager: jvmTrustmanagers) {
                    try {
                        jvmTrustmanager.checkClientTrusted(chain, authType);
                        certificateTrusted = true;
                    } catch (CertificateException e) {
                        LOGGER.warn("Client not trusted by JVM");
                        exception = e;
                    }
                }
                if (!certificateTrusted) {
                    throw exception;
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The SHA-256 fingerprint of the last certificate in the chain must be whitelisted
                // and every certificate in the chain must be signed by the one following it
                String fingerprint = null;
                // For an empty chain the fingerprint stays null. getClientWithWhitelistValidation
                // passes only non-empty strings, so null never matches and the chain is rejected.
                if (chain.length > 0) {
                    // Signatures are checked before the fingerprint, so a chain with a broken link
                    // is rejected even when its last certificate is listed. For example, with
                    // [leaf, intermediate, root], the leaf is verified with the intermediate's key
                    // and the intermediate with the root's key, and root's fingerprint must be
                    // whitelisted.
                    verifyChainSignatures(chain);
                    X509Certificate cert = chain[chain.length-1];
                    try {
                        // Lower-case hex of the SHA-256 digest of the DER encoding, 64 characters
                        // long, matching the lower-cased whitelist entries.
                        fingerprint = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())).toLowerCase();
                    } catch (NoSuchAlgorithmException e) {
                        LOGGER.error("Cannot compute certificate fingerprint", e);
                    }
                }
                if (fingerprints.contains(fingerprint)) {
                    return;
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Server SHA-256 fingerprint " + fingerprint + " not whitelisted");
                    }

                    throw new CertificateException(iu.getFormattedString("RestClientFactory.CertificateFingerprintNotTrusted", fingerprint));
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // No issuers are advertised.
                return new X509Certificate[0];
            }
        };
        return trustManager;
    }

    /**
     * Certificate i is verified with the public key of certificate i+1. The last certificate is
     * not verified against anything, and a one-element chain passes unchecked. Failures are
     * wrapped as CertificateException.
     */
    private static void verifyChainSignatures(X509Certificate[] chain) throws CertificateException {
        for (int i = 0; i < chain.length - 1; i++) {
            try {
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }
    }

    /**
     * Certificate checking middleman
     * @param name client name
     * @param whitelistedCertFingerprints a set of fingerprint in HEX format
     * @return jersey client
     * @throws GeneralSecurityException
     */
    public static Client getClientWithWhitelistValidation(String name, Set<String> whitelistedCertFingerprints, boolean failOnUnknownProperties, boolean disableChunkedEncoding, boolean disableGzipEncoding, AutomateApplication app, AutomateConfiguration config) throws GeneralSecurityException {
        Client previousClient = clients.remove(name);
        if (previousClient != null) {
            try {
                if (previousClient != null) {
                    previousClient.close();
                }
            } catch (Exception e) {
                LOGGER.error("Cannot close previous client", e);
            }
        }

        // Null and blank entries are dropped, and the rest are trimmed and lower-cased; for
        // example, " AB12 " becomes "ab12". Other characters such as colons are kept, so entries
        // must be plain hex to equal the computed fingerprint.
        Set<String> fingerprints = new HashSet<>();
        if (whitelistedCertFingerprints != null) {
            for (String fingerprint : whitelistedCertFingerprints) {
                if (fingerprint != null && fingerprint.trim().length() > 0) {
                    fingerprints.add(fingerprint.trim().toLowerCase());
                }
            }
        }

        // With no usable fingerprint, a regular client without pinning is returned instead.
        if (fingerprints.size() == 0) {
            return getClient(name, failOnUnknownProperties, disableChunkedEncoding, disableGzipEncoding, app, config);
        }

        LOGGER.info("Initializing API Client "+name+" with fingerprints=" + String.join(";", fingerprints)+", failOnUnknownProperties="+failOnUnknownProperties);

        SSLContext sslcontext = SSLContext.getInstance("TLS");
        // The pinning trust manager is the only one in this TLS context.
        sslcontext.init(null, new TrustManager[]{getTrustManager(fingerprints)}, new java.security.SecureRandom());

        // This uses the plain JAX-RS builder, so only the properties set below configure the
        // client.
        ClientBuilder clientBuilder = ClientBuilder.newBuilder()
                .sslContext(sslcontext)
                .hostnameVerifier((s1, s2) -> true); //don't verify host name, the certificate fingerprint is checked instead

        Client client = clientBuilder.build();

        client.property(ClientProperties.FOLLOW_REDIRECTS, false); //don't follow redirects automatically
        client.property(ClientProperties.CONNECT_TIMEOUT, (int) config.getApiClientConnectionTimeout()); //connect timeout (milliseconds)
        client.property(ClientProperties.READ_TIMEOUT, (int) config.getApiClientReadTimeout()); //socket read timeout (milliseconds)

        if (!failOnUnknownProperties) {
            JacksonJsonProvider jacksonJsonProvider = new JacksonJaxbJsonProvider();
            jacksonJsonProvider.setMapper(new JodaMapper());
            jacksonJsonProvider.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            client.register(jacksonJsonProvider);
        }


        // Stored so that a later call with the same name closes this client.
        clients.put(name, client);
        return client;
    }

}
