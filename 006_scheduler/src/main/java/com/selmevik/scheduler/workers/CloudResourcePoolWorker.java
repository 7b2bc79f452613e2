/*
 * Keeps a pool of cloud instances in step with the scheduler's job queue. Each pass of manageWork
 * reads instance states from the provider, registers a server and engine for each running instance
 * that has a job, and hands the job over; it also starts or launches instances for waiting jobs
 * and stops or terminates idle ones. Each main instance carries at most one job through two mirror
 * maps, jobsToMainInstances and mainInstancesToJobs, which every change updates together and
 * writes to the CloudResourcePoolInstances settings so a restart can restore them. After the main
 * instances, handleRemoteEngines applies the same steps to remote worker instances and lets them
 * join a running job that uses workers; it reads mainInstanceIds, so it must run after manageWork
 * has filled that set. Servers and engines are found again through tags holding the instance id,
 * provider, pool id and role, and any tagged server whose instance was not seen in the pass is
 * removed.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.models.api.engine.EngineRole;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.resourcepool.InstanceIdleAction;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.server.ServerStatus;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.RemoteWorkersSpecModel;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.ResourcePoolResource;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.TagsUtil;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Subclasses implement one provider: they set up its client, report instance ids and states, and
 * launch, start, stop and terminate instances, while this class decides when each of those calls
 * happens and keeps the scheduler's servers, engines and jobs consistent with the results.
 */
