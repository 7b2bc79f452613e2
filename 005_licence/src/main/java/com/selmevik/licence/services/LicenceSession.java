/*
 * Keeps one licence session with a remote licence server. It reports a start event, a periodic
 * ping and an end event, plus utilization records built from per-user activity, job, case and
 * operation data. The constructor builds a ServerRestClient from the credentials, and
 * startSchedule must run before close, which acts only on a started session. Activity events keep
 * one open activity per user, and an activity that ends is sent as a utilization record. Most
 * sends run on a new thread each, but the submit methods are synchronized on the session, so they
 * run one at a time; failures go to abstract handlers that the ping callback asks to retry.
 */
package com.selmevik.licence.services;

import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.licence.services.Type;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utilization.Workflow;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.TimerTask;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.server.license.ServerRestClient;
import com.selmevik.licence.services.metrics.Activity;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * call() is the TimerTask.Callback entry point, and the timer created in startSchedule drives it.
 */
public abstract class LicenceSession implements TimerTask.Callback, Closeable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceSession.class);

    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");


    /**
     * Period of the fixed-rate timer started in startSchedule, which works out to 60000 ms.
     */
    private static final int PING_INTERVAL = 1 * 60 * 1000;// in ms, one minute

    /**
     * Random UUID made once per session; the start, end, ping and metrics events built here all
     * carry it as their session id.
     */
    private String id;
    private LicenceInfo licenceInfo;

    private Product product;

    private String productVersion;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Null when the credentials lack a licence id, and again after close. trackEvent then sends
     * nothing, while tryTrackUtilizationRecords hits a NullPointerException that it routes to the
     * failure handler.
     */
    private ServerRestClient serverRestClient;
    private boolean closed = false;
    private boolean started = false;
    private Key key;
    private DiagnosticLevel diagnosticLevel;

    /**
     * Holds at most one open activity per user id. Every access happens inside synchronized
     * (userActivities), a lock separate from the session's own monitor.
     */
    private Map<String, ActivityDetails> userActivities;

    public LicenceSession(Credentials credentials, LicenceInfo licenceInfo, Product product, String productVersion, Key key, DiagnosticLevel diagnosticLevel) {
        this.licenceInfo = licenceInfo;
        this.id = UUID.randomUUID().toString();
        this.product = product;
        this.productVersion = productVersion;
        this.key = key;
        this.diagnosticLevel = diagnosticLevel;

        this.userActivities = new HashMap<>();


        if (credentials != null && credentials.getLicenseId() != null) {
            if (credentials.getLicenseId().contains(":")) {
                String[] splits = credentials.getLicenseId().split(":");

                this.serverRestClient = new ServerRestClient("https://" + splits[0], splits[1], credentials.getLicenseKey(), key.getSecret(), diagnosticLevel);
            } else {
                this.serverRestClient = new ServerRestClient(credentials.getLicenseId(), credentials.getLicenseKey(), key.getSecret(), diagnosticLevel);
            }
        }

    }

    /**
     * Records that a user is active now. It either extends the user's open activity or ends it and
     * opens a new one, sending any ended activity as a utilization record. E.g. type A at t=1000,
     * the same A at 5000 and type B at 7000 send A with start 1000 and last 7000, then leave B
     * open from 7000.
     */
    public void handleActivityEvent(String userId, String matterId, String activityKey, ActivityType activityType) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Activity:" + activityType + "\tuser:" + userId + "\tjobId:" + matterId + "\ttransferId:" + activityKey);
        }

        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();

        // Candidate for this event; it becomes the user's open activity only when no open activity
        // continues.
        ActivityDetails dummyActivity = new ActivityDetails();
        dummyActivity.setUserId(userId);
        dummyActivity.setStartEpoch(currentMillis);
        dummyActivity.setActivityType(activityType);
        dummyActivity.setMatterId(matterId);
        dummyActivity.setActivityKey(activityKey);

        ActivityDetails finishedActivity = null;
        synchronized (userActivities) {
            ActivityDetails activity = userActivities.get(userId);
            if (activity != null) {
                // An expired activity ends at its earlier lastEpoch, because this branch does not
                // move lastEpoch to now.
                if (activity.isExpired(currentMillis)) {
                    finishedActivity = activity;
                    userActivities.remove(userId);
                    activity = null;
                } else {
                    // Moves the open activity's last time to now before the comparison, so an
                    // activity that is switched out is reported as lasting until this event.
                    activity.setLastEpoch(currentMillis);
                    // Each pair of key or matter clauses forms a null-aware inequality: two nulls
                    // match, while a null and a value differ. E.g. an open activity with a null
                    // key and an event with key k makes the third clause true, which ends the
                    // activity.
                    if (
                        !activity.getActivityType().equals(activityType)
                            || (activity.getActivityKey() != null && !activity.getActivityKey().equals(dummyActivity.getActivityKey()))
                            || (dummyActivity.getActivityKey() != null && !dummyActivity.getActivityKey().equals(activity.getActivityKey()))
                            || (activity.getMatterId() != null && !activity.getMatterId().equals(dummyActivity.getMatterId()))
                            || (dummyActivity.getMatterId() != null && !dummyActivity.getMatterId().equals(activity.getMatterId()))
                    ) {// if user switch previous activity and new one
                        //persist previous activity
                        finishedActivity = activity;
                        userActivities.remove(userId);
                        activity = null;
                    }
                }

            }

            // Reached when there was no open activity or it just ended; the new activity starts
            // and is last seen at the same instant.
            if (activity == null) {
                activity = dummyActivity;
                activity.setLastEpoch(currentMillis);
                userActivities.put(activity.getUserId(), activity);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("START " + activity);
                }
            }
        }

        // Only activities with a positive duration are sent; one whose last time equals its start
        // time is dropped. The send happens outside the map lock, on its own thread.
        if (finishedActivity != null && finishedActivity.getLastEpoch() > finishedActivity.getStartEpoch()) {
            UtilizationRecords utilizationRecords = new UtilizationRecords();
            utilizationRecords.setId(UUID.randomUUID().toString());
            Set<ActivityDetails> activities = new HashSet<ActivityDetails>();
            activities.add(finishedActivity);
            utilizationRecords.setActivityDetails(activities);
            tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }

    /**
     * Drains the open activities of every user, not only the given one, into a single record. The
     * user, when non-null, is only added to the record's user set. Unlike handleActivityEvent
     * there is no duration check here, and an empty map sends nothing.
     */
    public void finishAllActivities(User user) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("FinishAllActivities \tuser:" + user);
        }

        UtilizationRecords utilizationRecords = null;
        synchronized (userActivities) {
            if (userActivities.size() > 0) {
                utilizationRecords = new UtilizationRecords();
                utilizationRecords.setId(UUID.randomUUID().toString());
                Set<ActivityDetails> activities = new HashSet<ActivityDetails>();
                activities.addAll(userActivities.values());
                userActivities.clear();

                utilizationRecords.setActivityDetails(activities);
                if (user != null) {
                    Set<User> users = new HashSet<User>();
                    users.add(user);
                    utilizationRecords.setUsers(users);
                }
            }
        }

        if (utilizationRecords != null) {
            tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }

    /**
     * When a client exists, key must be non-null because its secret becomes the client's
     * encryption key.
     */
    public void setKey(Key key) {
        this.key = key;
        if (this.serverRestClient != null) {
            this.serverRestClient.setEncryptionKey(key.getSecret());
        }
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
        if (this.serverRestClient != null) {
            this.serverRestClient.setDiagnosticLevel(diagnosticLevel);
        }
    }

    protected ServerRestClient getServerRestClient() {
        return serverRestClient;
    }

    //ASYNC!!!
    public void tryTrackOperationUtilizationAsync(Operation operation) {
        // Wraps the single operation in a new record with a random id and sends it without
        // waiting.
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<Operation> operations = new HashSet<Operation>();
        operations.add(operation);
        utilizationRecords.setOperations(operations);

        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    //ASYNC!!!
    public void tryTrackJobStartAsync(Client client, Matter matter, Library library, Workflow workflow, Server server, Engine engine, ResourcePool resourcePool, ExecutionProfile executionProfile, Job job, User user) {
        // Sends two records. The first holds one-element sets of the client, matter, library,
        // workflow, user, server, engine, resource pool and execution profile; the second holds
        // only the job.
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<Client> clients = new HashSet<Client>();
        clients.add(client);
        utilizationRecords.setClients(clients);

        Set<Matter> matters = new HashSet<Matter>();
        matters.add(matter);
        utilizationRecords.setMatters(matters);

        Set<Library> libraries = new HashSet<Library>();
        libraries.add(library);
        utilizationRecords.setLibraries(libraries);

        Set<Workflow> workflows = new HashSet<Workflow>();
        workflows.add(workflow);
        utilizationRecords.setWorkflows(workflows);

        Set<User> users = new HashSet<User>();
        users.add(user);
        utilizationRecords.setUsers(users);

        Set<Server> servers = new HashSet<Server>();
        servers.add(server);
        utilizationRecords.setServers(servers);

        Set<Engine> engines = new HashSet<Engine>();
        engines.add(engine);
        utilizationRecords.setEngines(engines);

        Set<ResourcePool> resourcePools = new HashSet<ResourcePool>();
        resourcePools.add(resourcePool);
        utilizationRecords.setResourcePools(resourcePools);

        Set<ExecutionProfile> executionProfiles = new HashSet<ExecutionProfile>();
        executionProfiles.add(executionProfile);
        utilizationRecords.setExecutionProfiles(executionProfiles);

        tryTrackUtilizationRecordsAsync(utilizationRecords);

        //Now send ASYNC UR for Job ID

        utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        // Overwrites the random id set just before, so the job record's id is the job's own id.
        utilizationRecords.setId(job.getJobId());

        Set<Job> jobs = new HashSet<Job>();
        jobs.add(job);
        utilizationRecords.setJobs(jobs);

        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    //ASYNC!!!
    public void tryTrackNuixCaseAsync(NuixCase nuixCase) {
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<NuixCase> nuixCases = new HashSet<NuixCase>();
        nuixCases.add(nuixCase);
        utilizationRecords.setNuixCases(nuixCases);

        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }


    //ASYNC!!!
    public void tryTrackJobUpdateAsync(Job job) {
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<Job> jobs = new HashSet<Job>();
        jobs.add(job);
        utilizationRecords.setJobs(jobs);

        tryTrackUtilizationRecordsAsync(utilizationRecords);
    }


    /**
     * Starts one new thread per call with caching on, so failures reach
     * handleFailedUtilizationTracking. The caller gets no result and is never blocked by the
     * session lock.
     */
    public void tryTrackUtilizationRecordsAsync(UtilizationRecords utilizationRecords) {
        new Thread(() -> {
            tryTrackUtilizationRecords(utilizationRecords, true);
        }).start();
    }

    /**
     * Synchronized on the session, so submissions from all async threads run one at a time and
     * also wait for startSchedule and close. Only IOException and NullPointerException are caught,
     * and a null client produces the latter. Returns true only when trackUtilizationRecords
     * returned normally.
     */
    public synchronized boolean tryTrackUtilizationRecords(UtilizationRecords utilizationRecords, boolean cacheFailedSubmissions) {
        boolean success = false;
        try {
            serverRestClient.trackUtilizationRecords(utilizationRecords);
            success = true;
        } catch (IOException | NullPointerException e) {
            if (cacheFailedSubmissions) {
                handleFailedUtilizationTracking(utilizationRecords, e);
            }
        }
        return success;
    }

    /**
     * Acts only on the first call. The start event is built on the caller's thread, so product,
     * diagnosticLevel and licenceInfo must be non-null by then; it is then sent on its own thread.
     * The timer runs the callback every PING_INTERVAL with no initial delay, so the first ping
     * follows right after start.
     */
    public synchronized void startSchedule() {
        if (!started) {
            started = true;

            if (key != null) {
                LOGGER.info("Starting session with key " + key.getId());
            }

            //send session start
            tryTrackEventAsync(getSessionStartEvent());

            timerTask = new TimerTask(this);
            timer = new Timer("Selmevik Session Timer");
            timer.scheduleAtFixedRate(timerTask, 0, PING_INTERVAL);
        } else {
            LOGGER.warn("Cannot start already started session " + id);
        }
    }

    public LicenceInfo getLicenceInfo() {
        return licenceInfo;
    }

    //ASYNC!!!!
    public void tryTrackEventAsync(EventInfo eventInfo) {
        // Each call gets its own thread; failed events go to handleFailedEventTracking.
        new Thread(() -> {
            tryTrackEvent(eventInfo, true);
        }).start();
    }

    /**
     * Same as the two-argument form with caching turned on.
     */
    public synchronized boolean tryTrackEvent(EventInfo eventInfo) {
        return tryTrackEvent(eventInfo, true);
    }

    /**
     * Returns true whenever trackEvent returns normally, and that includes the case of no client,
     * where nothing is sent.
     */
    public synchronized boolean tryTrackEvent(EventInfo eventInfo, boolean cachedFailedSubmissions) {
        boolean success = false;
        try {
            trackEvent(eventInfo);
            success = true;
        } catch (IOException | NullPointerException e) {
            if (cachedFailedSubmissions) {
                handleFailedEventTracking(eventInfo, e);
            }
        }
        return success;
    }


    /**
     * Hook that runs at the start of every call(), even after close; it is empty by default.
     */
    protected void onBeforePing() {
    }

    protected synchronized void trackEvent(EventInfo eventInfo) throws IOException {
        if (serverRestClient != null) {
            serverRestClient.trackEvent(eventInfo);
        }
    }

    /**
     * Receives each failed event when caching is requested, along with the caught IOException or
     * NullPointerException.
     */
    protected abstract void handleFailedEventTracking(EventInfo eventInfo, Exception e);

    protected abstract void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e);

    /**
     * Called from call() only after a ping has succeeded; a true result makes call() send a second
     * ping.
     */
    protected abstract boolean retryTrackingPreviouslyFailedEvents();

    /**
     * Only the start event carries properties about the product, diagnostic level and licence.
     * keyId is added only when a key is set.
     */
    public EventInfo getSessionStartEvent() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setSessionId(id);
        eventInfo.setType(Type.SESSION_START);

        Map<String, Object> properties = new HashMap<>();
        properties.put("productName", product.name());
        properties.put("productVersion", productVersion);
        properties.put("diagnosticLevel", diagnosticLevel.name());
        properties.put("selmevikLicenseId", licenceInfo.getId());

        if (key != null) {
            properties.put("keyId", key.getId());
        }
        eventInfo.setProperties(properties);
        return eventInfo;
    }


    /**
     * Builds the metrics event on the caller's thread and sends it on a new one.
     */
    public void trackMetricsAsync(Activity activity, long volume) throws IOException {
        tryTrackEventAsync(getSessionMetrics(activity, volume));
    }

    /**
     * Each metrics event gets a new sub-session id, so repeated calls share the session id but not
     * the sub-session id. The activity is stored as the Activity object itself and the volume as a
     * boxed Long.
     */
    private EventInfo getSessionMetrics(Activity activity, long volume) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setSessionId(id);
        eventInfo.setSubSessionId(UUID.randomUUID().toString());
        eventInfo.setType(Type.SESSION_METRICS);

        Map<String, Object> properties = new HashMap<>();
        properties.put("activity", activity);
        properties.put("volume", volume);

        eventInfo.setProperties(properties);
        return eventInfo;
    }


    /**
     * End and ping events carry only the date, type and session id.
     */
    public EventInfo getSessionEndEvent() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setType(Type.SESSION_END);
        eventInfo.setSessionId(id);

        return eventInfo;
    }

    public EventInfo getPingEvent() {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setDate(DateTime.now(DateTimeZone.UTC).getMillis());
        eventInfo.setType(Type.SESSION_PING);
        eventInfo.setSessionId(id);

        return eventInfo;
    }

    /**
     * Collects and removes every expired activity under the map lock. Removal goes through the
     * iterator so the map can change while it is being walked. Returns null when nothing expired,
     * and no duration check is applied.
     */
    private UtilizationRecords removeExpiredUserActivities() {
        HashSet<ActivityDetails> expiredActivities = new HashSet<ActivityDetails>();
        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        synchronized (userActivities) {
            Iterator<Map.Entry<String, ActivityDetails>> it = userActivities.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ActivityDetails> entry = it.next();
                ActivityDetails activity = entry.getValue();
                if (activity.isExpired(currentMillis)) {
                    expiredActivities.add(activity);
                    it.remove();
                }
            }
        }

        if (expiredActivities.size() > 0) {
            UtilizationRecords utilizationRecords = new UtilizationRecords();
            utilizationRecords.setId(UUID.randomUUID().toString());
            utilizationRecords.setActivityDetails(expiredActivities);
            return utilizationRecords;
        }
        return null;
    }

    /**
     * Runs on the timer thread. Expired activities are sent asynchronously, but the ping is sent
     * synchronously because its result decides whether failed submissions are retried. E.g. a
     * failing ping returns false, retrying is skipped, and the ping itself goes to
     * handleFailedEventTracking.
     */
    public void call() {
        this.onBeforePing();

        if (!closed) {

            UtilizationRecords utilizationRecords = removeExpiredUserActivities();
            if (utilizationRecords != null) {
                tryTrackUtilizationRecordsAsync(utilizationRecords);
            }

            boolean serverOnline = tryTrackEvent(getPingEvent());

            if (serverOnline && retryTrackingPreviouslyFailedEvents()) {
                //send a fresh ping after the failed events were retried
                tryTrackEventAsync(getPingEvent());
            }
        }


    }

    /**
     * Closes only a session that is started and not yet closed; otherwise it just logs a warning.
     * It hands the end event to tryTrackEventAsync, cancels the timer and drops the client, after
     * which call() does nothing beyond onBeforePing.
     */
    @Override
    public synchronized void close() {
        if (started) {
            if (!closed) {
                closed = true;
                tryTrackEventAsync(getSessionEndEvent());
                try {
                    this.timer.cancel();
                } catch (Throwable t) {
                    LOGGER.warn("Cannot stop license session timer", t);
                }
                this.serverRestClient = null;

            } else {
                LOGGER.warn("Cannot close already closed session " + id);
            }
        } else {
            LOGGER.warn("Cannot close not started session " + id);
        }
    }

    public String getId() {
        return id;
    }

    public Key getKey() {
        return key;
    }

    public Product getProduct() {
        return product;
    }

    public String getProductVersion() {
        return productVersion;
    }

}
