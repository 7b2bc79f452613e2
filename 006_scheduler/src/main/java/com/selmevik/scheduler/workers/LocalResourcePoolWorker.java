/*
 * Runs the periodic scheduling pass for one resource pool whose engines are attached to servers
 * known to this scheduler. On each tick, manageWork first offers the pool's standby remote engines
 * to running jobs that use workers, and then, if the pool is active, tries to start one queued
 * job. To start a job it scores every standby engine of the pool on servers not in maintenance and
 * keeps the best engine and its server worker for each execution mode. It then asks the job
 * resource for one bootstrappable job among those modes and sends it to the matching engine. If
 * that send fails, the job's bootstrap state and resolved object names are cleared.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.server.MaintenanceStatus;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.RemoteWorkersSpecModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.ResourcePoolResource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LocalResourcePoolWorker extends ResourcePoolWorker
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LocalResourcePoolWorker.class);

    /**
     * Cancels the timer that the constructor scheduled this worker on, so no further periodic
     * passes begin once the pool is being deleted.
     */
    @Override
    public void onBeforeDelete() throws IllegalStateException {
        timer.cancel();
    }

    /**
     * Null and empty remote engine id lists both count as not using remote workers; at least one
     * id is needed for true.
     */
    @Override
    public boolean getUsingRemoteWorkers()
    {
        return model.getRemoteEngineIds() != null && model.getRemoteEngineIds().size() > 0;
    }

    public LocalResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource,
            ResourcePoolModel resourcePool)
    {
        super(schedulerApplication, resourcePoolResource, resourcePool);
        // Scheduling happens in the constructor, so passes start after the configured bootstrap
        // delay and then repeat at the pool interval without any other call.
        timer.schedule(this, schedulerApplication.getConfiguration().getResourcePoolBootstrapDelay(),
                schedulerApplication.getConfiguration().getResourcePoolInterval());
    }

    /**
     * Walks every server worker, not only those of this pool, because remote engines are found by
     * id membership in the pool's remote engine list rather than by server.
     */
    void joinRemoteEngines(JobDetailsModel runningJob)
    {
        //
        // Join the pool's standby remote engines to the running job
        //
        for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values())
        {
            // Make sure the server is available
            if (serverWorker.getModel().getMaintenanceStatus() == MaintenanceStatus.NONE)
            {
                // For each remote engine of this pool that is on standby
                for (EngineModel engineModel : serverWorker.getEngineModels())
                {
                    // A pool with no remote engine list skips every engine here instead of failing
                    // on the membership test.
                    if (model.getRemoteEngineIds() != null && model.getRemoteEngineIds().contains(engineModel.getId()))
                    {
                        if (engineModel.getStatus() == EngineStatus.STANDBY)
                        {
                            try
                            {
                                // The engine is marked worker-agent-only before it joins so that
                                // it acts only as a worker for the remote job; the bootstrap path
                                // sets this back to false before running a job of its own.
                                engineModel.setWorkerAgentOnly(true);
                                serverWorker.joinRemoteJob(engineModel.getId(), runningJob);
                            }
                            catch (Exception e)
                            {
                                // A failed join is logged at info level and the loop moves on, so
                                // one engine's failure does not stop the others from joining.
                                LOGGER.info(engineModel + " cannot join remote " + runningJob.getSettings());
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.selmevik.scheduler.workers.ResourcePoolWorker#manageWork()
     */
    @Override
    protected void manageWork()
    {
        //
        // - Scanning for running jobs
        //
        List<JobDetailsModel> runningJobs = getRunningJobs();
        // This runs before the active check below, so standby remote engines still join running
        // jobs while the pool is inactive.
        for (JobDetailsModel runningJob : runningJobs)
        {
            if (schedulerApplication.getJobResource().jobUsesWorkers(runningJob))
            {
                joinRemoteEngines(runningJob);
            }
        }

        // If the resource pool is not active, we don't start any job
        if (model.getActive() == null || !model.getActive())
        {
            // An inactive pool, or one whose active flag is unset, starts no new job on this pass.
            return;
        }

        //
        // - Get candidate engine ids
        //
        Map<EngineModel, Integer> candidateEngineIds = new HashMap<>();

        // We look for the best available engine ID, only if the engine is on the
        // correct resource pool
        // We prefer high priority engines, then servers with fewer running engines
        Set<String> resourcePoolEngineIds =
                schedulerApplication.getSchedulerConfigurationDao().
                        getEnginesIdsWithResourcePoolId(model.getId());

        // Any unexpected exception in the scan or bootstrap below is caught at the end, so one
        // failed pass does not stop later timer runs.
        try
        {
            for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values())
            {
                // Make sure the server is available
                if (serverWorker.getModel().getMaintenanceStatus() == MaintenanceStatus.NONE)
                {
                    // Number of running engines for the server (will be used in tie-break mechanism)
                    int serverRunningEngines = 0;
                    // Counts RUNNING engines over all engines of the server, not just this pool's,
                    // so the tie-break reflects the server's total load.
                    for (EngineModel engineModel : serverWorker.getEngineModels())
                    {
                        if (engineModel.getStatus() == EngineStatus.RUNNING)
                        {
                            serverRunningEngines++;
                        }
                    }

                    for (EngineModel engineModel : serverWorker.getEngineModels())
                    {
                        // Engines attached to the server but not assigned to this pool in the
                        // configuration store are ignored.
                        if(!resourcePoolEngineIds.contains(engineModel.getId()))
                        {
                           continue;
                        }

                        // Only considering engines available STANDBY
                        if (engineModel.getStatus() == EngineStatus.STANDBY)
                        {
                            // Lower scores are better. Priority dominates and running engines
                            // break ties: an engine with priority value 2 on a server with 3
                            // running engines scores -200 + 3 = -197, which beats priority value 1
                            // on an idle server at -100 + 0 = -100. Priority decides only while a
                            // server has fewer than 100 running engines.
                            candidateEngineIds.put(engineModel, -100 * engineModel.getPriority().getInt() + serverRunningEngines);
                        }
                    }
                }
            }

            // These two maps hold, for each execution mode that has at least one standby
            // candidate, the best engine and the server worker that owns it.
            Map<ExecutionMode, EngineModel> candidateEngineWithExecutionMode = new HashMap<>();
            Map<ExecutionMode, ServerWorker> candidateServerWorkerWithExecutionMode = new HashMap<>();

            // When no standby engine of this pool is found, the pass only logs at debug and no job
            // is fetched from the queue.
            if (candidateEngineIds.size() == 0)
            {
                //
                // No engines available
                //
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug(model + " - No engine is available");
                }
            }
            else
            {
                // The candidates are filtered once per execution mode, so an engine counts only
                // for the single mode it reports as supported.
                for (ExecutionMode executionMode : ExecutionMode.values())
                {
                    // Candidates supporting this execution mode, best score first
                    LinkedHashMap<EngineModel, Integer> sortedCandidateEngineIds = candidateEngineIds.entrySet().stream()
                            .filter(engineModelIntegerEntry -> engineModelIntegerEntry.getKey()
                                    .getSupportedExecutionMode().equals(executionMode))
                            .sorted(Map.Entry.comparingByValue())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new)

                            );

                    if(sortedCandidateEngineIds.size()>0)
                    {
                        // Ascending sort by score collected into a LinkedHashMap keeps that order,
                        // so the first key is the lowest score, which is the best engine for this
                        // mode.
                        EngineModel candidateEngine = sortedCandidateEngineIds.keySet().iterator().next();
                        candidateEngineWithExecutionMode.put(executionMode, candidateEngine);
                        if (LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug(model + " - " + executionMode +" - Best available candidate " +
                                    candidateEngine);
                        }

                        ServerWorker candidateServerWorker = null;
                        // Finds the server worker whose model id equals the candidate's server id;
                        // if none matches, this mode gets an engine but no server worker.
                        for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values())
                        {
                            if (serverWorker.getModel().getId().equals(candidateEngine.getServerId()))
                            {
                                candidateServerWorker = serverWorker;
                                candidateServerWorkerWithExecutionMode.put(executionMode, candidateServerWorker);
                            }
                        }
                    }

                }

                //
                // Getting current job that could be bootstrapped
                //
                BootstrappableJob bootstrappableJob = schedulerApplication.getJobResource()
                        .getNotStartedJobForResourcePool(model.getId(), true, candidateEngineWithExecutionMode.keySet());

                // The job lookup was limited to the execution modes that have a candidate engine,
                // so a null result means nothing queued in this pool can run on the available
                // modes.
                if (bootstrappableJob == null)
                {
                    //
                    // No jobs queued to this resource pool
                    //
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug(model + " - No jobs are queued to this resource pool");
                    }
                }
                else
                {
                    EngineModel candidateEngine = null;
                    ServerWorker candidateServerWorker = null;

                    // The engine is picked by the job's own execution mode, not by the best
                    // overall score across modes.
                    ExecutionMode jobExecutionMode = bootstrappableJob.getJobModel().getExecutionMode();

                    //
                    // Get full candidate or null if not available
                    //
                    candidateEngine = candidateEngineWithExecutionMode.get(jobExecutionMode);
                    candidateServerWorker = candidateServerWorkerWithExecutionMode.get(jobExecutionMode);

                    //
                    // A native job falls back to an AUTOMATE_NUIX engine
                    // if no native engine is available
                    //
                    if(candidateEngine == null && jobExecutionMode.equals(ExecutionMode.AUTOMATE_NATIVE))
                    {
                        // Falls back to the AUTOMATE_NUIX candidate only when no AUTOMATE_NATIVE
                        // engine was found; other modes get no fallback.
                        candidateEngine = candidateEngineWithExecutionMode.get(ExecutionMode.AUTOMATE_NUIX);
                        candidateServerWorker = candidateServerWorkerWithExecutionMode.get(ExecutionMode.AUTOMATE_NUIX);
                    }


                    LOGGER.info(model + " - Bootstraping  " + bootstrappableJob.getJobModel() + " to " + candidateEngine);

                    try
                    {
                        // Stamps the state change with the current time as UTC milliseconds before
                        // the engine id is assigned and the job is sent.
                        bootstrappableJob.getJobModel()
                                .setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());
                        bootstrappableJob.getJobModel().setEngineId(candidateEngine.getId());

                        //
                        // Resolve the job's object names before sending it
                        //
                        resolveObjectNames(candidateServerWorker, bootstrappableJob.getJobModel(),
                                candidateEngine);

                        // Clears the worker-agent-only flag that joinRemoteEngines may have set,
                        // since this engine now runs the job itself.
                        candidateEngine.setWorkerAgentOnly(false);

                        // Set empty remote workers spec
                        // if not using remote workers for resource pool.
                        if (!getUsingRemoteWorkers())
                        {
                            // When the pool lists no remote engines, the job gets an empty remote
                            // workers spec in place of whatever spec it carried.
                            bootstrappableJob.getJobModel().setRemoteWorkersSpec(new RemoteWorkersSpecModel());
                        }

                        //
                        // Sending request to server worker to bootstrap job on target engine
                        //
                        candidateServerWorker.bootstrapJob(candidateEngine.getId(), bootstrappableJob);
                    }
                    catch (ServerException e)
                    {
                        LOGGER.error(model + " Cannot send " + bootstrappableJob.getJobModel() + " to "
                                + candidateEngine, e);

                        // After a failed send the job's bootstrap state is cleared through the job
                        // resource before its object names are reset.
                        schedulerApplication.getJobResource()
                                .clearJobBootstrapState(bootstrappableJob.getJobModel().getId());

                        //
                        // Cleaning so this object is still clean if we try to use it later
                        //
                        resetObjectNames(bootstrappableJob.getJobModel());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The warning carries no exception; the stack trace is logged only when debug logging
            // is enabled.
            LOGGER.warn("Cannot scan for server engines");
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Cannot scan for server engines", e);
            }
        }
    }


}