public abstract class CloudResourcePoolWorker extends ResourcePoolWorker{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloudResourcePoolWorker.class);
    /**
     * Resolves the localized texts, from the message source named SchedulerText, that go into the
     * pool log and into the exceptions raised by onBeforeDelete.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    
    /**
     * Job id to main instance id, the inverse of mainInstancesToJobs; a job found here counts as
     * assigned, so getUnassignedPendingJob skips it and onBeforeDelete refuses deletion while any
     * entry exists.
     */
    private Map<String, String> jobsToMainInstances = new HashMap<>();
    /**
     * Main instance id to job id; this is the map written under CloudResourcePoolInstances, keyed
     * by this pool's id, whenever an assignment changes, and read back once on the first pass.
     */
    private Map<String, String> mainInstancesToJobs = new HashMap<>();
    /**
     * Stays null until the first pass with a ready cloud client, which uses the null as its cue to
     * run the one-time restore; afterwards it holds ids of main instances this worker launched,
     * and an id is dropped only when the TERMINATE idle action runs for it.
     */
    private Set<String> mainLaunchedInstanceIds = null;
    /**
     * Ids of remote instances launched by this worker; they join the remote candidate set on every
     * pass until a TERMINATE idle action removes them.
     */
    private Set<String> remoteLaunchedInstanceIds = new HashSet<>();
    private boolean isLicensed;
    /**
     * Instance id to the UTC millisecond time addServer was first tried for it; addServer uses it
     * to keep errors out of the pool log during the start-up window, and removeServer drops the
     * entry so a server added again gets a new window.
     */
    private Map<String, Long> serversFirstAddEngineDate = new HashMap<>();
    /**
     * Rebuilt on every manageWork pass as the union of all main candidate ids; handleRemoteEngines
     * removes these ids from its own set and reads this field without a null check, so it depends
     * on manageWork having assigned it first.
     */
    private Set<String> mainInstanceIds;
    
    protected String previousCredentials;
    protected long lastAttemptTime;
    protected long currentDelay;
    protected static long MAX_DELAY = 60 * 60 * 1000;
    /**
     * Start-up window of 5 * 60 * 1000 = 300,000 ms, compared in addServer with differences of UTC
     * millisecond times; within it, add-server failures that do not mention a fingerprint go only
     * to the logger, not to the pool log.
     */
    protected static long MASK_SERVER_ERRORS_TIME = 5 * 60 * 1000;
    /**
     * manageWork and handleRemoteEngines return at once while this is false; initializeCloudClient
     * clears it on each pass and only initializeLicensedCloudClient runs after that, so the
     * subclass must set it to true there for any work to happen.
     */
    protected boolean cloudClientInitialized;

    /**
     * Display name for the provider's instances, used in log lines, pool log entries and the
     * message raised by onBeforeDelete.
     */
    abstract public String instanceName();

    /**
     * Blocks deletion with an IllegalStateException while any job is mapped to a main instance,
     * naming the mapped instance ids, or while the pool has a not-started job that no instance
     * holds; only when neither applies is the timer cancelled.
     */
    @Override
    public void onBeforeDelete() throws IllegalStateException {
        if (jobsToMainInstances.size() > 0){
            if (jobsToMainInstances.size() == 1){
                throw new IllegalStateException(iu.getFormattedString("CloudResourcePoolWorker.PoolManagingActive",instanceName(),String.join(", ",jobsToMainInstances.values())));
            } else {
                throw new IllegalStateException(iu.getFormattedString("CloudResourcePoolWorker.PoolManagingActive",instanceName(),String.join(", ",jobsToMainInstances.values())));
            }
        }
        // getUnassignedPendingJob returns null when the pool is inactive or the lookup throws, so
        // neither case blocks deletion.
        JobModel pendingJob = getUnassignedPendingJob();
        if (pendingJob != null){
            throw new IllegalStateException(iu.getFormattedString("CloudResourcePoolWorker.PoolPendingHandlingJob",pendingJob.getName()));
        }

        
		// Any exception from cancelling the timer is ignored, so deletion goes ahead once the
		// checks above have passed.
		try {
			timer.cancel();
		} catch (Exception e) {
			
		}
    }

    /**
     * Runs at the start of every pass, so a licence that lapses or becomes valid takes effect on
     * the next tick. On a licence failure the pool status is reset and carries the validation
     * message, the client stays uninitialized and the timeout keeps whatever value it had.
     */
    private void initializeCloudClient() {
        cloudClientInitialized=false;
        boolean isLicensed = false;
        try {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.CLOUD);
            isLicensed = true;
        } catch (LicenceValidationException e) {
            model.getStatus().reset();
            model.getStatus().setError(e.getMessage());
        }
        // The configured cloud timeout is applied only after a licensed client setup, replacing
        // any earlier value of the inherited timeout.
        if (isLicensed){
            initializeLicensedCloudClient();
            this.timeout = schedulerApplication.getConfiguration().getCloudResourcePoolTimeout();
        }
    }


    /**
     * Sets up the provider client after the licence check succeeds; it is called on every pass,
     * not only the first, so it runs again each tick.
     */
    protected abstract void initializeLicensedCloudClient();

    /**
     * Instance ids for the given role taken from the pool's own configuration; one of the four
     * sources unioned into the candidate set on each pass.
     */
    protected abstract Set<String> getModelInstanceIds(EngineRole engineRole);

    /**
     * Clears the pool log and schedules this worker on the inherited timer with no initial delay,
     * repeating every configured cloud ping interval, so the first run is due immediately.
     */
    public CloudResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource, ResourcePoolModel model){
        super(schedulerApplication, resourcePoolResource, model);

        model.clearLog();

        timer.schedule(this, 0,schedulerApplication.getConfiguration().getCloudPingInterval());
    }

    /**
     * Writes the whole mainInstancesToJobs map under the pool's id; every assignment change in
     * this class is followed by a call here so a restart restores the latest pairs.
     */
    private void persistMainInstancesToJobs(){
        schedulerApplication.getSettingsResource().putCategorySetting("CloudResourcePoolInstances", model.getId(), mainInstancesToJobs);
    }

    /**
     * Names servers and engines after the pool type and instance id, e.g. a type printing as POOL
     * and instance abc123 give POOL-abc123.
     */
    private String getResourceName(String instanceId){
        return model.getType().toString() + "-" + instanceId;
    }

    /**
     * Finds the registered server for an instance by scanning every server worker for matching
     * instance-id and provider tags; the provider tag keeps an equal id from another provider
     * apart. Returns the first match, or null when none matches.
     */
    private ServerWorker getServerWorker(String instanceId) {
        for (ServerWorker serverWorker: schedulerApplication.getServerResource().getServerWorkers().values()) {
            if (TagsUtil.hasTagValue(TagsUtil.CLOUD_INSTANCE_ID, instanceId, serverWorker.getModel().getTags()) && TagsUtil.hasTagValue(TagsUtil.CLOUD_PROVIDER, model.getType().name(), serverWorker.getModel().getTags())) {
                return serverWorker;
            }
        }
        return null;
    }

    /**
     * Launches one main instance for the job and returns its id; a null return leaves the job
     * unassigned, so the next pass can try again.
     */
    protected abstract String launchMainInstanceFromTemplate(JobModel job);

    /**
     * Launches up to maxInstances remote instances for the job; the returned ids, when the set is
     * not null, are tracked as launched by this worker.
     */
    protected abstract Set<String> launchRemoteInstancesFromTemplate(JobModel job, int maxInstances);

    /**
     * Returns the instance's public DNS name, or null when it has none; addServer refuses to
     * register a server without one.
     */
    protected abstract String getInstancePublicDnsName(String instanceId);

    /**
     * Registers an HTTPS server for the instance, tagged so getServerWorker and the orphan checks
     * can find it, and returns the worker looked up afterwards, which is null if the add did not
     * take or the instance has no public name.
     */
    private ServerWorker addServer(String instanceId, EngineRole engineRole) throws GeneralSecurityException {
        
        Server server = new Server();
        server.setName(getResourceName(instanceId));
        String serverPublicDnsName = getInstancePublicDnsName(instanceId);

        // Without a public name no server is added and no first-add time is recorded, so the next
        // pass retries with the full start-up window still ahead.
        if (serverPublicDnsName == null){
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerDoesNotHavePublicIP", server));
            return null;
        }

        server.setUrl("https://" + serverPublicDnsName);
        // The certificate fingerprints this server may present come from the pool's cloud
        // settings.
        server.setWhitelistedCertFingerprints(model.getCloudSettings().getWhitelistedCertFingerprints());

        // These four tags are how servers are matched back to their instance, provider, pool and
        // role throughout this class.
        Map<String, String> tags = new HashMap<>();
        
        tags.put(TagsUtil.CLOUD_INSTANCE_ID, instanceId);
        tags.put(TagsUtil.CLOUD_PROVIDER, model.getType().name());
        tags.put(TagsUtil.RESOURCE_POOL_ID, model.getId());
        tags.put(TagsUtil.ENGINE_ROLE, engineRole.name());
        server.setTags(tags);

        BearerUser user = new SystemBearerUser();
        LOGGER.info(model + " - Adding " + server);
        // The value read here is the one from before any update, so the first call sees null,
        // records now and logs the initializing message; later calls log only after the window.
        // E.g. a first try at 0 logs, a retry at 2 minutes adds nothing to the pool log, a retry
        // at 6 minutes logs again.
        Long serverFirstAddEngineDate = serversFirstAddEngineDate.get(instanceId);
        if (serverFirstAddEngineDate == null){
            serversFirstAddEngineDate.put(instanceId, DateTime.now(DateTimeZone.UTC).getMillis());
        }
        if (serverFirstAddEngineDate == null || (DateTime.now(DateTimeZone.UTC).getMillis() - serverFirstAddEngineDate) > MASK_SERVER_ERRORS_TIME)
        {
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.InitializingServer", server));
        }
        Response response = schedulerApplication.getServerResource().addServer(user, server, false);

        // A TranslationResponseStatus entity is taken as a failure; its key and values are joined
        // as "key, name: value, name: value" for the messages below.
        if (response.getEntity() instanceof TranslationResponseStatus)
        {
            TranslationResponseStatus statusModel = (TranslationResponseStatus)response.getEntity();

            StringBuilder errorMessage = new StringBuilder(statusModel.getKey());
            for (String key: statusModel.getValues().keySet())
            {
                errorMessage.append(", ").append(key).append(": ").append(statusModel.getValues().get(key));
            }
            // Fingerprint errors always reach the pool log; other errors only once the first
            // attempt is more than MASK_SERVER_ERRORS_TIME old, so on the very first call they
            // never do.
            if (errorMessage.toString().contains("fingerprint") || (serverFirstAddEngineDate != null && (DateTime.now(DateTimeZone.UTC).getMillis() - serverFirstAddEngineDate) > MASK_SERVER_ERRORS_TIME)){
                model.addLog(errorMessage.toString());
            }
            LOGGER.info(model + " - Error adding server, " + errorMessage);
        }
        LOGGER.info("Server " + server.getName() + " status: " + response.getEntity().toString());

        // The worker is looked up by its tags rather than taken from the response, so the result
        // reflects what is actually registered.
        return getServerWorker(instanceId);
        
    }

    /**
     * Finds the engine registered for the instance on the given server by the same instance-id and
     * provider tags; null when the server has no engines or none match.
     */
    private EngineModel getEngineModel(ServerWorker serverWorker, String instanceId){
        String serverId = serverWorker.getModel().getId();
        Collection<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEnginesFromServerId(serverId);
        if (engines != null) {
            for (EngineModel engineModel: engines) {
                if (TagsUtil.hasTagValue(TagsUtil.CLOUD_INSTANCE_ID, instanceId, engineModel.getTags()) && TagsUtil.hasTagValue(TagsUtil.CLOUD_PROVIDER, model.getType().name(), engineModel.getTags())) {
                    return engineModel;
                }
            }
        }
        return null;
    }

    /**
     * Registers an engine for the instance with worker counts and licence source chosen by role
     * from the cloud settings, tagged like its server, then returns the engine as looked up
     * afterwards, which is null if it is not listed yet.
     */
    private EngineModel addEngine(ServerWorker serverWorker, String instanceId, EngineRole engineRole)
    {
        EngineModel engineModel = new EngineModel();
        engineModel.setName(getResourceName(instanceId));
        engineModel.setServerId(serverWorker.getModel().getId());
        engineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
        
        // MAIN reads the main counts and licence source and REMOTE reads the remote ones, matching
        // what manageWork and handleRemoteEngines later push to existing engines.
        switch (engineRole){
            case MAIN:
                engineModel.setTargetNuixWorkers(model.getCloudSettings().getTargetNuixWorkers());
                engineModel.setMinNuixWorkers(model.getCloudSettings().getMinNuixWorkers());
                engineModel.setNuixLicenceSourceId(model.getCloudSettings().getNuixLicenceSourceId());
                break;
            case REMOTE:
                engineModel.setTargetNuixWorkers(model.getCloudSettings().getRemoteTargetNuixWorkers());
                engineModel.setMinNuixWorkers(model.getCloudSettings().getRemoteMinNuixWorkers());
                engineModel.setNuixLicenceSourceId(model.getCloudSettings().getRemoteNuixLicenceSourceId());
                break;
        }
        
        Map<String, String> tags = new HashMap<>();
        
        tags.put(TagsUtil.CLOUD_INSTANCE_ID, instanceId);
        tags.put(TagsUtil.CLOUD_PROVIDER, model.getType().name());
        tags.put(TagsUtil.RESOURCE_POOL_ID, model.getId());
        tags.put(TagsUtil.ENGINE_ROLE, engineRole.name());
        engineModel.setTags(tags);
        
        BearerUser user = new SystemBearerUser();
        schedulerApplication.getSchedulerEnginesResource().schedulerAddEngine(user, engineModel);
        
        return getEngineModel(serverWorker, instanceId);
    }

    /**
     * Returns states for the given ids; an id missing from the map is treated as not found: logged
     * and skipped in the passes, and its stored assignment dropped during the restore.
     */
    protected abstract Map<String, CloudInstanceState> getInstanceStates(Set<String> instanceIds);

    /**
     * Starts a stopped instance for the given role; the job it is started for is passed along.
     */
    protected abstract void startInstance(String instanceId, EngineRole engineRole, JobModel jobModel);

    /**
     * Deletes the instance's server when one is registered and always forgets its first-add time,
     * so a later addServer starts a new start-up window.
     */
    private void removeServer(String instanceId) {
        BearerUser user = new SystemBearerUser();
        ServerWorker serverWorker = getServerWorker(instanceId);
        if (serverWorker != null){
            LOGGER.info("Removing server " + serverWorker.getModel().getName());
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.RemovingServer", serverWorker.getModel().getName()));
            schedulerApplication.getServerResource().deleteServer(user, serverWorker.getModel().getId());
        }
        serversFirstAddEngineDate.remove(instanceId);
    }
    
    /**
     * Every caller in this class removes the instance's server just before calling this.
     */
    protected abstract void stopInstance(String instanceId, EngineRole engineRole);

    /**
     * Callers remove the server first and, for launched instances, drop the id from the matching
     * launched set.
     */
    protected abstract void terminateInstance(String instanceId, EngineRole engineRole);
    
    /**
     * Hands the job to the engine only when the engine reports STANDBY; otherwise it only warns,
     * and since the job stays mapped and waiting, the next pass tries again.
     */
    private void submitJobToEngine(ServerWorker serverWorker, JobModel jobModel, EngineModel engineModel)
    {
        LOGGER.info(model + " - Preparing to send " + jobModel + " to " + engineModel);
        if (engineModel.getStatus() == EngineStatus.STANDBY)
        {
            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.SendingJob", jobModel.getName(), engineModel.getName()));
            LOGGER.info(model + " - Bootstraping  " + jobModel + " to " + engineModel);
            try
            {
                // The state-change time and engine id are set on the job before the bootstrappable
                // job is built from it, so the built job carries them.
                jobModel.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());
                jobModel.setEngineId(engineModel.getId());
                resolveObjectNames(serverWorker, jobModel, engineModel);
                BootstrappableJob bootstrappableJob = schedulerApplication.getJobResource().getBootstrappableJob(jobModel);

                // When the pool does not use remote workers, the job is sent with an empty
                // remote-workers spec.
                if (!getUsingRemoteWorkers())
                {
                    bootstrappableJob.getJobModel().setRemoteWorkersSpec(new RemoteWorkersSpecModel());
                }

                serverWorker.bootstrapJob(engineModel.getId(), bootstrappableJob);
                // ranJob is what handleRemoteEngines checks before allowing remote idle actions
                // when the no-idle-before-first-job setting is on.
                ranJob = true;
            }
            catch (ServerException e)
            {
                LOGGER.error(model + " Cannot send " + jobModel + " to " + engineModel, e);
                // On failure the job's bootstrap state and resolved names are reset, so the same
                // job can be sent again on a later pass.
                schedulerApplication.getJobResource().clearJobBootstrapState(jobModel.getId());
                resetObjectNames(jobModel);
            }
        }
        else
        {
            LOGGER.warn(model + " Cannot send " + jobModel + " to " + engineModel + " did not initialize in time");
        }
    }

    /**
     * Returns the single not-started job the job resource offers this pool, or null when the pool
     * is inactive, there is none, it is already mapped to a main instance, or the lookup throws.
     * Because a mapped job yields null, an assignment made earlier in a pass is never handed out a
     * second time.
     */
    private JobModel getUnassignedPendingJob(){
        JobModel pendingJob = null;
        try {
            if (model.getActive() != null && model.getActive()){
                BootstrappableJob bootstrappableJob = schedulerApplication.getJobResource().getNotStartedJobForResourcePool(model.getId(), false);
                if (bootstrappableJob != null)
                {
                    pendingJob = bootstrappableJob.getJobModel();
                    if (pendingJob != null){
                        if (jobsToMainInstances.containsKey(pendingJob.getId())){
                            pendingJob = null;
                        }
                    }
                }
            }
        } catch (Exception e){
            LOGGER.warn("Cannot get unassigned job", e);
        }
        return pendingJob;
    }

    /**
     * Ids of launched instances for the role found by tag; one of the four sources unioned each
     * pass.
     */
    protected abstract Set<String> getLaunchedInstanceIdsByTag(EngineRole engineRole);

    /**
     * A further tag-based id source; ids also returned by the other sources collapse in the set
     * union.
     */
    protected abstract Set<String> getInstancesWithTags(EngineRole engineRole);
    

    /**
     * One reconciliation pass: restore assignments once, release jobs of terminated instances,
     * handle every main instance by its state, launch for a job still waiting, remove orphaned
     * main servers, then handle remote instances.
     */
    @Override
    protected void manageWork() {
        
        // A null or false active flag skips the whole pass, licence check included.
        if (!Boolean.TRUE.equals(model.getActive())){
            return;
        }
        
        try {
            initializeCloudClient();

            if (!cloudClientInitialized){
                return;
            }

            // First pass only: rebuild the mirror maps from the stored map, keeping entries whose
            // instance still exists and is not TERMINATED; the set is made non-null first, so this
            // runs once even when nothing was stored.
            if (mainLaunchedInstanceIds == null){

                mainLaunchedInstanceIds = new HashSet<>();

                Map<String, String> storedMainInstancesToJobs;

                // The stored value comes back as a raw Map and is used as String to String, the
                // form persistMainInstancesToJobs writes.
                storedMainInstancesToJobs = (Map<String, String>)schedulerApplication.getSettingsResource().getCategorySetting("CloudResourcePoolInstances", model.getId(), Map.class);
                if (storedMainInstancesToJobs != null)
                {
                    Set<String> disappearedInstances = new HashSet<>();
                    // States for all stored instances are fetched in one call; an id missing from
                    // the result counts as gone, the same as TERMINATED.
                    Map<String, CloudInstanceState> mainLaunchedInstanceStates = getInstanceStates(storedMainInstancesToJobs.keySet());
                    for (Map.Entry<String,String> entry: storedMainInstancesToJobs.entrySet()){
                        String instanceId = entry.getKey();
                        
                        boolean pairActive = true;
                        CloudInstanceState instanceState = mainLaunchedInstanceStates.get(instanceId);
                        if (instanceState != null)
                        {
                            if (instanceState.equals(CloudInstanceState.TERMINATED))
                            {
                                pairActive = false;
                            }
                        } else {
                            pairActive = false;
                        }
                        
                        if (!pairActive){
                            LOGGER.info("Instance " + instanceId + " previously tracked could not be found");
                            disappearedInstances.add(instanceId);
                        } else {
                            mainInstancesToJobs.put(entry.getKey(), entry.getValue());
                            jobsToMainInstances.put(entry.getValue(), entry.getKey());
    
                            ServerWorker serverWorker = getServerWorker(instanceId);
                            // A server that is not INITIALIZED and whose URL differs from https
                            // plus the instance's current public name is deleted so it is
                            // registered again at the new address; an INITIALIZED server is kept
                            // as is.
                            if ((serverWorker != null && serverWorker.getModel().getStatus() != ServerStatus.INITIALIZED))
                            {
                                String instanceUrl = "https://" + getInstancePublicDnsName(instanceId);
                                if (!serverWorker.getModel().getUrl().equals(instanceUrl)){
                                    LOGGER.info(instanceName() + " " + instanceId + " had associated server with incorrect URL");
                                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerChangedUrl", serverWorker.getModel().getName()));
                                    removeServer(instanceId);
                                    serverWorker = null;
                                }
                            }
                            // A newly added server has every engine on it deleted, so the tagged
                            // engine for this instance is created later by the main loop when the
                            // job is sent.
                            if (serverWorker == null){
                                try {
                                    serverWorker = addServer(instanceId, EngineRole.MAIN);
                                } catch (GeneralSecurityException e) {
                                    LOGGER.warn("Cannot add server");
                                }
                                if (serverWorker != null)
                                {
                                    for (EngineModel engineModel: serverWorker.getEngineModels())
                                    {
                                        try
                                        {
                                            String response = serverWorker.callApi("/v1/server/engines/" + engineModel.getId(), "DELETE", new GenericType<String>()
                                            {
                                            });
                                            serverWorker.reloadEnginesFromServer();
                                        }
                                        catch (Exception e)
                                        {
                                            LOGGER.error("Cannot remove engine", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    for (String disappearedInstance: disappearedInstances){
                        storedMainInstancesToJobs.remove(disappearedInstance);
                    }
                    // The pruned map is written back, dropping entries for instances that were not
                    // found or are terminated.
                    schedulerApplication.getSettingsResource().putCategorySetting("CloudResourcePoolInstances", model.getId(), storedMainInstancesToJobs);
                }
            }

            // Collects instances that exist and are not terminated, plus any launched this pass;
            // servers of instances outside it are removed at the end.
            Set<String> seenInstanceIds = new HashSet<>();
            // Candidates are the union of configured ids, ids launched by this worker and the two
            // tag lookups; the result stays in the field for handleRemoteEngines.
            mainInstanceIds = new HashSet<>();
            mainInstanceIds.addAll(getModelInstanceIds(EngineRole.MAIN));
            mainInstanceIds.addAll(mainLaunchedInstanceIds);
            mainInstanceIds.addAll(getLaunchedInstanceIdsByTag(EngineRole.MAIN));
            mainInstanceIds.addAll(getInstancesWithTags(EngineRole.MAIN));
            // Counts RUNNING and PENDING main instances, not STOPPED ones, and is compared with
            // the maximum concurrent instances before launching.
            int runningOrPendingCount = 0;

            Map<String, CloudInstanceState> instanceStates = getInstanceStates(mainInstanceIds);

            // This loop runs before any assignment, so a job released from a terminated instance
            // can be given to another instance later in the same pass.
            for (String instanceId: mainInstanceIds){
                CloudInstanceState state = instanceStates.get(instanceId);
                if (state != null && state.equals(CloudInstanceState.TERMINATED))
                {
                    String previouslyAssignedJobId = mainInstancesToJobs.get(instanceId);
                    if (previouslyAssignedJobId != null) {
                        JobDetailsModel jobModel = schedulerApplication.getJobResource().getJobDetailsModel(previouslyAssignedJobId);
                        
                        // Only a PENDING job goes back to NOT_STARTED; a job in any other state
                        // keeps it.
                        if (jobModel != null && jobModel.getSettings().getExecutionState() == ExecutionState.PENDING)
                        {
                            jobModel.getSettings().setExecutionState(ExecutionState.NOT_STARTED);
                        }
                        
                        jobsToMainInstances.remove(previouslyAssignedJobId);
                        mainInstancesToJobs.remove(instanceId);
                        persistMainInstancesToJobs();
                    }
                }
            }

            for (String instanceId: mainInstanceIds){
                // Fetched again for each instance, so a job assigned in an earlier iteration, now
                // in jobsToMainInstances, is not offered to this one.
                JobModel pendingJob = getUnassignedPendingJob();
                try {
                    CloudInstanceState state = instanceStates.get(instanceId);

                    // An instance without a state is logged and skipped and stays out of
                    // seenInstanceIds, so its server counts as orphaned at the end of the pass.
                    if (state == null)
                    {
                        LOGGER.error(instanceName() + " " + instanceId + " was not found");
                        model.addLog(iu.getFormattedString("CloudResourcePoolWorker.InstanceNotFound",instanceName(), instanceId));
                        continue;
                    }

                    if (!state.equals(CloudInstanceState.TERMINATED))
                    {
                        seenInstanceIds.add(instanceId);   
                    }

                    // A running instance counts toward the limit whether or not it has a job.
                    if (state.equals(CloudInstanceState.RUNNING))
                    {
                        runningOrPendingCount++;
                        String jobId = mainInstancesToJobs.get(instanceId);
                        if (jobId != null){
                            JobDetailsModel jobDetails = schedulerApplication.getJobResource().getJobDetailsModel(jobId);

                            // A job no longer known, or moved to another pool, is unmapped and
                            // jobId cleared, so the same instance can take a waiting job or meet
                            // the idle action below in this pass.
                            if (jobDetails == null){
                                LOGGER.info("Job " + jobId + " was removed from the queue before it could start");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobRemovedBeforeCouldStart",jobId));
                                jobsToMainInstances.remove(jobId);
                                mainInstancesToJobs.remove(instanceId);
                                persistMainInstancesToJobs();
                                jobId = null;
                            } else if (!model.getId().equals(jobDetails.getSettings().getResourcePoolId())){
                                LOGGER.info("Job " + jobDetails.getSettings().getName() + " was switched to a different resource pool");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobSwitchedToDifferentPool",jobDetails.getSettings().getName()));
                                jobsToMainInstances.remove(jobId);
                                mainInstancesToJobs.remove(instanceId);
                                persistMainInstancesToJobs();
                                jobId = null;
                            } else {
                                // For an ended job the assignment is released but jobId stays set,
                                // so the no-job block below neither assigns a new job nor applies
                                // the idle action this pass; that waits for the next pass unless
                                // the forced idle action applies now.
                                if (jobDetails.getSettings().getExecutionState() == ExecutionState.ERROR || 
                                    jobDetails.getSettings().getExecutionState() == ExecutionState.STOPPED ||
                                    jobDetails.getSettings().getExecutionState() == ExecutionState.FINISHED||
                                    jobDetails.getSettings().getExecutionState() == ExecutionState.CANCELLED
                                    )
                                {
                                    LOGGER.info(instanceName() + " " + instanceId + " is running but job " + jobId + " completed");
                                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobAssignedToInstanceEnded",jobDetails.getSettings().getName(), instanceId, new LocalizedEnum(jobDetails.getSettings().getExecutionState()).toString()));
                                    
                                    mainInstancesToJobs.remove(instanceId);
                                    jobsToMainInstances.remove(jobId);
                                    persistMainInstancesToJobs();
                                    // A null force-idle setting counts as off, leaving the
                                    // instance running for the next job.
                                    if (model.getCloudSettings().getForceIdleActionBetweenJobs() != null
                                            && model.getCloudSettings().getForceIdleActionBetweenJobs())
                                    {
                                        if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.STOP)
                                        {
                                            removeServer(instanceId);
                                            stopInstance(instanceId, EngineRole.MAIN);
                                        }
                                        else if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.TERMINATE)
                                        {
                                            // TERMINATE also drops the id from the launched set;
                                            // STOP keeps it there, so a stopped launched instance
                                            // remains a candidate.
                                            mainLaunchedInstanceIds.remove(instanceId);
                                            removeServer(instanceId);
                                            terminateInstance(instanceId, EngineRole.MAIN);
                                        }
                                    }
                                } else if (jobDetails.getSettings().getExecutionState() == ExecutionState.NOT_STARTED || jobDetails.getSettings().getExecutionState() == ExecutionState.PENDING)
                                {
                                    // A job waiting on this instance is marked PENDING, then the
                                    // server and engine are made ready and the job is sent; a job
                                    // in any other non-ended state, such as RUNNING, is left
                                    // alone.
                                    jobDetails.getSettings().setExecutionState(ExecutionState.PENDING);
                                    ServerWorker serverWorker = getServerWorker(instanceId);
                                    // Same address check as in the restore: a stale-URL server
                                    // that is not INITIALIZED is removed and registered again
                                    // below.
                                    if ((serverWorker != null && serverWorker.getModel().getStatus() != ServerStatus.INITIALIZED))
                                    {
                                        String instanceUrl = "https://" + getInstancePublicDnsName(instanceId);
                                        if (!serverWorker.getModel().getUrl().equals(instanceUrl)){
                                            LOGGER.info(instanceName() + " " + instanceId + " had associated server with incorrect URL");
                                            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerChangedUrl", serverWorker.getModel().getName()));
                                            removeServer(instanceId);
                                            serverWorker = null;
                                        }
                                    }
                                    if (serverWorker == null){
                                        // A GeneralSecurityException from here is caught by the
                                        // per-instance handler below and logged for this instance.
                                        serverWorker = addServer(instanceId, EngineRole.MAIN);
                                        if (serverWorker != null){
                                            LOGGER.info("Server " + instanceId + " was added. Removing old engines.");
                                            // Engines already present on a new server are cleared
                                            // so only the tagged engine added next remains.
                                            deleteServerEngines(serverWorker);
                                        }
                                    }
                                    if (serverWorker != null){
                                        EngineModel engineModel = getEngineModel(serverWorker, instanceId);
                                        // Without a tagged engine every engine on the server is
                                        // removed before the new one is added.
                                        if (engineModel == null)
                                        {
                                            LOGGER.info("Preparing to add engine to server " + instanceId + ". Removing old engines.");
                                            deleteServerEngines(serverWorker);
                                            engineModel = addEngine(serverWorker, instanceId, EngineRole.MAIN);
                                        } else {
                                            // An existing tagged engine gets the current main
                                            // counts, licence source and execution mode by PUT; if
                                            // that call throws ServerException the job is still
                                            // sent to the engine as it was.
                                            EngineModel updatedEngineModel = new EngineModel(engineModel);
                                            updatedEngineModel.setTargetNuixWorkers(model.getCloudSettings().getTargetNuixWorkers());
                                            updatedEngineModel.setMinNuixWorkers(model.getCloudSettings().getMinNuixWorkers());
                                            updatedEngineModel.setNuixLicenceSourceId(model.getCloudSettings().getNuixLicenceSourceId());
                                            updatedEngineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
                                            try
                                            {
                                                updatedEngineModel = serverWorker.callApi("/v1/server/engines/" + engineModel.getId(), "PUT",
                                                    updatedEngineModel, new GenericType<EngineModel>()
                                                    {
                                                    });
                                                serverWorker.reloadEnginesFromServer();
                                            } catch (ServerException e){
        
                                            }
                                        }
                                        // addEngine may return null when the engine is not listed
                                        // yet; then nothing is sent and the next pass looks again.
                                        if (engineModel != null)
                                        {
                                            submitJobToEngine(serverWorker, jobDetails.getSettings(), engineModel);
                                        }
                                    }
                                }
                            }

                        } 
                        // With no assignment, a waiting job is only mapped here and is sent on the
                        // next pass if the instance is still running; with no waiting job the idle
                        // action applies, and an action other than STOP or TERMINATE leaves the
                        // instance running.
                        if (jobId == null)
                        {
                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.debug("Instance " + instanceId + " is running and no jobs are assigned to it");
                            }
                            if (pendingJob != null){
                                LOGGER.info("Assigning pending job " + pendingJob.getName() + " to running " + instanceName() + " " + instanceId);
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.AssigningPendingJobToRunning",pendingJob.getName(), instanceName(), instanceId));
                                
                                jobsToMainInstances.put(pendingJob.getId(), instanceId);
                                mainInstancesToJobs.put(instanceId, pendingJob.getId());
                                persistMainInstancesToJobs();
                            } else {
                                if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.STOP){
                                    removeServer(instanceId);
                                    stopInstance(instanceId, EngineRole.MAIN);
                                } else if (model.getCloudSettings().getInstanceIdleAction() == InstanceIdleAction.TERMINATE){
                                    mainLaunchedInstanceIds.remove(instanceId);
                                    removeServer(instanceId);
                                    terminateInstance(instanceId, EngineRole.MAIN);
                                }   
                            }
                        }

                    } else if (state.equals(CloudInstanceState.STOPPED)){
                        // A stopped instance is started only for a waiting job, mapped before the
                        // start; stopped instances do not count toward the launch limit, and with
                        // no waiting job one stays stopped.
                        if (pendingJob != null){
                            LOGGER.info("Assigning pending job " + pendingJob + " to stopped " + instanceName() + " " + instanceId);
                            model.addLog(iu.getFormattedString("CloudResourcePoolWorker.AssigningPendingJobToStopped",pendingJob.getName(), instanceName(), instanceId));
                            
                            jobsToMainInstances.put(pendingJob.getId(), instanceId);
                            mainInstancesToJobs.put(instanceId, pendingJob.getId());
                            persistMainInstancesToJobs();

                            startInstance(instanceId, EngineRole.MAIN, pendingJob);
                        }
                    } else if (state.equals(CloudInstanceState.PENDING)) {
                        // PENDING instances count toward the limit, so an instance still starting
                        // does not lead to another launch.
                        runningOrPendingCount++;
                    }

                } catch (Exception e){
                    // A failure with one instance is logged to the pool and the loop moves on to
                    // the next.
                    LOGGER.error("Cannot handle " + instanceName() + " " + instanceId, e);
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.CannotHandleInstance",instanceName(), instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
                    
                }
            }

            // A job still unassigned after the loop may get a newly launched instance.
            JobModel pendingJob = getUnassignedPendingJob();
            if (pendingJob != null){

                // Each provider flag needs its main settings, a template and either a null maximum
                // or a maximum above runningOrPendingCount. E.g. maximum 3 with 2 running and 1
                // pending gives 3 > 3, false, so no launch; a null maximum always allows one.
                boolean launchAwsInstance = model.getCloudSettings().getAwsSettings() != null && model.getCloudSettings().getAwsSettings().getLaunchTemplateId() != null && (model.getCloudSettings().getAwsSettings().getMaxConcurrentInstances() == null || model.getCloudSettings().getAwsSettings().getMaxConcurrentInstances() > runningOrPendingCount);

                boolean launchAzureInstance = model.getCloudSettings().getAzureSettings() != null && model.getCloudSettings().getAzureSettings().getCustomVmImageId() != null && (model.getCloudSettings().getAzureSettings().getMaxConcurrentInstances() == null  || model.getCloudSettings().getAzureSettings().getMaxConcurrentInstances() > runningOrPendingCount);

                if (launchAwsInstance || launchAzureInstance){
                    String launchedInstanceId = launchMainInstanceFromTemplate(pendingJob);
                    // A new instance is mapped to the job and marked seen at once, since its state
                    // was not part of this pass; a NOT_STARTED job becomes PENDING.
                    if (launchedInstanceId != null){
                        runningOrPendingCount++;
                        mainLaunchedInstanceIds.add(launchedInstanceId);
                        seenInstanceIds.add(launchedInstanceId);
                        jobsToMainInstances.put(pendingJob.getId(), launchedInstanceId);
                        mainInstancesToJobs.put(launchedInstanceId, pendingJob.getId());
                        persistMainInstancesToJobs();

                        if (pendingJob.getExecutionState() == ExecutionState.NOT_STARTED){
                            pendingJob.setExecutionState(ExecutionState.PENDING);
                        }
                    }
                }
                

                // When the job is mapped to an instance not seen this pass, both sides of the
                // mapping are dropped and a PENDING job returns to NOT_STARTED.
                String assignedInstanceId = jobsToMainInstances.get(pendingJob.getId());
                if (assignedInstanceId != null && !seenInstanceIds.contains(assignedInstanceId)){
                    LOGGER.info("Job " + pendingJob.getName() + " assigned " + instanceName() + " " + assignedInstanceId + " disappeared, untracking.");
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.JobAssignedDisappeared",pendingJob.getName(), instanceName(), assignedInstanceId));
                    
                    jobsToMainInstances.remove(pendingJob.getId());
                    if (pendingJob.getExecutionState() == ExecutionState.PENDING){
                        pendingJob.setExecutionState(ExecutionState.NOT_STARTED);
                    }
                    mainInstancesToJobs.remove(assignedInstanceId);
                    persistMainInstancesToJobs();
                }
                
            }

            // Any server tagged with this pool and the MAIN role whose instance id was not seen is
            // removed, e.g. one whose instance came back TERMINATED or without a state; servers
            // without an instance-id tag are kept.
            for (ServerWorker serverWorker: schedulerApplication.getServerResource().getServerWorkers().values()){
                if (TagsUtil.hasTagValue(TagsUtil.RESOURCE_POOL_ID, model.getId(), serverWorker.getModel().getTags()) && TagsUtil.hasTagValue(TagsUtil.ENGINE_ROLE, EngineRole.MAIN.name(), serverWorker.getModel().getTags())){
                    String originatingInstanceId = serverWorker.getModel().getTags().get(TagsUtil.CLOUD_INSTANCE_ID);
                    if (originatingInstanceId != null && !seenInstanceIds.contains(originatingInstanceId)){
                        LOGGER.info("Detected orphaned server " + serverWorker.getModel().getName());
                        model.addLog(iu.getFormattedString("CloudResourcePoolWorker.DetectedOrphanedServer",serverWorker.getModel().getName()));
                        removeServer(originatingInstanceId);
                    }
                }
            }

            // Remote handling comes last because it excludes the mainInstanceIds set filled above.
            handleRemoteEngines();

        } catch (Throwable e){
            LOGGER.error("Cannot manage work", e);
            model.addLog(ExceptionUtils.getExceptionPrintableMessage(e, true));
        }
    }

    /**
     * Reloads the server's engine list and deletes each engine through the server API, reloading
     * after each deletion; one failed deletion is logged and the rest continue, while a failed
     * first reload skips them all.
     */
    private void deleteServerEngines(ServerWorker serverWorker){
        try
        {            
            serverWorker.reloadEnginesFromServer();
            for (EngineModel engineModel: serverWorker.getEngineModels())
            {
                try
                {
                    String response = serverWorker.callApi("/v1/server/engines/" + engineModel.getId(), "DELETE", new GenericType<String>()
                    {
                    });
                    serverWorker.reloadEnginesFromServer();
                }
                catch (Exception e)
                {
                    LOGGER.error("Cannot remove engine", e);
                }
            }
        }
        catch (ServerException e)
        {
            LOGGER.error("Cannot get server engines", e);
        }
    }

    /**
     * Remote counterpart of the main pass: gathers remote candidates, finds a running job that
     * uses workers, brings running instances into it as worker-only engines, starts stopped ones
     * and launches more up to the limit; with no such job it applies the remote idle action.
     */
    private void handleRemoteEngines(){
        if (!cloudClientInitialized){
            return;
        }
        
        Set<String> seenInstanceIds = new HashSet<>();

        // Same four id sources as for main instances, but for the REMOTE role.
        Set<String> instanceIds = new HashSet<>();
        instanceIds.addAll(getModelInstanceIds(EngineRole.REMOTE));
        instanceIds.addAll(remoteLaunchedInstanceIds);
        instanceIds.addAll(getLaunchedInstanceIdsByTag(EngineRole.REMOTE));
        instanceIds.addAll(getInstancesWithTags(EngineRole.REMOTE));

        for (String instanceId : instanceIds){
            if (mainInstanceIds.contains(instanceId)){
                LOGGER.debug("Ignoring Remote Worker instance " + instanceId + " because it also has the role Engine");
            }
        } 
        // An instance that is also a main candidate is handled only as main, so it is never
        // stopped, terminated or joined as a remote engine here.
        instanceIds.removeAll(mainInstanceIds);

        Map<String, CloudInstanceState> instanceStates = getInstanceStates(instanceIds);

        int runningOrPendingCount = 0;
        JobDetailsModel jobRequireRemoteEngines = null;

        // Only the first running job that uses workers is served; with remote engines turned off
        // no job is chosen and every remote instance is treated as idle.
        if (model.getCloudSettings().getUseRemoteEngines()){
            List<JobDetailsModel> runningJobs = getRunningJobs();
            for (JobDetailsModel runningJob: runningJobs){
                if (schedulerApplication.getJobResource().jobUsesWorkers(runningJob)){
                    jobRequireRemoteEngines = runningJob;
                    break;
                }
            }
        }

        // Idle actions wait for ranJob when no-idle-before-first-job is set; otherwise, with
        // no-idle-during-job set, any backlog or running job in the pool holds them back. E.g.
        // backlog 0 and 1 running job keeps remote instances up.
        boolean remoteInstancesEligibleForIdleAction = true;
        
        // -1 marks a count that was not fetched; both are read only inside the branch that fetches
        // them.
        long backlogJobsCount = -1;
        long runningJobsCount = -1;
        
        if (model.getCloudSettings().getRemoteNoIdleBeforeFirstJob() && !ranJob){
            remoteInstancesEligibleForIdleAction = false;
        } else if (model.getCloudSettings().getRemoteNoIdleDuringJob()){
            backlogJobsCount = schedulerApplication.getJobResource().getBacklogJobsForResourcePoolCount(model.getId());
            runningJobsCount = schedulerApplication.getJobResource().getRunningJobsForResourcePoolCount(model.getId());
    
            if (backlogJobsCount > 0){
                remoteInstancesEligibleForIdleAction = false;
            } else if (runningJobsCount > 0){
                remoteInstancesEligibleForIdleAction = false;
            }
        }

        for (String instanceId : instanceIds){
            try {
                CloudInstanceState state = instanceStates.get(instanceId);
                if (state == null)
                {
                    LOGGER.error(instanceName() + " " + instanceId + " was not found");
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.InstanceNotFound", instanceName(), instanceId));
                    continue;
                }

                if (!state.equals(CloudInstanceState.TERMINATED))
                {
                    seenInstanceIds.add(instanceId);   
                }

                // With a job to serve, RUNNING, STOPPED and PENDING instances all count toward the
                // limit, unlike the main pass where stopped ones do not.
                if (jobRequireRemoteEngines != null)
                {
                    if (state.equals(CloudInstanceState.RUNNING))
                    {
                        runningOrPendingCount++;

                        ServerWorker serverWorker = getServerWorker(instanceId);
                        // Same address check as for main servers, so a remote server at a stale
                        // URL is registered again.
                        if ((serverWorker != null && serverWorker.getModel().getStatus() != ServerStatus.INITIALIZED))
                        {
                            String instanceUrl = "https://" + getInstancePublicDnsName(instanceId);
                            if (!serverWorker.getModel().getUrl().equals(instanceUrl)){
                                LOGGER.info(instanceName() + " " + instanceId + " had associated server with incorrect URL");
                                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.ServerChangedUrl", serverWorker.getModel().getName()));
                                removeServer(instanceId);
                                serverWorker = null;
                            }
                        }

                        // A new remote server has all its engines deleted before the tagged remote
                        // engine is added.
                        if (serverWorker == null){
                            LOGGER.info(instanceName() + " " + instanceId + " adding remote server");
                            serverWorker = addServer(instanceId, EngineRole.REMOTE);
                            if (serverWorker != null)
                            {
                                for (EngineModel engineModel: serverWorker.getEngineModels())
                                {
                                    try
                                    {
                                        LOGGER.info(instanceName() + " " + instanceId + " removing server engine");
                                        String response = serverWorker.callApi("/v1/server/engines/" + engineModel.getId(), "DELETE", new GenericType<String>()
                                        {
                                        });
                                        serverWorker.reloadEnginesFromServer();
                                    }
                                    catch (Exception e)
                                    {
                                        LOGGER.error("Cannot remove engine", e);
                                    }
                                }
                            }
                        }

                        if (serverWorker != null)
                        {
                            EngineModel engineModel = getEngineModel(serverWorker, instanceId);
                            // Remote settings are pushed only to an engine that is not RUNNING, so
                            // an engine already working keeps its settings; a failed PUT leaves
                            // the engine unchanged.
                            if (engineModel == null)
                            {
                                LOGGER.info(instanceName() + " " + instanceId + " adding server remote engine");
                                LOGGER.info("Preparing to add remote engine to server " + instanceId + ". Removing old engines.");
                                deleteServerEngines(serverWorker);
                                engineModel = addEngine(serverWorker, instanceId, EngineRole.REMOTE);
                            } else 
                            if (!engineModel.getStatus().equals(EngineStatus.RUNNING))
                            {
                                LOGGER.info(instanceName() + " " + instanceId + " updating remote engine settings");
                                EngineModel updatedEngineModel = new EngineModel(engineModel);
                                updatedEngineModel.setTargetNuixWorkers(model.getCloudSettings().getRemoteTargetNuixWorkers());
                                updatedEngineModel.setMinNuixWorkers(model.getCloudSettings().getRemoteMinNuixWorkers());
                                updatedEngineModel.setNuixLicenceSourceId(model.getCloudSettings().getRemoteNuixLicenceSourceId());
                                updatedEngineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
                                try
                                {
                                    updatedEngineModel = serverWorker.callApi("/v1/server/engines/" + engineModel.getId(), "PUT",
                                        updatedEngineModel, new GenericType<EngineModel>()
                                    {
                                    });
                                    serverWorker.reloadEnginesFromServer();
                                }
                                catch (ServerException e){
                                    
                                }
                            }
                            
                            if (engineModel != null)
                            {
                                // Only a STANDBY engine is asked to join; it is marked
                                // worker-agent only first, and a failed join is logged and tried
                                // again on a later pass while the job still needs workers.
                                if (engineModel.getStatus() == EngineStatus.STANDBY)
                                {
                                    try
                                    {
                                        engineModel.setWorkerAgentOnly(true);
                                        serverWorker.joinRemoteJob(engineModel.getId(), jobRequireRemoteEngines);
                                        
                                        model.addLog(iu.getFormattedString("CloudResourcePool.AssigningRemoteEngineToJob",engineModel.getName(), jobRequireRemoteEngines.getSettings().getName()));
                                        
                                        LOGGER.info(engineModel + " asked to join remote " + jobRequireRemoteEngines.getSettings());
                                    }
                                    catch (Exception e)
                                    {
                                        LOGGER.info(engineModel + " cannot join remote " + jobRequireRemoteEngines.getSettings());
                                    }
                                }
                            }
                            
                        }
                    } else if (state.equals(CloudInstanceState.STOPPED)){
                        runningOrPendingCount++;
                        LOGGER.info(instanceName() + " " + instanceId + " starting remote server");
                        // A stopped remote instance is started for the job at once, and counted so
                        // the launch below accounts for it.
                        startInstance(instanceId, EngineRole.REMOTE, jobRequireRemoteEngines.getSettings());
                    } else if (state.equals(CloudInstanceState.PENDING))
                    {
                        runningOrPendingCount++;
                    }
                } else {
                    // Without a job to serve, running instances follow the remote idle action when
                    // eligible: STOP removes the server and stops, TERMINATE also forgets the
                    // launched id.
                    if (state.equals(CloudInstanceState.RUNNING) && remoteInstancesEligibleForIdleAction)
                    {
                        if (model.getCloudSettings().getRemoteInstanceIdleAction() == InstanceIdleAction.STOP)
                        {
                            removeServer(instanceId);
                            stopInstance(instanceId, EngineRole.REMOTE);
                        }
                        else if (model.getCloudSettings().getRemoteInstanceIdleAction() == InstanceIdleAction.TERMINATE)
                        {
                            removeServer(instanceId);
                            remoteLaunchedInstanceIds.remove(instanceId);
                            terminateInstance(instanceId, EngineRole.REMOTE);
                        }
                    }
                    // A stopped instance is only acted on by TERMINATE, since STOP has nothing
                    // more to do for it.
                    if (state.equals(CloudInstanceState.STOPPED) && remoteInstancesEligibleForIdleAction)
                    {
                        if (model.getCloudSettings().getRemoteInstanceIdleAction() == InstanceIdleAction.TERMINATE)
                        {
                            removeServer(instanceId);
                            remoteLaunchedInstanceIds.remove(instanceId);
                            terminateInstance(instanceId, EngineRole.REMOTE);
                        }
                    }
                }

            } catch (Exception e){
                LOGGER.error("Cannot handle " + instanceName() + " " + instanceId, e);
                model.addLog(iu.getFormattedString("CloudResourcePoolWorker.CannotHandleInstance",instanceName(), instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
                
            }
        }

        // More instances are launched only while a job needs them and a provider's remote settings
        // give both a template and a maximum; a null maximum means no launch, unlike the main
        // pass.
        if (jobRequireRemoteEngines != null){

            boolean launchAwsInstance = model.getCloudSettings().getRemoteAwsSettings() != null && model.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId() != null && model.getCloudSettings().getRemoteAwsSettings().getMaxConcurrentInstances() != null;

            boolean launchAzureInstance = model.getCloudSettings().getRemoteAzureSettings() != null && model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId() != null && model.getCloudSettings().getRemoteAzureSettings().getMaxConcurrentInstances() != null;

            if (launchAwsInstance || launchAzureInstance){
                // The limit comes from whichever provider's remote settings are configured
                int maxConcurrentInstances = launchAwsInstance
                        ? model.getCloudSettings().getRemoteAwsSettings().getMaxConcurrentInstances()
                        : model.getCloudSettings().getRemoteAzureSettings().getMaxConcurrentInstances();
                // Launches fill the gap to the maximum, e.g. maximum 4 with 1 running and 1
                // stopped being started asks for 2; zero or less launches nothing.
                int instancesRequired = maxConcurrentInstances - runningOrPendingCount;
                if (instancesRequired > 0)
                {
                    Set<String> launchedInstanceIds = launchRemoteInstancesFromTemplate(jobRequireRemoteEngines.getSettings(), instancesRequired);
                    // Each returned id is tracked as launched and counted as seen for the rest of
                    // this pass.
                    if (launchedInstanceIds != null){
                        for (String launchedInstanceId: launchedInstanceIds)
                        {
                            runningOrPendingCount++;
                            remoteLaunchedInstanceIds.add(launchedInstanceId);
                            seenInstanceIds.add(launchedInstanceId);
                        }
                    }
                }
            }          
        }

        // Remote servers of this pool whose instance was not seen this pass are removed, as in the
        // main pass.
        for (ServerWorker serverWorker: schedulerApplication.getServerResource().getServerWorkers().values()){
            if (TagsUtil.hasTagValue(TagsUtil.RESOURCE_POOL_ID, model.getId(), serverWorker.getModel().getTags()) && TagsUtil.hasTagValue(TagsUtil.ENGINE_ROLE, EngineRole.REMOTE.name(), serverWorker.getModel().getTags())){
                String originatingInstanceId = serverWorker.getModel().getTags().get(TagsUtil.CLOUD_INSTANCE_ID);
                if (originatingInstanceId != null && !seenInstanceIds.contains(originatingInstanceId)){
                    LOGGER.info("Detected orphaned server " + serverWorker.getModel().getName());
                    model.addLog(iu.getFormattedString("CloudResourcePoolWorker.DetectedOrphanedServer",serverWorker.getModel().getName()));
                    removeServer(originatingInstanceId);
                }
            }
        }

    }

    
}
