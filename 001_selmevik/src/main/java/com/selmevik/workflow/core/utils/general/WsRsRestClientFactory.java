/*
 * Builds JAX-RS clients, either plain or with an SSL context whose server check accepts a chain
 * only when its last certificate has a SHA-256 fingerprint in a given set.
 * getClientWithWhitelistValidation normalizes the fingerprints and builds the trust manager
 * through getTrustManager. It keeps each pinned client in a static map by name and closes the one
 * it replaces.
 */
package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.xml.bind.DatatypeConverter;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

public final class WsRsRestClientFactory
{
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(WsRsRestClientFactory.class);

	private static final InternationalizationUtils messages = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Pinned clients by name; an entry is replaced and closed on the next call with the same name.
	 */
	private static final Map<String, Client> clients = new HashMap<>();

	/**
	 * Collects the X509 trust managers of the JVM's default factory, initialized with the default
	 * key store. It returns a manager that defers to them for client certificates and checks
	 * server chains against the fingerprints, which must be lowercase hex to match.
	 */
	public static X509TrustManager getTrustManager(final Set<String> fingerprints) throws NoSuchAlgorithmException, KeyStoreException {
		final List<X509TrustManager> jvmTrustmanagers = new ArrayList<>();

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);

		for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Trust manager: " + trustManager);
			}
			if (trustManager instanceof X509TrustManager) {
				final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
				jvmTrustmanagers.add(x509TrustManager);
			}
		}

		final X509TrustManager trustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				// client certificates are accepted if any JVM trust manager accepts them
				boolean certificateTrusted = false;
				CertificateException exception = null;
				// Every JVM manager is tried; one success is enough, and the last failure is
				// rethrown only when none of them accepted.
				for (final X509TrustManager jvmTrustmanager : jvmTrustmanagers) {
					try {
						jvmTrustmanager.checkClientTrusted(chain, authType);
						certificateTrusted = true;
					} catch (final CertificateException e) {
						LOGGER.warn("Client not trusted by JVM");
						exception = e;
					}
				}
				if (!certificateTrusted) {
					throw exception;
				}
			}

			@Override
			public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				String fingerprint = null;
				// Each certificate must be signed by the key of the next one; a broken link
				// rejects the chain before any fingerprint is computed.
				for (int i = 0; i < chain.length - 1; i++) {
					try {
						chain[i].verify(chain[i + 1].getPublicKey());
					} catch (final GeneralSecurityException e) {
						throw new CertificateException(e);
					}
				}
				// An empty chain leaves the fingerprint null, and so does a missing SHA-256
				// algorithm. The set built by getClientWithWhitelistValidation never holds null,
				// so both cases reach the exception below.
				if (chain.length > 0) {
					final X509Certificate cert = chain[chain.length - 1];
					try {
						// the last certificate of the chain is matched by the SHA-256 fingerprint of its encoded form
						fingerprint = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())).toLowerCase();
					} catch (final NoSuchAlgorithmException e) {
						LOGGER.error("Cannot compute certificate fingerprint", e);
					}
				}
				if (fingerprints.contains(fingerprint)) {
					return;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Server SHA-256 fingerprint " + fingerprint + " not whitelisted");
				}
				throw new CertificateException(messages.getFormattedString("RestClientFactory.CertificateFingerprintNotTrusted", fingerprint));
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// No issuers are advertised; acceptance rests only on the checks in the two
				// methods above.
				return new X509Certificate[0];
			}
		};
		return trustManager;
	}

	public static Client getClientWithWhitelistValidation(final String name, final Set<String> whitelistedCertFingerprints, boolean multipartFeature)
		throws GeneralSecurityException
	{
		// The old client under this name leaves the map first, so it is gone even when the new
		// client is not stored.
		Client previousClient = clients.remove(name);
		if (previousClient != null) {
			try {
				if (previousClient != null) {
					previousClient.close();
				}
			} catch (final Exception e) {
				LOGGER.error("Cannot close previous client", e);
			}
		}
		final Set<String> fingerprints = new HashSet<>();
		if (whitelistedCertFingerprints != null) {
			for (final String fingerprint : whitelistedCertFingerprints) {
				// Blank entries are dropped and the rest trimmed and lowercased, so " AB12 "
				// becomes "ab12" and can match the lowercase hex computed in checkServerTrusted.
				if (fingerprint != null && fingerprint.trim().length() > 0) {
					fingerprints.add(fingerprint.trim().toLowerCase());
				}
			}
		}
		// With no usable fingerprint a default client is returned and not stored in the map.
		if (fingerprints.size() == 0) {
			if (multipartFeature)
				return ClientBuilder.newBuilder().register(MultiPartFeature.class).build();
			else
				return ClientBuilder.newClient();
		}

		LOGGER.info("Initializing API Client " + name + " with fingerprints=" + String.join(";", fingerprints));
		final SSLContext sslcontext = SSLContext.getInstance("TLS");
		sslcontext.init(null, new TrustManager[] { getTrustManager(fingerprints) }, new SecureRandom());

		// The host name verifier accepts every name, so the fingerprint match in the trust manager
		// is the only server check.
		ClientBuilder builder = ClientBuilder.newBuilder().sslContext(sslcontext).hostnameVerifier((s1, s2) -> true);

		if (multipartFeature)
			builder = builder.register(MultiPartFeature.class);

		final Client client = builder.build();
		// Turns off Jersey's automatic following of redirects for this client.
		client.property("jersey.config.client.followRedirects", false);
		clients.put(name, client);
		return client;
	}
}
