/*
 * Keeps the OpenID discovery document and signing-key provider of one OIDC or Microsoft user
 * service loaded and refreshed. A daemon timer triggers run every 60 seconds, and run performs the
 * fetch on a separate thread under a one-permit semaphore with a 60-second wait, an interrupt, and
 * a second wait. pingWellKnownConfiguration builds the discovery URL from the service type, reads
 * it as JSON with this worker's client, and, when it takes a new document, rebuilds the JWK
 * provider from its jwks_uri and notifies the matching OidcUserServiceClient. setOidcUserService
 * swaps the model under the same semaphore and refreshes at once.
 */
package com.selmevik.scheduler.workers;

import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.selmevik.automate.utils.models.api.user.UserServiceType;
import com.selmevik.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class OidcUserServiceWorker extends TimerTask implements Closeable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcUserServiceWorker.class);
    /**
     * Supplies the localized invalid-document and timeout messages that are written to the model's
     * status.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;
    /**
     * Replaced by setOidcUserService while the semaphore is held, so a swap never happens in the
     * middle of a refresh that holds the permit.
     */
    private OidcUserService model;

    // Available semaphores and timer
    Semaphore pingServerSemaphore;
    protected Timer timer;


    private Client client;

    /**
     * Built by loadJwtKeys from the jwks_uri of the current discovery document; it becomes null
     * when that URI is not a valid URL.
     */
    private JwkProvider jwkProvider;

    /**
     * Starts as an empty map and is replaced by each newly fetched discovery document; readers get
     * the stored map itself from getWellKnownConfiguration.
     */
    private Map<String, Object> wellKnownConfiguration;

    private void initializeClient()
    {
        try
        {
            if (client != null)
            {
                client.close();
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to close client", e);
        }

        try
        {
            // Unlike the licence-source worker, this client is created without certificate
            // fingerprint whitelisting.
            client = DropwizardRestClientFactory.getClient("OIDCAuthenticationServiceWorker-" + model.getId(),
                    schedulerApplication, schedulerApplication.getConfiguration());
        }
        catch (Exception e)
        {
            LOGGER.error("Cannot create client", e);
        }
    }

    public OidcUserServiceWorker(SchedulerApplication schedulerApplication, OidcUserService model)
    {
        this.schedulerApplication = schedulerApplication;
        this.model = model;
        this.wellKnownConfiguration = new HashMap<>();
        this.pingServerSemaphore = new Semaphore(1);
        initializeClient();
        this.timer = new Timer(true);
        // The first refresh runs immediately and later ones follow every 60 seconds on the daemon
        // timer thread.
        this.timer.schedule(this, 0, 60 * 1000);
    }

    public void setOidcUserService(OidcUserService model)
    {
        // Blocks until any refresh started by run releases the permit, then swaps the model and
        // refreshes on the caller's thread while still holding the permit.
        pingServerSemaphore.acquireUninterruptibly();
        this.model = model;
        try
        {
            pingWellKnownConfiguration();
        }
        catch (Throwable t)
        {
            LOGGER.error(model + " ping error", t);
            // Here model is the parameter just assigned to the field, so the error is recorded on
            // the new service.
            model.getStatus().setError("Unable to ping, " + ExceptionUtils.getExceptionPrintableMessage(t));
        }
        pingServerSemaphore.release();
    }

    public Map<String, Object> getWellKnownConfiguration()
    {
        return wellKnownConfiguration;
    }

    public JwkProvider getJwkProvider() {
        return this.jwkProvider;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            if (timer != null)
            {
                timer.cancel();
            }
        }
        catch (Exception e)
        {
            LOGGER.warn(model + " cannot cancel timer");
        }

        try
        {
            if (client != null)
            {
                client.close();
            }
        }
        catch (Exception e)
        {
            LOGGER.warn(model + " cannot close client");
        }
    }

    @Override
    public void run()
    {
        // Because setOidcUserService also takes this permit, a timer tick that finds it held is
        // skipped with a warning.
        boolean lockAvailable = pingServerSemaphore.tryAcquire();
        if (lockAvailable)
        {
            Thread pingServerThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        pingWellKnownConfiguration();
                    }
                    catch (Throwable t)
                    {
                        LOGGER.error(model + " ping error", t);
                        model.getStatus().setError("Unable to ping, " + ExceptionUtils.getExceptionPrintableMessage(t));
                    }
                }
            });
            pingServerThread.setDaemon(true);
            pingServerThread.setName("Authentication Service (" + model.getName() + ") - ping");
            pingServerThread.start();

            try
            {
                // Waits up to 60 seconds; if the thread is still alive, its stack is logged, it is
                // interrupted, and it gets another 60 seconds, so one tick can block the timer
                // thread for about two minutes.
                pingServerThread.join(60 * 1000);

                if (pingServerThread.isAlive())
                {
                    LOGGER.error(model + " ping did not complete");

                    LOGGER.warn(model + " stack trace:");
                    for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace())
                    {
                        LOGGER.warn("\t" + stackTraceElement.toString());
                    }

                    LOGGER.warn(model + " Interrupting");
                    pingServerThread.interrupt();

                    pingServerThread.join(60 * 1000);

                    if (pingServerThread.isAlive())
                    {
                        LOGGER.error(model + " ping thread did not interrupt");
                    }
                }
            }
            catch (InterruptedException e)
            {
                LOGGER.error(model + " cannot wait for ping thread to complete", e);
                // The timeout error replaces the status when the timer thread is interrupted while
                // waiting.
                model.getStatus().reset();
                model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
            }

            pingServerSemaphore.release();
        }
        else
        {
            LOGGER.warn(model + " ping lock not available");
        }
    }

    private void pingWellKnownConfiguration()
    {
        // Looks up the client registered for this service id, so the refresh can push a new
        // document to it.
        pingWellKnownConfiguration(schedulerApplication.getUsersResource().getOidcUserServiceClient(model.getId()));
    }

    public void pingWellKnownConfiguration(OidcUserServiceClient oidcUserServiceClient)
    {
        String wellKnownConfigurationUri = null;
        // Any service type other than OIDC or MICROSOFT leaves the URI null.
        if (model.getUserServiceType() == UserServiceType.OIDC)
        {
            wellKnownConfigurationUri = model.getWellKnownConfiguration();
        }
        else if (model.getUserServiceType() == UserServiceType.MICROSOFT)
        {
            // A MICROSOFT service type requires the model to be a MicrosoftUserService instance
            // for this cast.
            MicrosoftUserService microsoftUserService = (MicrosoftUserService) model;
            // The URL is the authority URL, then the tenant, then the path. With authority A and
            // tenant T, a V1 service uses A + T + "/.well-known/openid-configuration", and any
            // other version inserts "/v2.0" before that path.
            String openIdConfiguration = microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1
                    ? "/.well-known/openid-configuration"
                    : "/v2.0/.well-known/openid-configuration";

            wellKnownConfigurationUri =
                    microsoftUserService.getAuthorityUrl() + microsoftUserService.getTenant()
                            + openIdConfiguration;
        }

        Map<String, Object> updatedWellKnownConfiguration = null;

        // Without a client no request is made and the updated document stays null, so the stored
        // document is kept.
        if (client != null)
        {
            WebTarget webTarget = client.target(wellKnownConfigurationUri);

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            Response response = invocationBuilder.get();

            // A non-200 response records its status code and body as the service error and leaves
            // the updated document null.
            if (response.getStatus() != Status.OK.getStatusCode())
            {
                String error = response.readEntity(String.class);
                model.getStatus()
                        .setError(iu.getFormattedString("UserService.OIDC.InvalidWellKnownConfiguration",
                                response.getStatus(), error));
            }
            else
            {
                updatedWellKnownConfiguration = response.readEntity(Map.class);
            }
        }

        // A new document is taken whenever one was read, because the check compares map
        // references, not contents. A failed read keeps the previous document and its key
        // provider.
        if (wellKnownConfiguration == null ||
                (updatedWellKnownConfiguration != null &&
                        updatedWellKnownConfiguration != wellKnownConfiguration))
        {
            wellKnownConfiguration = updatedWellKnownConfiguration;
            loadJwtKeys();

            if (oidcUserServiceClient != null)
            {
                // The client is passed this worker, so it can read the new document and key
                // provider through the getters.
                oidcUserServiceClient.updateWellKnownConfiguration(this);
            }
        }
    }

    private void loadJwtKeys()
    {
        try
        {
            // Reads jwks_uri from the current document through toString, so the document must
            // contain that entry.
            this.jwkProvider = new UrlJwkProvider(new URL(wellKnownConfiguration.get("jwks_uri").toString()));
        }
        catch (MalformedURLException e)
        {
            this.jwkProvider = null;
            LOGGER.error("Cannot load JWK Provider", e);
        }
    }
}
