/*
 * Runs periodic health passes for one resource pool as a TimerTask. Each tick in run takes a
 * single-permit semaphore, starts a daemon thread that calls ping, and waits for it with a
 * timeout. ping lets the subclass's manageWork do the pool's work, then raises a webhook event
 * when the status has newly entered ERROR. getRunningJobs, resolveObjectNames and resetObjectNames
 * are helpers for subclasses: the first gathers this pool's running jobs from the server workers,
 * and the other two fill in or clear a job's display names.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.resourcepool.ResourcePool;
import com.selmevik.automate.utils.models.api.server.MaintenanceStatus;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.ResourcePoolResource;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public abstract class ResourcePoolWorker extends TimerTask {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolWorker.class);
	protected SchedulerApplication schedulerApplication;
	protected ResourcePoolResource resourcePoolResource;
	protected ResourcePoolModel model;
	/**
	 * Single permit, so a tick is skipped rather than queued while an earlier tick still holds it.
	 */
	protected Semaphore pingSemaphore;
	protected Timer timer;
	/**
	 * Milliseconds that run waits for the ping thread, read once from configuration at
	 * construction.
	 */
	protected long timeout;
	/**
	 * Starts false and is cleared whenever setResourcePoolModel receives an inactive model.
	 */
	protected boolean ranJob;

	public abstract void onBeforeDelete() throws IllegalStateException;
	public abstract boolean getUsingRemoteWorkers();
	
	public ResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource, ResourcePoolModel resourcePool) {
		this.schedulerApplication = schedulerApplication;
		this.resourcePoolResource = resourcePoolResource;
		this.model = resourcePool;
		this.pingSemaphore = new Semaphore(1);
		// Daemon timer, so it does not keep the JVM alive on shutdown.
		this.timer = new Timer(true);
		this.timeout = schedulerApplication.getConfiguration().getResourcePoolTimeout();
		this.ranJob = false;
	}

	public void ping() {
		// The status is captured before manageWork so the event fires only on the transition into
		// ERROR: ERROR before and after gives no event, while OK followed by ERROR gives one.
		boolean previousError = false;
		if (model != null && model.getStatus() != null && model.getStatus().getCode().equals(State.ERROR)) {
			previousError = true;
		}
		manageWork();
		if (model != null && model.getStatus() != null && model.getStatus().getCode().equals(State.ERROR) && !previousError) {
			// Trigger webhook event for Resource Pool Error
			ResourcePool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_ERROR, eventResult);
		}
	}

	/**
	 * Expects a non-null model, because getActive is called on it. Only an explicit false resets
	 * ranJob; a null or true active flag leaves it unchanged.
	 */
	public void setResourcePoolModel(ResourcePoolModel model) {
		this.model = model;
		if (model.getActive() != null && model.getActive().equals(false)) {
			this.ranJob = false;
		}
	}

	protected abstract void manageWork();

	/**
	 * Built from live engine state: servers under maintenance are skipped, and only engines that
	 * are RUNNING and not worker-agent-only are counted. Returns an empty list when the server
	 * resource is absent.
	 */
	protected List<JobDetailsModel> getRunningJobs() {
		List<JobDetailsModel> runningJobs = new ArrayList<>();
		if (schedulerApplication.getServerResource() != null) {
			for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
				if (serverWorker.getModel().getMaintenanceStatus() == MaintenanceStatus.NONE) {
					for (EngineModel engineModel : serverWorker.getEngineModels()) {
						if (!engineModel.getWorkerAgentOnly() && engineModel.getStatus().equals(EngineStatus.RUNNING)) {
							String jobId = engineModel.getRunningJobId();
							JobDetailsModel job = schedulerApplication.getJobResource().getJobDetailsModel(jobId);
							// Engines can run jobs for other pools, so the job's settings pool id
							// is matched against this pool's id.
							if (job.getSettings().getResourcePoolId().equals(model.getId())) {
								runningJobs.add(job);
							}
						}
					}
				}
			}
		}
		// An ascending sort followed by a reverse gives descending priority, so priorities 1, 5, 3
		// come out as 5, 3, 1; equal priorities end up in the reverse of their discovery order.
		runningJobs.sort(Comparator.comparing(o -> o.getSettings().getPriority()));
		Collections.reverse(runningJobs);
		return runningJobs;
	}

	/**
	 * Pool, engine and server names are always set. Matter, client and execution-profile names are
	 * set only when the id is present and the lookup finds something; otherwise those fields keep
	 * their previous values.
	 */
	protected void resolveObjectNames(ServerWorker serverWorker, JobModel jobModel, EngineModel engineModel) {
		jobModel.setResourcePoolName(model.getName());
		jobModel.setEngineName(engineModel.getName());
		jobModel.setServerName(serverWorker.getModel().getName());
		if (jobModel.getMatterId() != null) {
			Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
			if (matter != null) {
				jobModel.setMatterName(matter.getName());
				jobModel.setMatterReference(matter.getReference());
			}
		}
		if (jobModel.getClientId() != null) {
			Client client = schedulerApplication.getClientMatterDao().getClient(jobModel.getClientId());
			if (client != null) {
				jobModel.setClientName(client.getName());
				jobModel.setClientReference(client.getReference());
			}
		}
		if (jobModel.getExecutionProfileId() != null) {
			ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
			if (executionProfile != null) {
				jobModel.setExecutionProfileName(executionProfile.getName());
			}
		}
	}

	/**
	 * Clears the same eight name fields that resolveObjectNames fills.
	 */
	protected void resetObjectNames(JobModel jobModel) {
		jobModel.setExecutionProfileName(null);
		jobModel.setResourcePoolName(null);
		jobModel.setEngineName(null);
		jobModel.setServerName(null);
		jobModel.setMatterName(null);
		jobModel.setClientName(null);
		jobModel.setMatterReference(null);
		jobModel.setClientReference(null);
	}

	@Override
	public void run() {
		// tryAcquire does not block; if an earlier tick still holds the permit, this tick only
		// logs a warning.
		boolean lockAvailable = pingSemaphore.tryAcquire();
		if (lockAvailable) {
			Thread pingServerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Catching Throwable keeps any failure in ping logged against this pool's
						// model.
						ping();
					} catch(Throwable t) {
						LOGGER.error(model + " ping error", t);
					}
				}
			});
			pingServerThread.setDaemon(true);
			pingServerThread.setName("Resource Pool Worker - ping");
			pingServerThread.start();
			try {
				// We will wait for the thread to complete
				pingServerThread.join(this.timeout);

				// If it is still alive by than, we will log a warning and try to interrupt it
				if (pingServerThread.isAlive()) {
					LOGGER.error(model + " ping did not complete");
					LOGGER.warn(model + " stack trace:");
					// The stack is logged to show where ping is stuck.
					for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
						LOGGER.warn("\t" + stackTraceElement.toString());
					}
					// Attempt to interrupt the thread
					LOGGER.warn(model + " Interrupting");
					pingServerThread.interrupt();
					// The second wait reads the configured value directly, not the timeout field.
					// The interrupt only takes effect if ping is blocked in, or checks for, an
					// interruptible call.
					pingServerThread.join(schedulerApplication.getConfiguration().getResourcePoolTimeout());
					if (pingServerThread.isAlive()) {
						LOGGER.error(model + " ping thread did not interrupt");
					}
				}
			} catch (InterruptedException e) {
				LOGGER.error(model + " cannot wait for ping thread to complete", e);
			}
			// The permit is released once waiting ends, even if the ping thread is still alive, so
			// the next tick can start another ping alongside it.
			pingSemaphore.release();
		} else {
			LOGGER.warn(model + " ping lock not available");
		}
	}
}
