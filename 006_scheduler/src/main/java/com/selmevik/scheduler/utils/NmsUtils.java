/*
 * Checks that an NMS license source is reachable and accepts its credentials by calling its
 * license-listing endpoint, and records the outcome on the source's status. testLicenceSource
 * sends a Basic-authenticated request, either a POST with a JSON body or, for relay sources, a
 * GET, and maps the HTTP status and body to an OK message or an error. Once the source type
 * passes, every failure writes an error message to the status and ends in an
 * AuthenticationException. A TLS handshake failure triggers a second probe whose own failure text
 * is folded into that message. When events are requested, a change in the error message is
 * announced through the webhook worker.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.selmevik.automate.utils.models.api.nuixlicensesource.RelayType;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class NmsUtils {

    /**
     * The internationalization utilities (pass in the bundle name to load)
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NmsUtils.class);

    /**
     * Configuration for the current scheduler instance
     */
    private SchedulerConfiguration schedulerConfiguration;
    /**
     * The scheduler application instance
     */
    private SchedulerApplication schedulerApplication;

    /**
     * The configuration is read once here and reused when building the fallback certificate-probe
     * client.
     */
    public NmsUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerApplication.getConfiguration();
    }
    
    /**
     * Tests a {@link NuixLicenseSourceModel} by trying to fetch available licenses.
     *
     * @param licenseSource the {@link NuixLicenseSourceModel} to test
     *
     * @param client the {@link Client} to use
     *
     * @param triggerEvents {@code true} if an event should be triggered when the error message changes
     *
     * @return the result of the operation
     *
     * @throws Exception in case of error
     */
    public String testLicenceSource(NuixLicenseSourceModel licenseSource, Client client, boolean triggerEvents) throws Exception {
        // This stays empty when the source is not currently in error, so any new error counts as a
        // change for event purposes.
        String previousErrorMessage = "";
        if (licenseSource.getStatus() != null && licenseSource.getStatus().getCode() == State.ERROR) {
            previousErrorMessage = licenseSource.getStatus().getMessage();
        }

        if (LOGGER.isDebugEnabled()) LOGGER.debug("Getting available licenses from " + licenseSource);

        // This is thrown before the outer try, so the wrong source type causes no status change
        // and no event.
        if (licenseSource.getSourceType() != SourceType.NMS) {
            throw new IllegalArgumentException("Unexpected License Source type");
        }

        Response response = null;
        try {
            try {
                // A missing or empty password fails before any network call. The outer catch sees
                // an AuthenticationException and does not overwrite this message.
                if (licenseSource.getPassword() == null || licenseSource.getPassword().length() == 0) {
                    licenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
                    throw new AuthenticationException(iu.getString("LicenseUtils.ReenterPassword"));
                }
                String auth = licenseSource.getUsername() + ":" + licenseSource.getPassword();
                // Credentials are sent as HTTP Basic, the Base64 of username:password; for
                // example, user a with password b becomes YTpi.
                String basicToken = Base64.getEncoder().encodeToString(auth.getBytes());

                // The call is a POST to <serverUrl>/api/nurpc/v9/licences/listAvailableLicences
                Map<String, Object> payload = new HashMap<>();
                // The POST body serialises to {"params":[null]}, and only the non-relay path sends
                // it.
                List<Object> params = new ArrayList<>();
                params.add(null);
                payload.put("params", params);

                // Add trailing port
                String baseUrl = "https://" + licenseSource.getServerName() + ":" + licenseSource.getServerPort();
                String licensesEndpoint = "/api/nurpc/v9/licences/listAvailableLicences";

                boolean relay = false;
                // A null relay type is treated the same as NONE.
                if (licenseSource.getRelayType() != null && !RelayType.NONE.equals(licenseSource.getRelayType())) {
                    // With relay the endpoint is a GET to /api/cls/v1/available
                    relay = true;

                    licensesEndpoint = "/api/cls/v1/available";
                }

                // The request accepts JSON and carries the Basic header for both the GET and the
                // POST.
                WebTarget webTarget = client.target(baseUrl + licensesEndpoint);
                Invocation.Builder invocationBuilder = webTarget
                        .request("application/json")
                        .header("Authorization", "Basic " + basicToken);

                // Send request
                if (relay) {
                    response = invocationBuilder.get();
                } else {
                    response = invocationBuilder.post(Entity.json(payload));
                }

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("NMS " + licensesEndpoint + " returned HTTP/" + response.getStatus() + " for user " +
                            licenseSource.getUsername());
                // A 500 body is stored and logged here. Because 500 is neither 200 nor 401, it
                // then reaches the final else below, which replaces the status message with the
                // unexpected-status text and throws.
                if (response.getStatus() == 500) {
                    String error = response.readEntity(String.class);
                    
                    licenseSource.getStatus().setError(error);

                    LOGGER.error("NMS error: " + error);
                }
                if (response.getStatus() == 200) {
                    // The result body is a JSON representation of the available licenses
                    String availableLicenses = response.readEntity(String.class);

                    // Relay sources pass on any 200 response, and the body is not inspected.
                    if (relay) {
                        licenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.Ok"));

                        return iu.getString("LicenseUtils.Ok");
                    } else {
                        // These are plain substring checks on the raw JSON, not parsing. The body
                        // must mention availableProfiles, and a non-empty filter must appear
                        // anywhere in it.
                        if (availableLicenses.contains("availableProfiles")) {
                            if (licenseSource.getFilter() != null && licenseSource.getFilter().length() > 0) {
                                if (!availableLicenses.contains(licenseSource.getFilter())) {
                                    String errorMessage = iu.getFormattedString("LicenseUtils.FilterNotMatched",
                                            licenseSource.getFilter());
                                    licenseSource.getStatus().setError(errorMessage);

                                    throw new AuthenticationException(iu.getFormattedString("LicenseUtils.FilterNotMatched",
                                            licenseSource.getFilter()));
                                }
                            }

                            licenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.Ok"));
                            return iu.getString("LicenseUtils.Ok");
                        } else {
                            LOGGER.error("NMS server returned " + availableLicenses);

                            licenseSource.getStatus().setError(iu.getString("LicenseUtils.UnexpectedResponse"));
                            throw new AuthenticationException(iu.getString("LicenseUtils.UnexpectedResponse"));
                        }
                    }
                } else if (response.getStatus() == 401) {
                    // Unauthorised, may be wrong user or password, or may be wrong Nuix Release.
                    String authenticationHeader = response.getHeaderString("WWW-Authenticate");

                    // A 401 that offers NTLM counts as reachable and gets a separate no-auth OK
                    // message instead of a credential error.
                    if (authenticationHeader != null && authenticationHeader.contains("NTLM")) {
                        licenseSource.getStatus().resetOkMessage(iu.getString("LicenseUtils.OkNoAuth"));
                        return iu.getString("LicenseUtils.OkNoAuth");
                    } else {
                        licenseSource.getStatus().setError(iu.getString("LicenseUtils.IncorrectUsernamePassword"));
                        throw new AuthenticationException(iu.getString("LicenseUtils.IncorrectUsernamePassword"));
                    }
                } else {
                    // This branch covers every status other than 200 and 401, including 500.
                    String errorMessage = iu.getFormattedString("LicenseUtils.UnexpectedStatus", "" + response.getStatus());
                    licenseSource.getStatus().setError(errorMessage);

                    throw new AuthenticationException(iu.getFormattedString("LicenseUtils.UnexpectedStatus", response.getStatus()));
                }
            } catch (javax.ws.rs.ProcessingException ex) {
                LOGGER.error("Cannot test NMS license", ex);

                Exception certificateFingerprintException = null;
                // The probe client accepts only a fingerprint no certificate will match, so its
                // handshake is expected to fail. Its exception text then becomes part of the error
                // message.
                if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
                    // Try looking for the trust store fingerprint
                    HashSet<String> dummyFingerprints = new HashSet<>();
                    dummyFingerprints.add("Invalid");

                    Response certificateResponse = null;
                    try {
                        Client dummyClient = DropwizardRestClientFactory.
                                getClientWithWhitelistValidation("NmsUtils-" + licenseSource.getId() + "-dummy",
                                        dummyFingerprints, schedulerApplication, schedulerConfiguration);

                        WebTarget webTarget = dummyClient.target("https://" + licenseSource.getServerName() + ":" +
                                licenseSource.getServerPort());

                        Invocation.Builder invocationBuilder = webTarget
                                .request("application/json");

                        certificateResponse = invocationBuilder.get();
                    } catch (Exception dummyEx) {
                        // The failure of the dummy request describes the server certificate
                        certificateFingerprintException = dummyEx;
                    } finally {
                        // The probe's response is closed if one was returned, and its body is
                        // never read.
                        if (certificateResponse != null) {
                            certificateResponse.close();
                        }
                    }
                }

                String errorMessage;
                // There are three outcomes. A cause plus probe text gets the fingerprint message,
                // a cause without probe text gets the generic message with the exception text, and
                // no cause gets the protocol-response message.
                if (ex.getCause() != null) {
                    if (certificateFingerprintException != null) {
                        errorMessage = iu.getFormattedString("LicenseUtils.CouldNotInitializeServerWithFingerprint",
                                ex.getLocalizedMessage(), certificateFingerprintException.getLocalizedMessage());
                    } else {
                        errorMessage = iu.getFormattedString("LicenseUtils.CouldNotInitializeServer", ex.getLocalizedMessage());
                    }
                } else {
                    errorMessage = iu.getString("LicenseUtils.CouldNotInitializeServer.IncorrectProtocolResponse");
                }
                licenseSource.getStatus().setError(errorMessage);
                throw new AuthenticationException(errorMessage);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (Exception e) {
            // Only exceptions other than AuthenticationException get the cannot-connect status
            // text here. AuthenticationExceptions already set their own message before being
            // thrown.
            if (!(e instanceof AuthenticationException)) {
                licenseSource.getStatus().setError(iu.getFormattedString("LicenseUtils.CannotConnectToNms",
                        FormattingUtils.getExceptionPrintableMessage(e)));
            }
            
            if (triggerEvents) {
                String currentErrorMessage = licenseSource.getStatus().getMessage();
                
                // Events fire only when the message changes, so repeated failures with the same
                // text send a single event. The source is first passed through the security policy
                // as the system user, and that result is what gets sent.
                if (!currentErrorMessage.equals(previousErrorMessage)) {
                    NuixLicenseSource eventResult = SchedulerApplication.getInstance().getSecurityPolicyUtil()
                            .setUserPermissions(new SystemBearerUser(), licenseSource);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_ERROR, eventResult);
                }
            }
            
            // AuthenticationExceptions are rethrown unchanged so their specific message reaches
            // the caller. Anything else is wrapped with the same cannot-connect text that was
            // written to the status.
            if (e instanceof AuthenticationException) {
                throw e;
            } else {
                LOGGER.error("Cannot connect to NMS license", e);

                throw new AuthenticationException(iu.getFormattedString("LicenseUtils.CannotConnectToNms",
                        FormattingUtils.getExceptionPrintableMessage(e)));
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
