/*
 * Keeps the status of one Nuix licence source current by testing it on a repeating daemon timer.
 * Each timer tick takes a single-permit semaphore, runs the test on a separate daemon thread, and
 * waits for it with a configured timeout, interrupting the thread if it overruns. The test uses
 * the CLS helper or the NMS utilities with this worker's REST client, depending on the source
 * type. After a test, the licence-source response cache is reset. close stops the timer and
 * releases the client.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.ClsUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.ws.rs.client.Client;

public class NuixLicenceSourceWorker extends TimerTask implements Closeable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceWorker.class);
    /**
     * Supplies the localized timeout message that run records on the model when waiting for the
     * ping thread is interrupted.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;
    private NuixLicenseSourceModel model;
    private Client client;

    // Available semaphores and timer
    Semaphore pingServerSemaphore;
    protected Timer timer;


    /**
     * Can be called again to rebuild the client; it closes any previous client first, and a
     * failure there is logged without stopping the new client from being created.
     */
    public void initializeClient()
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
            LOGGER.error("Cannot close previous client", e);
        }


        try
        {
            // The client validates server certificates against the fingerprints whitelisted on
            // this licence source, and the source id is used in the client name.
            client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
                    "NuixLicenseSourceWorker-" + model.getId() + "-worker",
                    model.getWhitelistedCertFingerprints(), schedulerApplication,
                    schedulerApplication.getConfiguration());

        }
        catch (Exception e)
        {
            LOGGER.error("Cannot create client", e);
        }
    }

    public NuixLicenceSourceWorker(SchedulerApplication schedulerApplication,
            NuixLicenseSourceModel licenceSourceModel)
    {
        this.schedulerApplication = schedulerApplication;
        this.model = licenceSourceModel;
        initializeClient();

        // The semaphore has one permit, so at most one ping started by run holds it at a time.
        pingServerSemaphore = new Semaphore(1);

        // The timer thread is a daemon, and the zero delay makes the first test run right away on
        // construction, with later runs at the configured ping interval.
        timer = new Timer(true);
        timer.schedule(this, 0,
                schedulerApplication.getConfiguration().getNuixLicensePingInterval());

    }

    @Override
    public void run()
    {
        // tryAcquire does not block: if the permit is held, this tick is skipped with a warning
        // instead of queueing another ping.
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
                        pingLicenceSource();
                    }
                    catch (Throwable t)
                    {
                        // Throwables are caught inside the thread so that a failed test is logged
                        // and does not end the thread silently.
                        LOGGER.error(model + " ping error", t);
                    }
                }
            });
            pingServerThread.setDaemon(true);
            pingServerThread.setName("Nuix Licence Source - ping");
            pingServerThread.start();

            try
            {
                // Waits at most the configured licence-source timeout. If the thread is still
                // alive, its stack is logged, it is interrupted, and it gets one more timeout of
                // the same length before being reported as stuck.
                pingServerThread.join(
                        schedulerApplication.getConfiguration().getNuixLicenseSourceTimeout());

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

                    pingServerThread.join(
                            schedulerApplication.getConfiguration().getNuixLicenseSourceTimeout());

                    if (pingServerThread.isAlive())
                    {
                        LOGGER.error(model + " ping thread did not interrupt");
                    }

                }
            }
            catch (InterruptedException e)
            {
                LOGGER.error(model + " cannot wait for ping thread to complete", e);
                // If waiting itself is interrupted, the profiles are cleared and the status is
                // reset to a timeout error, so stale details are not shown.
                model.setProfiles(null);
                model.getStatus().reset();
                model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
            }

            // The permit is released on every path after the waits, including after the
            // interrupted-wait handling.
            pingServerSemaphore.release();
        }
        else
        {
            LOGGER.warn(model + " ping lock not available");
        }
    }

    public void pingLicenceSource()
    {
        // A source already in ERROR is retested only when the configuration allows pinging on
        // error.
        if (model.getStatus() != null && State.ERROR.equals(model.getStatus().getCode()) &&
                !schedulerApplication.getConfiguration().getPingNuixLicenseIfError())
        {
            return;
        }

        // When pinging valid sources is turned off in the configuration, no source is tested at
        // all, whatever its state.
        if(!schedulerApplication.getConfiguration().getPingNuixLicenseIfValid())
        {
            return;
        }

        // Test endpoint
        switch (model.getSourceType())
        {
            // Exceptions from either test are swallowed, so a failed test never prevents the cache
            // reset below.
            case CLS:
                try
                {
                    ClsUtils.testLicenceSource(model, true);
                }
                catch (Exception e)
                {}
                break;
            case NMS:
                try
                {
                    schedulerApplication.getNmsUtils().testLicenceSource(model, client, true);
                }
                catch (Exception e)
                {}
                break;
            default:
                break;
        }

        // Resets the NUIX_LICENSE_SOURCES cache entry after each test, so cached licence-source
        // responses are rebuilt on the next read.
        ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");
    }

    @Override
    public void close() throws IOException
    {
        // Each step has its own try, so a failure to cancel the timer still lets the client be
        // closed.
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

}
