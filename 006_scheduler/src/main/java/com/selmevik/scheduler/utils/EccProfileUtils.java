/*
 * Checks whether an ECC profile, saved or draft, can reach and log in to its server. It validates
 * the profile's fields, sends one Basic-authenticated GET for the case list and turns the outcome
 * into a localized message. Every failure sets an error on the profile's status object and also
 * throws, so callers can read the reason from either place; success resets the status to an OK
 * message and returns the same text. When a TLS handshake fails, a second request through a client
 * with a one-entry fingerprint whitelist tries to capture a certificate-specific error for the
 * message.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Stateless apart from its fields, so one instance can test any number of profiles in turn; each
 * call mutates only the profile passed in.
 */
public class EccProfileUtils
{
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccProfileUtils.class);
    /**
     * Supplies the profile resource, which decides draft versus stored and hands out worker
     * clients, and the configuration used to build new clients.
     */
    private SchedulerApplication schedulerApplication;
    private static final String healthCheckEndpoint = "api/ecc/v2/service";

    public EccProfileUtils(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * This method check the connectivity to an ECC server.
     *
     * @param eccProfile the object of ECC profile to test
     * @return the connection successful message
     * @throws Exception specific to error
     */
    public String testEccDetails(EccProfileModel eccProfile) throws Exception
    {
        String ping = "{\"action\":\"ping\"}";
        // Checks run in order and the first failing one wins: a null profile has no status to
        // write to, so it only throws.
        if (eccProfile == null)
            throw new IOException(iu.getString("EccRestClient.CannotQuery"));
        else if (eccProfile.getPassword() == null || eccProfile.getPassword().length() == 0)
        {
            // The status message is set first and then read back into the exception, so the
            // profile and the exception always carry the same text.
            eccProfile.getStatus().setError(iu.getString("EccProfile.ReenterPassword"));
            throw new AuthenticationException(eccProfile.getStatus().getMessage());
        }
        else if (eccProfile.getSyncWithAd() != null && eccProfile.getSyncWithAd() && (
                (eccProfile.getDeployBeforeCollection() != null && eccProfile.getDeployBeforeCollection()) || (
                        eccProfile.getRemoveAfterCollection() != null && eccProfile.getRemoveAfterCollection())) &&
                ((eccProfile.getRemoteAgentPassword() == null || eccProfile.getRemoteAgentPassword().length() == 0)))
        {
            // The remote agent password is required only when AD sync is on and deploy-before or
            // remove-after collection is on; a null Boolean counts as off.
            eccProfile.getStatus().setError(iu.getString("EccProfile.ReenterRemoteDeploymentPassword"));
            throw new AuthenticationException(eccProfile.getStatus().getMessage());
        }

        // Adds a trailing slash only when missing, so 'x' becomes 'x/' while 'x/' stays unchanged;
        // a null URL passes through and is rejected inside the try block.
        String url = (eccProfile.getServerUrl() == null || eccProfile.getServerUrl().endsWith("/")) ? eccProfile.getServerUrl() :
                eccProfile.getServerUrl() + "/";
        Response response = null;
        // A stored profile is tested through its worker's client, the lookup EccRestClient's first
        // constructor makes. A draft has no worker: it gets a client built as the worker builds
        // one, closed after the test.
        boolean draft = eccProfile.getId() == null || this.schedulerApplication.getEccProfileResource().getEccProfile(eccProfile.getId()) == null;
        Client testClient = null;
        try
        {
            testClient = draft ? DropwizardRestClientFactory.getClientWithWhitelistValidation("EccTestClient-draft",
                    eccProfile.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration())
                    : this.schedulerApplication.getEccProfileResource().getWorkerClient(eccProfile.getId());
            // The token is Base64 of 'username:password' encoded with the platform default
            // charset; a null username becomes the text 'null'.
            String token = Base64.getEncoder().encodeToString(
                    (eccProfile.getUsername() + ":" + eccProfile.getPassword()).getBytes());
            // This check runs after the client is obtained and inside the try block, so the
            // finally block still closes a draft's client when the URL is empty.
            if (eccProfile.getServerUrl() == null || eccProfile.getServerUrl().equals(""))
            {
                eccProfile.getStatus().setError(iu.getString("EccRestClient.InvalidUrl"));
                throw new IOException(iu.getString("EccRestClient.InvalidUrl"));
            }
            // Reading the case list proves both reachability and valid credentials in one call.
            WebTarget webTarget = testClient.target(url + "api/ecc/v2/cases");
            Invocation.Builder invocationBuilder =
                    webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Basic " + token);
            response = invocationBuilder.get();
            // The server's error body is logged here, but the non-200 check below still replaces
            // the status error with the generic message and throws.
            if (response.getStatus() == 500)
            {
                String error = response.readEntity(String.class);
                eccProfile.getStatus().setError(error);
                LOGGER.error("ECC Profile error: " + error);
            }
            if (response.getStatus() == 401)
            {
                eccProfile.getStatus().setError(iu.getString("EccRestClient.InvalidUserPass"));
                throw new IOException(iu.getString("EccRestClient.InvalidUserPass"));
            }
            if (response.getStatus() != 200)
            {
                eccProfile.getStatus().setError(iu.getString("EccRestClient.CannotQuery"));
                throw new IOException(iu.getString("EccRestClient.CannotQuery"));
            }
            eccProfile.getStatus().resetOkMessage(iu.getString("EccRestClient.ConnectionSuccessful"));
            return iu.getString("EccRestClient.ConnectionSuccessful");
        }
        catch (ProcessingException e)
        {
            //Try a dummy connection to still raise an SSLHandshakeException but with a whitelist reason from ECC side.

            //We want to give information about certificate exceptions.
            Exception certificateFingerprintException = null;
            // Only a handshake failure triggers the extra request. Any exception from the dummy
            // client's GET is kept for the final message, and a response, if one arrives, is
            // simply closed.
            if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException)
            {
                HashSet<String> dummyFingerprints = new HashSet<>();
                dummyFingerprints.add("Invalid");
                Response certificateResponse = null;
                Client dummyClient = null;
                try
                {
                    dummyClient = DropwizardRestClientFactory
                            .getClientWithWhitelistValidation("EccTestClient-" + eccProfile.getId() + "dummy",
                                    dummyFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
                    WebTarget webTarget = dummyClient.target(url);
                    Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

                    certificateResponse = invocationBuilder.get();
                }
                catch (Exception ex)
                {
                    certificateFingerprintException = ex;
                }
                finally
                {
                    if (certificateResponse != null)
                        certificateResponse.close();
                    if (dummyClient != null)
                        dummyClient.close();
                }
            }
            // SSLHandshakeException is not a RuntimeException, so this branch handles other
            // causes, such as a malformed credential header.
            if (e.getCause() != null &&
                    e.getCause() instanceof RuntimeException)
            {
                try
                {
                    // A null message on the nested exception throws NullPointerException, which is
                    // swallowed below. The IOException thrown inside this block is not caught
                    // there, so it leaves the method as an IOException instead of an
                    // AuthenticationException.
                    if (e.getCause().getCause() instanceof IllegalArgumentException &&
                            e.getCause().getCause().getMessage().contains("invalid start or end"))
                    {
                        eccProfile.getStatus().setError(iu.getString("EccRestClient.InvalidUserPass"));
                        throw new IOException(iu.getString("EccRestClient.InvalidUserPass"));
                    }
                }
                catch (NullPointerException ex)
                {
                    //Do nothing.
                }
            }

            String errorMessage;
            // With a captured certificate error, the message pairs the outer exception text with
            // that detail. Otherwise it uses the printable form of the cause, or of the exception
            // itself when there is no cause.
            if (e.getCause() != null)
            {
                //Had a prior exception;
                //Use the fingerprint details if the dummy connection produced any
                if (certificateFingerprintException != null)
                   errorMessage = iu.getFormattedString("EccRestClient.CouldNotInitializeServerWithFingerprint",
                           e.getLocalizedMessage(),certificateFingerprintException.getLocalizedMessage());
                else errorMessage = iu.getFormattedString("EccRestClient.CouldNotInitializeServer",
                        ExceptionUtils.getExceptionPrintableMessage(e.getCause()));
            }
            else
            {
                errorMessage = iu.getFormattedString("EccRestClient.CouldNotInitializeServer",
                        ExceptionUtils.getExceptionPrintableMessage(e));
            }
            eccProfile.getStatus().setError(errorMessage);
            throw new AuthenticationException(errorMessage);
        }
        finally
        {
            // Only a draft's client is closed here; a stored profile's worker client comes from
            // the resource and stays open.
            if (response != null)
                response.close();
            if (draft && testClient != null)
                testClient.close();
        }
    }
}
