/*
 * Periodically checks one ECC profile and keeps in-memory copies of its configurations and
 * computers. The constructor builds a REST client from the profile's whitelisted certificate
 * fingerprints, then schedules this task on its own daemon timer with no initial delay and a
 * period of interval milliseconds (10000 by default). Each run starts a separate ping thread that
 * tests the profile details and then refreshes both caches. Meanwhile the timer thread waits up to
 * 30 seconds, interrupts a stuck ping and waits up to 30 more. Callers read the caches through the
 * public getters, and setModel swaps the profile and rebuilds the client.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Purpose;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.EccRestClient;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.ws.rs.client.Client;

public class EccWorker extends TimerTask implements Closeable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceWorker.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;
    private EccProfileModel model;

    /**
     * Has a single permit that is held for the whole of run(), so a call that finds it taken skips
     * its ping instead of starting a second thread.
     */
    private Semaphore pingServerSemaphore;

    // Client configured with whitelisted certs
    private Client client;
    /**
     * Wraps the client field, so it is rebuilt whenever the client is; both cache updates make
     * their remote calls through it.
     */
    private EccRestClient restClient;

    protected Timer timer;

    private long interval;

    // In-memory cached configurations of the profile
    private List<Configuration> profileConfigurationCache;
    // In-memory cached computers belonging to the profile
    private Map<String, Computer> cachedComputers;

    private Long lastUpdate;

    /**
     * Closes the current client before building a replacement named after the profile id. Failures
     * in either step are only logged, so callers never get an exception from here.
     */
    private void initializeClient() {
        // Close old client first
        try {
            if (this.client != null) {
                this.client.close();
            }
        } catch (Exception e) {
            LOGGER.error("Unable to close client", e);
        }

        // Create new client
        try {
            this.client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
                    "EccWorker-" + this.model.getId(),
                    this.model.getWhitelistedCertFingerprints(), this.schedulerApplication,
                    this.schedulerApplication.getConfiguration());

            this.restClient = new EccRestClient(this.schedulerApplication, this.model, this.client);
        } catch (Exception e) {
            LOGGER.error("Cannot create client", e);
        }
    }

    public Client getClient() {
        return this.client;
    }

    /**
     * Returns the current list reference. An update replaces the field with a new list rather than
     * editing it, so a caller holding an earlier result keeps the old contents.
     */
    public List<Configuration> getCachedConfigurations() {
        return profileConfigurationCache;
    }

    /**
     * Returns a live view of the map's values, so later cache updates show through without
     * copying.
     */
    public Collection<Computer> getCachedComputers() {
        return cachedComputers.values();
    }

    /**
     * Matches the name keys written by updateComputersCache, so admin console computers are never
     * found.
     */
    public boolean computerNameExists(String computerName) {
        return cachedComputers.containsKey(computerName);
    }

    public EccWorker(SchedulerApplication schedulerApplication,
            EccProfileModel eccProfile) {
        this(schedulerApplication, eccProfile, 10000L);
    }

    public EccWorker(SchedulerApplication schedulerApplication,
            EccProfileModel eccProfile, long interval) {
        this.schedulerApplication = schedulerApplication;
        this.model = eccProfile;
        this.pingServerSemaphore = new Semaphore(1);
        this.profileConfigurationCache = new ArrayList<>();
        this.cachedComputers = new ConcurrentHashMap<>();
        this.interval = interval;
        // The client has to exist before scheduling, because a delay of 0 lets the first run, and
        // its use of restClient, start at once on the timer thread.
        this.initializeClient();
        this.timer = new Timer(true);
        this.timer.schedule(this, 0, interval);
    }

    private void updateConfigurationCache() throws IOException {

        // A null list from the server leaves the existing cache as it was. An unchanged hash
        // leaves the cached responses that depend on it in place.
        List<Configuration> configurations = this.restClient.getConfigurations().getConfigurations();

        if (configurations == null) {
            return;
        }

        String hash = ResponseCache.getInstance().hashObject(configurations);
        String existingHash = ResponseCache.getInstance().hashObject(this.profileConfigurationCache);

        // Only replace the cache and reset the response cache when the configurations changed
        if (!hash.equals(existingHash)) {
            this.profileConfigurationCache = configurations;
            ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILE_CONFIG, this.model.getId());
        }
    }

    /**
     * Entries are only added or overwritten by name and never removed here, so a computer that
     * stops being returned stays cached. If two computers share a name, the later one in the list
     * wins.
     */
    private void updateComputersCache() throws IOException {

        List<Computer> eccComputers = this.restClient.getComputers();

        if (eccComputers == null) {
            return;
        }

        for (Computer eccComputer : eccComputers) {
            // Ignore admin console computers
            if (eccComputer.getPurpose() == Purpose.ADMIN_CONSOLE) {
                continue;
            }

            this.cachedComputers.put(eccComputer.getName(), eccComputer);
        }
    }

    /**
     * Rebuilds the client so later runs use the new profile's certificate fingerprints and
     * details.
     */
    public void setModel(EccProfileModel model) {
        this.model = model;
        this.initializeClient();
    }

    @Override
    public void run() {

        // tryAcquire does not block, so the timer thread never waits for the permit.
        boolean lockAvailable = this.pingServerSemaphore.tryAcquire();

        if (lockAvailable) {

            Thread pingServerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Test the ECC profile details
                    try {
                        // If this test throws, the outer catch logs it and both cache refreshes
                        // are skipped. The refreshes have separate catches, so an IOException in
                        // one still lets the other run.
                        schedulerApplication.getEccProfileUtils().testEccDetails(model);

                        // Update configuration and computer caches
                        try {
                            updateConfigurationCache();
                        } catch (IOException e) {
                            LOGGER.error("Unable to get updated configurations for profile " + model.getName(), e);
                        }

                        try {
                            updateComputersCache();
                        } catch (IOException e) {
                            LOGGER.error("Unable to get updated computers for profile " + model.getName(), e);
                        }
                    } catch (Throwable t) {
                        LOGGER.error(model + " ping error", t);
                    }
                }
            });

            pingServerThread.setDaemon(true);
            pingServerThread.setName("ECC Profile - ping");
            pingServerThread.start();

            try {
                // Timer runs its tasks on a single thread, so while this waits (up to 60 seconds
                // counting the second join) later runs of this task are held back.
                pingServerThread.join(30000L);

                // See if the ping thread completed.
                if (pingServerThread.isAlive()) {
                    LOGGER.error(model + " ping did not complete");

                    LOGGER.error(model + " stack trace: ");

                    for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
                        LOGGER.warn("\t" + stackTraceElement.toString());
                    }

                    // Interrupt the ping thread.
                    LOGGER.warn(model + "Interrupting");
                    // An interrupt only asks the thread to stop. The second join gives it 30 more
                    // seconds before it is reported as stuck and left running as a daemon.
                    pingServerThread.interrupt();
                    pingServerThread.join(30000L);

                    if (pingServerThread.isAlive()) {
                        LOGGER.error(model + " ping server thread did not interrupt");
                    }
                }
            } catch (InterruptedException e) {
                // This is reached when the timer thread itself is interrupted while waiting. The
                // profile status is cleared and replaced with a timeout message.
                LOGGER.error(model + " cannot wait for ping thread to complete", e);
                model.getStatus().reset();
                model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
            }

            // Reached on both the normal and the interrupted path, so the next run can start a
            // ping.
            pingServerSemaphore.release();
        } else {
            LOGGER.warn(model + " ping lock not available");
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (this.timer != null) {
                this.timer.cancel();
            }
        } catch (Exception e) {
            LOGGER.warn(model + " cannot cancel timer");
        }
    }
}
