package com.selmevik.automate.utils.utils.server.license;

import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Status;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.NotImplementedException;

/**
 * API Wrapper for Server requests.
 *
 * Provides basic functions to access Server REST services via HTTP/JSON, covering Licensing and
 * utilization records.
 */
public class ServerRestClient implements Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerRestClient.class);

    /**
     * Transient, so this field is left out of Java serialization.
     */
    protected transient InternationalizationUtils iu =
            InternationalizationUtils.getInstance("WorkflowText");

    private Client client;

    private final static String licenseInfoUri = "/server/license";
    private final static String utilizationUriPrefix = "/server/utilization/";

    /**
     * The default target, or the system property selmevik.licenceServer when set. The five-argument
     * constructor assigns baseUri after delegating, which overrides this value.
     */
    private String baseUri = System.getProperty("selmevik.licenceServer", "https://api.licensing.example");
    private String licenseId;
    private String licenseKey;
    private String encryptionKey;
    private DiagnosticLevel diagnosticLevel;

    /**
     * Constructor with a custom Server REST Service Uri
     *
     * @param baseUri           Base Server REST Service Uri
     * @param id                License identifier
     * @param key               License key
     * @param encryptionKey     Encryption key for Utilization Records anonymization
     * @param diagnosticLevel   Diagnostic level
     */
    public ServerRestClient(String baseUri, String id, String key,
                            String encryptionKey, DiagnosticLevel diagnosticLevel) {
        // this(...) must be the first statement, so the custom baseUri can only be set afterwards.
        this(id, key, encryptionKey, diagnosticLevel);

        this.baseUri = baseUri;
    }

    /**
     * Constructor using the default Server REST Service Uri
     *
     * @param id                License identifier
     * @param key               License key
     * @param encryptionKey     Encryption key for Utilization Records anonymization
     * @param diagnosticLevel   Diagnostic level
     */
    public ServerRestClient(String id, String key, String encryptionKey,
                            DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
        this.encryptionKey = encryptionKey;

        licenseId = id;
        licenseKey = key;

        // Each instance owns its own Client; close() releases it.
        client = ClientBuilder.newClient();
    }

    /**
     * Set diagnostic level for Utilization Records
     *
     * @param diagnosticLevel    Diagnostic level
     */
    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }

    /**
     * Set encryption key for Utilization Records anonymization
     *
     * @param encryptionKey    encryption key
     */
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * Generic method for invoking a POST or PUT
     *
     * @throws IOException if the invocation or the mapping could not be made
     */
    public <ResponseType, RequestType> ResponseType callApi(String url,
                                                            String method,
                                                            RequestType requestData,
                                                            GenericType<ResponseType> entityType)
            throws IOException {
        Response response = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + " " + url);
        }

        try {
            // A missing key fails before any request is made, so the server is never contacted
            // without credentials.
            if ((licenseKey == null) || (licenseKey.length() == 0)) {
                throw new IOException("License key must be re-entered");
            }

            WebTarget webTarget = client.target(baseUri + url);

            // The header is "ApiKey id:key", for example id "L1" and key "K9" give "ApiKey L1:K9".
            // A null licenseId is sent as the text "null".
            Invocation.Builder invocationBuilder = webTarget
                    .request(MediaType.APPLICATION_JSON)
                    .header(HttpHeaders.AUTHORIZATION, "ApiKey " + licenseId + ":" + licenseKey);

            // A null method throws NullPointerException in the switch. Like every exception in
            // this block, it is caught below and rethrown as IOException carrying only the
            // message.
            switch (method) {
                case HttpMethod.POST:
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case HttpMethod.PUT:
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API with body");
            }

            // 403 maps to the localized invalid id or key text. Only 200, 201 and 202 count as
            // success, so 204 or a redirect is treated as an error.
            if (response.getStatus() == 403) {
                throw new IOException(iu.getString("Licence.Format.InvalidIdOrKey"));
            } else if ((response.getStatus() != 200)
                    && (response.getStatus() != 201)
                    && (response.getStatus() != 202)) {
                // The entity is buffered so the body can be read into the error message before the
                // response is closed.
                response.bufferEntity();

                String stringResponse = response.readEntity(String.class);

                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            } else {
                String stringResponse = response.readEntity(String.class);

                // The JSON is mapped to the raw type, so the generic arguments of entityType are
                // not used.
                ResponseType responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());

                return responseData;
            }
        } catch (Exception e) {
            // This variant logs only the message, while the GET/DELETE variant logs the stack
            // trace. Both rethrow without the cause.
            LOGGER.error("Cannot query License Services API, " + e.getMessage());

            throw new IOException(e.getMessage());
        } finally {
            // The response is closed on every path, after its body has been read.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Generic method for invoking a GET or DELETE
     *
     * @throws IOException if the invocation or the mapping could not be made
     */
    public <ResponseType, RequestType> ResponseType callApi(String url,
                                                            String method,
                                                            GenericType<ResponseType> entityType)
            throws IOException {
        Response response = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(method + " " + url);
        }

        try {
            if ((licenseKey == null) || (licenseKey.length() == 0)) {
                throw new IOException("License key must be re-entered");
            }

            WebTarget webTarget = client.target(baseUri + url);

            Invocation.Builder invocationBuilder = webTarget
                    .request(MediaType.APPLICATION_JSON)
                    .header(HttpHeaders.AUTHORIZATION, "ApiKey " + licenseId + ":" + licenseKey);

            switch (method) {
                case HttpMethod.GET:
                    response = invocationBuilder.get();
                    break;
                case HttpMethod.DELETE:
                    response = invocationBuilder.delete();
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API without body");
            }

            if (response.getStatus() == 403) {
                throw new IOException(iu.getString("Licence.Format.InvalidIdOrKey"));
            } else if ((response.getStatus() != 200)
                    && (response.getStatus() != 201)
                    && (response.getStatus() != 202)) {
                response.bufferEntity();

                String stringResponse = response.readEntity(String.class);

                // url already starts with "/", so the logged address shows a doubled slash, unlike
                // the requested one.
                LOGGER.error(baseUri + "/" + url + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            } else {
                String stringResponse = response.readEntity(String.class);

                ResponseType responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());

                return responseData;
            }
        } catch (Exception e) {
            LOGGER.error("Cannot query License Services API", e);

            throw new IOException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Get the licence information from the Server
     *
     * @throws IOException if the invocation could not be made
     */
    public LicenceInfo getLicenseInfo() throws IOException {
        LicenceInfo response = callApi(licenseInfoUri, HttpMethod.GET, new GenericType<LicenceInfo>() {
        });

        return response;
    }

    /**
     * Track a basic event
     *
     * @throws IOException if the invocation could not be made
     */
    public Status trackEvent(EventInfo event) throws IOException {
        // Events are posted to the same path that getLicenseInfo reads with GET.
        Status response = callApi(licenseInfoUri, HttpMethod.POST, event, new GenericType<Status>() {
        });

        return response;
    }

    /**
     * Track Utilization Records according to the diagnostic level.
     *
     * @throws IOException if the invocation could not be made
     */
    public Status trackUtilizationRecords(UtilizationRecords utilizationRecords) throws IOException {
        UtilizationRecords encryptedUtilizationRecords = null;

        // A null diagnosticLevel throws NullPointerException here. REQUIRED sends only the
        // transfers, and only when there is at least one.
        if (diagnosticLevel.equals(DiagnosticLevel.REQUIRED)) {
            Set<Transfer> transfers = utilizationRecords.getTransfers();

            if ((transfers != null)
                    && (transfers.size() > 0)) {
                encryptedUtilizationRecords = new UtilizationRecords();

                encryptedUtilizationRecords.setTransfers(utilizationRecords.getTransfers());
            }
        } else if (diagnosticLevel.equals(DiagnosticLevel.ENHANCED)
                || diagnosticLevel.equals(DiagnosticLevel.OPTIONAL)) {
            // ENHANCED and OPTIONAL send a clone whose sensitive properties are encrypted with
            // encryptionKey.
            encryptedUtilizationRecords = utilizationRecords.clone();

            encryptedUtilizationRecords.encryptSensitiveProperties(encryptionKey, diagnosticLevel, false);

            // Override licenseId of each session with the client's license id.
            if (encryptedUtilizationRecords.getSessions() != null) {
                // Every session is tagged with this client's licenseId, whatever it held before.
                for (Session session : encryptedUtilizationRecords.getSessions()) {
                    session.setLicenseId(licenseId);
                }
            }
        }

        // Any other level, or REQUIRED with no transfers, sends nothing and returns a new Status
        // without contacting the server.
        if (encryptedUtilizationRecords != null) {
            // The prefix ends in "/", so the POST goes to baseUri + "/server/utilization/".
            Status response = callApi(utilizationUriPrefix, HttpMethod.POST, encryptedUtilizationRecords, new GenericType<Status>() {
            });

            return response;
        } else {
            return new Status();
        }
    }

    /**
     * Close API client
     */
    @Override
    public void close() throws IOException {
        if (this.client != null) {
            try {
                // Close failures are logged and not rethrown, so close() itself only fails if the
                // signature's IOException is thrown elsewhere.
                this.client.close();
            } catch (Exception e) {
                LOGGER.error("Cannot close client", e);
            }
        }
    }
}
