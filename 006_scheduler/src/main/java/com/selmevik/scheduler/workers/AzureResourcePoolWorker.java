/*
 * Manages a resource pool of Azure virtual machines: it connects to Azure Resource Manager with a
 * client-secret credential, caches the subscription's VM list, launches VMs from a custom image,
 * and runs start, deallocate and delete commands. initializeLicensedCloudClient must run before
 * the other cloud methods, because it creates both the manager and the per-instance thread map and
 * fills the VM cache that getVm, the state queries and the tag searches read. It contacts Azure
 * only on every Nth call, where N is the number of active pools sharing the subscription, and it
 * backs off exponentially after connection failures. Each VM command runs on its own thread, and
 * that thread is tracked per instance. A VM with an unfinished command is reported as OTHER and
 * ignores new commands until the thread ends.
 */
package com.selmevik.scheduler.workers;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.compute.models.PowerState;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.compute.models.VirtualMachineCustomImage;
import com.azure.resourcemanager.compute.models.VirtualMachineEvictionPolicyTypes;
import com.azure.resourcemanager.network.models.Network;
import com.azure.resourcemanager.network.models.NetworkInterface;
import com.azure.resourcemanager.network.models.PublicIpAddress;
import com.selmevik.automate.utils.models.api.engine.EngineRole;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.ResourcePoolResource;
import com.selmevik.scheduler.utils.AzureEnv;
import com.selmevik.scheduler.utils.AzureEnvironmentUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AzureResourcePoolWorker extends CloudResourcePoolWorker {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureResourcePoolWorker.class);

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private AzureResourceManager azureResourceManager;

	/**
	 * Snapshot of every VM in the subscription, rebuilt by refreshVms on each ping that contacts
	 * Azure; lookups and tag searches read it instead of calling Azure, so their results are only
	 * as fresh as the last refresh.
	 */
	private Set<VirtualMachine> vms;
	/**
	 * Instance id to the thread running that VM's last start, deallocate or delete. An entry is
	 * kept only while its thread is still alive; on reconnect the old threads are interrupted and
	 * a new empty map replaces this one.
	 */
	private Map<String, Thread> vmsCompletableTasks;

	/**
	 * Calls to initializeLicensedCloudClient since the last one that went on to contact Azure; it
	 * climbs to the number of pools sharing the subscription, then resets to 0.
	 */
	private int pingCount = 0;

	/**
	 * Consecutive failures in getInstancePublicDnsName and getInstanceStates. When it exceeds
	 * maxErrorCount (the 11th failure with 10), the manager is dropped so the next ping
	 * reconnects.
	 */
	private int errorCount = 0;
	private int maxErrorCount = 10;

	/**
	 * Effective ping interval in milliseconds; it starts at the configured interval and is
	 * recomputed as pools-per-subscription times that interval on each ping.
	 */
	private long timerInterval;

	/**
	 * Subscription actually connected to. It is null until the first successful connection and
	 * keeps its last value after a later disconnect.
	 */
	private String subscriptionId;

	public AzureResourcePoolWorker(SchedulerApplication schedulerApplication,
			ResourcePoolResource poolResource,
			ResourcePoolModel model) {
			
		super(schedulerApplication, poolResource, model);
		this.timerInterval = schedulerApplication.getConfiguration().getCloudPingInterval();
	}

	/**
	 * Returns true when the remote settings name any source of remote VMs, checked in this order:
	 * a custom image id, explicit VM names, then a tag name. An empty name set with tag "pool"
	 * still gives true; absent or all-empty remote settings give false.
	 */
	@Override
	public boolean getUsingRemoteWorkers() {

		if (model.getCloudSettings().getRemoteAzureSettings() != null) {
			if (model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId() != null &&
					model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId().length() > 0) {
				return true;
			} else
				if (model.getCloudSettings().getRemoteAzureSettings().getVmNames() != null &&
						model.getCloudSettings().getRemoteAzureSettings().getVmNames().size() > 0) {
					return true;
				} else
					if (model.getCloudSettings().getRemoteAzureSettings().getTagName() != null &&
							model.getCloudSettings().getRemoteAzureSettings().getTagName().length() > 0) {
						return true;
					}
		}
		return false;
	}

	/**
	 * Launches exactly one main VM, and only when the main settings carry a non-empty custom image
	 * id. It returns that VM's name, or null when no image is configured or launchTemplate
	 * produced nothing because it failed.
	 */
	@Override
	protected String launchMainInstanceFromTemplate(JobModel job) {

		if (model.getCloudSettings().getAzureSettings().getCustomVmImageId() != null &&
				model.getCloudSettings().getAzureSettings().getCustomVmImageId().length() > 0) {
				
			// Launch instance from custom template
			Set<String> instanceIds = launchTemplate(model.getCloudSettings().getAzureSettings(), EngineRole.MAIN, job, 1);
			if (instanceIds != null && instanceIds.size() > 0) {
				return instanceIds.iterator().next();
			}
		}
		return null;
	}

	/**
	 * Remote settings must be non-null here. It returns null, not an empty set, when no remote
	 * image is configured; otherwise it returns whatever names launchTemplate managed to create.
	 */
	@Override
	protected Set<String> launchRemoteInstancesFromTemplate(JobModel job, int count) {

		if (model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId() != null &&
				model.getCloudSettings().getRemoteAzureSettings().getCustomVmImageId().length() > 0) {

			// Launch instance from custom template
			return launchTemplate(model.getCloudSettings().getRemoteAzureSettings(), EngineRole.REMOTE, job, count);
		}

		return null;
	}

	/**
	 * Creates instancesCount VMs one after another, each with its own NIC, all tagged
	 * selmevik:engine:<ROLE>:resourcePoolId set to this pool's id. The first exception stops the
	 * loop and is written to the model log instead of being rethrown, so the set holds only the
	 * VMs created before it. For example, a count of 3 with a failure on the second VM returns one
	 * name.
	 */
	private Set<String> launchTemplate(AzureResourcePoolSettings azureResourcePoolSettings, EngineRole engineRole, JobModel job,
			int instancesCount) {

		Set<String> instanceIds = new HashSet<String>();

		// getLaunchedInstanceIdsByTag later searches for this same tag to rediscover the pool's
		// VMs, e.g. "selmevik:engine:REMOTE:resourcePoolId".
		String tagName = "selmevik:engine:"+engineRole.name()+":resourcePoolId";
		String tagValue = model.getId();

		try {

			for (int i = 0 ; i < instancesCount ; i++) {

				LOGGER.info("Launching new "+engineRole+" instance from template " + azureResourcePoolSettings.getCustomVmImageId());
				switch (engineRole) {
					case MAIN:
						this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.LaunchingMainVMFromImage",
								azureResourcePoolSettings.getCustomVmImageId(), job.getName()));
						break;
					// The remote message is formatted with the total count, so each loop pass logs
					// the same number.
					case REMOTE:
						this.model.addLog(iu.getNumeralFormattedString("AzureResourcePoolWorker.LaunchingRemoteVMFromImage",
								instancesCount, azureResourcePoolSettings.getCustomVmImageId(), job.getName()));
						break;					
				}

				// The suffix is the first five hex characters of a random UUID, e.g. image "img"
				// gives "img-3f9a1" and a NIC named "img-3f9a1-nic".
				String containerName = azureResourcePoolSettings.getCustomVmImageId() +
						"-" +
						UUID.randomUUID().toString().substring(0, 5);

				// The password is checked before any Azure resource exists, so a missing password
				// creates nothing; the outer catch turns it into an empty result.
				if (azureResourcePoolSettings.getCustomVmPassword() == null ||
						azureResourcePoolSettings.getCustomVmPassword().length() == 0) {
					throw new IllegalArgumentException(iu.getString("CloudResourcePoolWorker.ReenterKey"));
				}

				LOGGER.info("Getting custom image ...");
				VirtualMachineCustomImage virtualMachineCustomImage = azureResourceManager.virtualMachineCustomImages()
						.getByResourceGroup(
								azureResourcePoolSettings.getResourceGroupId(),
								azureResourcePoolSettings.getCustomVmImageId());
				LOGGER.info("Got custom image " + virtualMachineCustomImage);

				LOGGER.info("Getting network ...");
				Network network = azureResourceManager.networks().getByResourceGroup(azureResourcePoolSettings.getResourceGroupId(),
						azureResourcePoolSettings.getNetworkName());
				LOGGER.info("Got network " + network.id());

				// This same flag decides which cleanup runs below and which address
				// getInstancePublicDnsName prefers.
				boolean usePublicIp = schedulerApplication.getConfiguration().getAzureVmConnectUsingPublicIp();
				LOGGER.info("Creating network interface ...");
				NetworkInterface networkInterface = null;
				// The only difference between the two branches is withNewPrimaryPublicIPAddress,
				// which creates a separate public IP resource that has to be deleted on its own.
				if (usePublicIp) {
					networkInterface = azureResourceManager.networkInterfaces()
							.define(containerName+"-nic")
							.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
							.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
							.withExistingPrimaryNetwork(network)
							.withSubnet(azureResourcePoolSettings.getNetworkSubnetName())
							.withPrimaryPrivateIPAddressDynamic()
							.withNewPrimaryPublicIPAddress()
							.withTag(tagName, tagValue)
							.create();
				} else {
					networkInterface = azureResourceManager.networkInterfaces()
							.define(containerName+"-nic")
							.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
							.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
							.withExistingPrimaryNetwork(network)
							.withSubnet(azureResourcePoolSettings.getNetworkSubnetName())
							.withPrimaryPrivateIPAddressDynamic()
							.withTag(tagName, tagValue)
							.create();					
				}
				LOGGER.info("Created network interface " + networkInterface.id());

				VirtualMachine virtualMachine = null;
				try {
					LOGGER.info("Creating virtual machine ...");
					switch (azureResourcePoolSettings.getVmType()) {
						case ON_DEMAND:
							virtualMachine = azureResourceManager.virtualMachines().define(containerName)
								.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
								.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
								.withExistingPrimaryNetworkInterface(networkInterface)
								.withGeneralizedWindowsCustomImage(virtualMachineCustomImage.id())
								.withAdminUsername(azureResourcePoolSettings.getCustomVmUsername())
								.withAdminPassword(azureResourcePoolSettings.getCustomVmPassword())
								.withSize(azureResourcePoolSettings.getVmSize())
								.withOSDiskSizeInGB(azureResourcePoolSettings.getDiskSize())
								.withTag(tagName, tagValue)
								.create();
							break;
						// Spot VMs are deleted rather than deallocated when evicted, and they are
						// created with a max price of 1.0.
						case SPOT:
							virtualMachine = azureResourceManager.virtualMachines().define(containerName)
								.withRegion(AzureEnvironmentUtils.getRegionIdFromNameOrLabel(azureResourcePoolSettings.getRegion()))
								.withExistingResourceGroup(azureResourcePoolSettings.getResourceGroupId())
								.withExistingPrimaryNetworkInterface(networkInterface)
								.withGeneralizedWindowsCustomImage(virtualMachineCustomImage.id())
								.withAdminUsername(azureResourcePoolSettings.getCustomVmUsername())
								.withAdminPassword(azureResourcePoolSettings.getCustomVmPassword())
								.withSpotPriority(VirtualMachineEvictionPolicyTypes.DELETE)
								.withMaxPrice(1.0)
								.withSize(azureResourcePoolSettings.getVmSize())
								.withOSDiskSizeInGB(azureResourcePoolSettings.getDiskSize())
								.withTag(tagName, tagValue)
								.create();
							break;						
					}
				} catch (Exception e) {
					LOGGER.warn("Error creating VM, attempting to delete resources", e);
					// Delete the partial resources
					try {
						String publicIpId = null;
						if (usePublicIp) {
							publicIpId = networkInterface.primaryIPConfiguration().getPublicIpAddress().id();
						}
						azureResourceManager.networkInterfaces().deleteById(networkInterface.id());
						if (publicIpId != null) {
							azureResourceManager.publicIpAddresses().deleteById(publicIpId);
						}
					} catch (Exception ie) {
						LOGGER.warn("Cannot delete network interface", ie);
					}
					throw e;
				}

				// The name is the last path segment of the resource id, e.g.
				// ".../virtualMachines/img-3f9a1" gives "img-3f9a1". Names serve as instance ids,
				// and getVm accepts either form.
				String vmId = virtualMachine.id();
				String vmName = vmId.substring(vmId.lastIndexOf('/') + 1);
				LOGGER.info("Launched "+engineRole+" VM " + vmName);

				instanceIds.add(vmName);
				switch (engineRole) {
					case MAIN:
						this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.LaunchedMainVM", vmName));
						break;
					case REMOTE:
						this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.LaunchedRemoteVM", vmName));
						break;					
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot start VM", e);
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ErrorCreatingVm",
					FormattingUtils.getExceptionPrintableMessage(e)));
		}

		return instanceIds;
	}

	/**
	 * Waits at most 1 ms for the command thread and records it only if it is still running, so a
	 * command that finishes at once never marks the VM busy. A leftover entry is logged and then
	 * overwritten. The lock is the map shared with isVmReadyForCommands.
	 */
	void trackInstanceWork(String instanceId, Thread t) {
		synchronized(vmsCompletableTasks) {
			LOGGER.info(model + " Tracking task " + t.getName());
			Thread thread = vmsCompletableTasks.get(instanceId);
			if (thread != null) {
				LOGGER.error(model + " ERROR: Unexpected task in queue for " + instanceId);
			}
			
			try {
				if (t.isAlive()) {
					t.join(1);
				}
			} catch (InterruptedException ie) {
				LOGGER.error(model + " Cannot wait for task to complete");
			}
			boolean taskCompleted = !t.isAlive();
			if (taskCompleted == false) {
				vmsCompletableTasks.put(instanceId, t);
			}
		}		
	}

	/**
	 * Returns true when the instance has no tracked thread, or when its thread ends within a 1 ms
	 * wait. A finished thread's entry is removed here, so this check also does the map's cleanup.
	 * It gates start, stop and terminate and the state mapping.
	 */
	boolean isVmReadyForCommands(String instanceId) {
		synchronized(vmsCompletableTasks) {
			Thread t = vmsCompletableTasks.get(instanceId);
			if (t == null) {
				return true;
			}
			
			try {
				if (t.isAlive()) {
					t.join(1);
				}
			} catch (InterruptedException ie) {
				LOGGER.error(model + " Cannot wait for task to complete");
			}
			boolean vmIsReady = !t.isAlive();
			if (vmIsReady == false) {
				LOGGER.info(model + " VM " + instanceId + " is busy with task: " + t.getName());
			} else {				
				vmsCompletableTasks.remove(instanceId);
			}
			return vmIsReady;
		}		
	}

	@Override
	public String instanceName() {
		return "VM";
	}

	/**
	 * Each call is one ping. It checks that a key is set, then scales the ping interval by the
	 * number of pools sharing the subscription and returns early until this pool's turn comes. If
	 * the settings changed it discards the connection. A live connection only has its VM cache
	 * refreshed; otherwise it reconnects, subject to the backoff delay.
	 */
	@Override
	protected void initializeLicensedCloudClient() {

		// A missing key sets an error status and returns without contacting Azure or changing
		// cloudClientInitialized.
		if (model.getCloudSettings().getAzureSettings().getKey() == null ||
				model.getCloudSettings().getAzureSettings().getKey().length() == 0) {

			model.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterKey"));
			return;
		}

		// The timer interval is multiplied by the number of active resource pools sharing the same subscriptionId,
		// and this pool only contacts the cloud api once every that many pings
		int poolsPerSubscriptionId = 0;
		// Counts active pools with the same subscription id, including this pool if it is active.
		// With 3 such pools and a 60000 ms ping, the interval becomes 180000 ms and is logged as
		// 180 s.
		for (ResourcePoolModel resourcePool : schedulerApplication.getResourcePoolResource().getResourcePools()) {
			if (resourcePool.getCloudSettings() == null || resourcePool.getActive() == false ||
					resourcePool.getCloudSettings().getAzureSettings() == null) {
				continue;
			}
			String subscriptionId = resourcePool.getCloudSettings().getAzureSettings().getSubscriptionId();
			if (subscriptionId == null) {
				continue;
			}
			if (subscriptionId.equals(model.getCloudSettings().getAzureSettings().getSubscriptionId())) {
				poolsPerSubscriptionId++;
			}
		}
		long desiredTimerInterval = poolsPerSubscriptionId * schedulerApplication.getConfiguration().getCloudPingInterval();

		if (timerInterval != desiredTimerInterval) {
			model.addLog(iu.getNumeralFormattedString("AzureResourcePoolWorker.UpdatingTimerInterval",
					poolsPerSubscriptionId, desiredTimerInterval/1000));
			timerInterval = desiredTimerInterval;
		}

		// With 3 pools, calls 1 and 2 return here and call 3 resets the count and proceeds, so
		// Azure is contacted on every third ping. With 0 pools (this pool inactive) every ping
		// proceeds.
		pingCount++;
		if (pingCount < poolsPerSubscriptionId) {
			return;
		}
		pingCount = 0;

		// A fingerprint of every connection setting plus the active flag, so changing any of them,
		// or toggling active, forces a fresh connection. A null previous value forces one on first
		// contact.
		String currentCredentials = model.getCloudSettings().getAzureSettings().getKey() +
				":" +
				model.getCloudSettings().getAzureSettings().getAppId() +
				":" +
				model.getCloudSettings().getAzureSettings().getTenant() +
				":" +
				model.getCloudSettings().getAzureSettings().getSubscriptionId() +
				":" +
				model.getCloudSettings().getAzureSettings().getEnvironment() +
				":" +
				model.getActive();
		if (previousCredentials == null || currentCredentials.equals(previousCredentials) == false) {
			// New settings are tried immediately rather than waiting out a backoff earned by the
			// old ones.
			currentDelay = 0;
			azureResourceManager = null;
			LOGGER.info(model + " Account settings changed");
		}

		if (azureResourceManager != null) {
			refreshVms();
			cloudClientInitialized = true;
			return;
		}

		// Cancel pending tasks if reseting connection
		if (vmsCompletableTasks != null) {
			LOGGER.info(model + " Cancelling previous tasks");
			for (String instanceId : vmsCompletableTasks.keySet()) {
				Thread t = vmsCompletableTasks.get(instanceId);
				if (t != null && t.isAlive()) {
					LOGGER.info(model + " Interrupting " + t.getName());
					t.interrupt();
				}
			}
		}

		vmsCompletableTasks = new ConcurrentHashMap<String, Thread>();

		// Backoff gate: a new connection attempt is made only once more than currentDelay ms have
		// passed since the last attempt.
		long timeSinceLastAttempt = (DateTime.now(DateTimeZone.UTC).getMillis() - lastAttemptTime);
		if (timeSinceLastAttempt > currentDelay) {

			lastAttemptTime = DateTime.now(DateTimeZone.UTC).getMillis();

			AzureResourcePoolSettings azureSettings = model.getCloudSettings().getAzureSettings();

			String endpoint = schedulerApplication.getConfiguration().getAzureResourceManagerEndpoint();
			ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
				    .clientId(azureSettings.getAppId())
				    .clientSecret(azureSettings.getKey())
				    .tenantId(azureSettings.getTenant());
			// A configured endpoint serves both as the token authority host, with instance
			// discovery disabled, and as the resource manager URL below; without one, the named
			// environment's defaults apply.
			TokenCredential credential = (endpoint == null ? credentialBuilder : credentialBuilder.authorityHost(endpoint).disableInstanceDiscovery()).build();
			
			AzureEnv environment = AzureEnvironmentUtils.resolveEnvironmentFromName(azureSettings.getEnvironment());
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ConnectingToEnvironment",
					environment.toString()));
			AzureEnvironment azureEnvironment = environment.getAzureEnvironment();
			if (endpoint != null) {
				// Works on a copy so the environment returned by getAzureEnvironment is left
				// unmodified while only resourceManagerEndpointUrl is overridden.
				Map<String, String> endpoints = new HashMap<>(azureEnvironment.getEndpoints());
				endpoints.put("resourceManagerEndpointUrl", endpoint);
				azureEnvironment = new AzureEnvironment(endpoints);
			}
			AzureProfile azureProfile = new AzureProfile(azureSettings.getTenant(),
					azureSettings.getSubscriptionId(),
					azureEnvironment);			

			try {
				// An empty or null subscription id falls back to the credential's default
				// subscription.
				if (azureSettings.getSubscriptionId() != null && azureSettings.getSubscriptionId().length() > 0) {
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ConnectingToAzureSubscription",
							azureSettings.getSubscriptionId()));
				    azureResourceManager = AzureResourceManager
				    		.configure()
				    		.withLogLevel(HttpLogDetailLevel.NONE)
				    		.authenticate(credential, azureProfile)
				    		.withSubscription(azureSettings.getSubscriptionId());
				} else {
					this.model.addLog(iu.getString("AzureResourcePoolWorker.ConnectingToAzureSubscriptionDefault"));
				    azureResourceManager = AzureResourceManager
				    		.configure()
				    		.withLogLevel(HttpLogDetailLevel.NONE)
				    		.authenticate(credential, azureProfile)
				    		.withDefaultSubscription();
				}

				// A missing subscription is thrown as an IOException so it goes through the same
				// failure and backoff path as any connection error.
				if (azureResourceManager.getCurrentSubscription() == null ||
						azureResourceManager.getCurrentSubscription().subscriptionId() == null) {
					model.getStatus().setError(iu.getFormattedString("AzureResourcePoolWorker.SubscriptionNotFound",
							model.getCloudSettings().getAzureSettings().getSubscriptionId()));
					throw new IOException(iu.getFormattedString("AzureResourcePoolWorker.SubscriptionNotFound",
							model.getCloudSettings().getAzureSettings().getSubscriptionId()));
				}
				subscriptionId = azureResourceManager.getCurrentSubscription().subscriptionId();

				LOGGER.info(model + " Connected to Azure subscription " + azureResourceManager.getCurrentSubscription().displayName());

				this.model.getStatus().resetOkMessage(iu.getString("CloudResourcePoolWorker.Connected"));
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.ConnectedToSubscription",
						azureResourceManager.getCurrentSubscription().subscriptionId(),
						azureResourceManager.getCurrentSubscription().displayName()));

				refreshVms();

				currentDelay = 0;
				cloudClientInitialized = true;
			} catch (Exception e) {
				cloudClientInitialized = false;

				this.model.getStatus().setError(iu.getFormattedString("AzureResourcePoolWorker.CannotConnect",
						ExceptionUtils.getExceptionPrintableMessage(e)));

				LOGGER.error(model + " Cannot initialize Azure", e);
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotConnect",
						ExceptionUtils.getExceptionPrintableMessage(e)));
				azureResourceManager = null;

				if (currentDelay == 0) {
					currentDelay = schedulerApplication.getConfiguration().getCloudInitialErrorDelay();
				} else {
					currentDelay *= 2;
				}
				currentDelay = Math.min(currentDelay, MAX_DELAY);

				LOGGER.info(model + " Increasing delay to " + currentDelay);
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.IncreasingDelay",
						currentDelay / 1000));
			}

			// Recorded after every attempt, successful or not, so an unchanged failing
			// configuration keeps its growing delay instead of resetting it on the next ping.
			previousCredentials = currentCredentials;
		} else {
			cloudClientInitialized = false;
		}
	}

	/**
	 * Returns the VM names configured explicitly for the role, or a new empty set when none are
	 * given.
	 */
	@Override
	protected Set<String> getModelInstanceIds(EngineRole engineRole) {
		switch (engineRole) {
			case REMOTE:
				if (model.getCloudSettings().getRemoteAzureSettings().getVmNames() != null) {
					return model.getCloudSettings().getRemoteAzureSettings().getVmNames();
				}
				break;
			case MAIN:
				if (model.getCloudSettings().getAzureSettings().getVmNames() != null) {
					return model.getCloudSettings().getAzureSettings().getVmNames();
				}
				break;
		}
		return new HashSet<String>();
	}

	/**
	 * The cache is replaced by a new concurrent set before listing, so a failed listing leaves an
	 * empty or partial set rather than the old contents. blockLast waits until every VM has been
	 * emitted.
	 */
	private void refreshVms() {
		LOGGER.debug("Refreshing VMs");
		try {
			vms = ConcurrentHashMap.newKeySet();
			azureResourceManager.virtualMachines().listAsync().map(e -> {
				vms.add(e);
				return e;
			}).blockLast();
		} catch (Exception e) {
			LOGGER.error("Cannot refresh Azure VMs");
		}
		LOGGER.debug("Got " + vms.size() + " VMs");
	}

	/**
	 * A linear search of the cached VMs that matches the full resource id or its last segment. It
	 * returns null for a VM missing from the last refresh, and the cache must already have been
	 * filled.
	 */
	private VirtualMachine getVm(String instanceId) {

		for (VirtualMachine vm : vms) {
			try {
				String vmId = vm.id();
				String vmName = vmId.substring(vmId.lastIndexOf('/') + 1);
				if (instanceId.equals(vmId) || instanceId.equals(vmName)) {
					return vm;
				}
			} catch (Exception e) {
				LOGGER.error(model + " Cannot get VM " + vm + " name.", e);
			}
		}
		return null;
	}

	/**
	 * Returns the public IP when public-IP connection is configured and one exists, otherwise the
	 * private IP when that mode is configured, and otherwise the instance id itself. It returns
	 * null for an uncached VM or on error. Any call without an exception resets errorCount.
	 */
	@Override
	protected String getInstancePublicDnsName(String instanceId) {

		try {
			VirtualMachine vm = getVm(instanceId);
			if (vm != null) {
				if (schedulerApplication.getConfiguration().getAzureVmConnectUsingPublicIp() &&
						vm.getPrimaryPublicIPAddress() != null &&
						vm.getPrimaryPublicIPAddress().ipAddress() != null) {
					errorCount = 0;
					return vm.getPrimaryPublicIPAddress().ipAddress();
				} else
				if (schedulerApplication.getConfiguration().getAzureVmConnectUsingPrivateIp() &&
						vm.getPrimaryNetworkInterface() != null &&
						vm.getPrimaryNetworkInterface().primaryIPConfiguration() != null &&
						vm.getPrimaryNetworkInterface().primaryIPConfiguration().privateIpAddress() != null) {
					errorCount = 0;
					return vm.getPrimaryNetworkInterface().primaryIPConfiguration().privateIpAddress();
				} else {
					errorCount = 0;
					return instanceId;
				}
			}
			errorCount = 0;
		} catch (Exception e) {
			LOGGER.error(model + " Cannot get instance " + instanceId + " public DNS/IP", e);
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotGetVMDetails",
					ExceptionUtils.getExceptionPrintableMessage(e)));
			errorCount++;
			if (errorCount > maxErrorCount) {
				LOGGER.info("Detected " + errorCount + " consecutive errors, reconnecting");
				errorCount = 0;
				azureResourceManager = null;
			}
		}
		return null;
	}

	/**
	 * Maps Azure power states: RUNNING goes to RUNNING, STOPPED or DEALLOCATED to STOPPED, and
	 * STARTING or DEALLOCATING to PENDING. Any other state, or a VM with a command still running,
	 * gives OTHER. VMs not in the cache are left out of the map.
	 */
	@Override
	protected Map<String, CloudInstanceState> getInstanceStates(Set<String> instanceIds) {
		Map<String, CloudInstanceState> results = new HashMap<String, CloudInstanceState>();
		try {
			for (String instanceId : instanceIds) {
				if (instanceId != null) {
					try {
						VirtualMachine vm = getVm(instanceId);
						if (vm != null) {
							CloudInstanceState cloudInstanceState = CloudInstanceState.OTHER;
							if (isVmReadyForCommands(instanceId) && vm.powerState() != null) {
								if (vm.powerState().equals(PowerState.RUNNING)) {
									cloudInstanceState = CloudInstanceState.RUNNING;
								} else if (vm.powerState().equals(PowerState.STOPPED)) {
									cloudInstanceState = CloudInstanceState.STOPPED;
								} else if (vm.powerState().equals(PowerState.STARTING)) {
									cloudInstanceState = CloudInstanceState.PENDING;
								} else if (vm.powerState().equals(PowerState.DEALLOCATED)) {
									cloudInstanceState = CloudInstanceState.STOPPED;
								} else if (vm.powerState().equals(PowerState.DEALLOCATING)) {
									cloudInstanceState = CloudInstanceState.PENDING;
								}
							}
							results.put(instanceId, cloudInstanceState);
						}
					} catch (Exception ie) {
						LOGGER.error(model + " Cannot get instance " + instanceId + " state", ie);
						this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotGetVMDetails",
								ExceptionUtils.getExceptionPrintableMessage(ie)));
					}
				}
			}
			// Per-instance errors are caught inside the loop, so they don't count toward
			// errorCount, which is reset here even when some of them occurred.
			errorCount = 0;
		} catch (Exception e) {
			LOGGER.error(model + " Cannot get instances state", e);
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.CannotGetVMDetails",
					ExceptionUtils.getExceptionPrintableMessage(e)));
			errorCount++;
			if (errorCount > maxErrorCount) {
				LOGGER.info("Detected " + errorCount + " consecutive errors, reconnecting");
				errorCount = 0;
				azureResourceManager = null;
			}
		}
		return results;
	}

	/**
	 * An unknown or busy instance is silently skipped. The start call blocks, so it runs on a
	 * tracked thread, and later commands and state queries wait for it through
	 * isVmReadyForCommands.
	 */
	@Override
	protected void startInstance(String instanceId, EngineRole engineRole, JobModel job) {

		if (!isVmReadyForCommands(instanceId)) {
			LOGGER.info(model + " Skip trying to Start instance " + instanceId + " because it's busy");
			return;
		}

		VirtualMachine vm = getVm(instanceId);
		if (vm != null) {
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.StartingVm", instanceId));
			Thread t = new Thread(() -> {
				LOGGER.info(model + " Start Starting VM " + instanceId + " async");
				vm.start();
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.StartedVm", instanceId));
				LOGGER.info(model + " Finished Starting VM " + instanceId + " async");				
			});
			t.setName("Instance " + instanceId + " start");
			t.start();
			trackInstanceWork(instanceId, t);			
		}
	}

	/**
	 * Stopping deallocates the VM rather than just powering it off; getInstanceStates reports both
	 * DEALLOCATING (PENDING) and DEALLOCATED (STOPPED) for it.
	 */
	@Override
	protected void stopInstance(String instanceId, EngineRole engineRole) {

		if (!isVmReadyForCommands(instanceId)) {
			LOGGER.info(model + " Skip trying to Deallocate instance " + instanceId + " because it's busy");
			return;
		}

		VirtualMachine vm = getVm(instanceId);
		if (vm != null) {
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeallocatingVm", instanceId));
			Thread t = new Thread(() -> {
				LOGGER.info(model + " Start Deallocating VM " + instanceId + " async");
				vm.deallocate();
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeallocatedVm", instanceId));
				LOGGER.info(model + " Finished Deallocating VM " + instanceId + " async");				
			});
			t.setName("Instance " + instanceId + " deallocate");
			t.start();
			trackInstanceWork(instanceId, t);
		}
	}

	@Override
	protected void terminateInstance(String instanceId, EngineRole engineRole) {

		if (!isVmReadyForCommands(instanceId)) {
			LOGGER.info(model + " Skip trying to Delete instance " + instanceId + " because it's busy");
			return;
		}

		VirtualMachine vm = getVm(instanceId);
		if (vm != null) {
			this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeletingVm", instanceId));
			// The disk, NIC and public IP ids are read while the VM and its NIC can still be
			// looked up. If deleting the VM throws, the thread ends before any dependent resource
			// is touched. Each later deletion has its own try block, so one failure doesn't stop
			// the rest.
			Thread t = new Thread(() -> {
				String osDiskId = vm.osDiskId();
				String networkInterfaceId = vm.getPrimaryNetworkInterface().id();
				String publicIpId = null;
				PublicIpAddress publicIpAddress = vm.getPrimaryNetworkInterface().primaryIPConfiguration().getPublicIpAddress();
				if (publicIpAddress != null) {
					publicIpId = publicIpAddress.id();
				}
				LOGGER.info(model + " Start Deleting VM " + instanceId);
				azureResourceManager.virtualMachines().deleteById(vm.id());
				// Delete associated resources
				try {
					if (osDiskId != null) {
						LOGGER.info(model + " Start Deleting VM Disk" + osDiskId);
						azureResourceManager.disks().deleteById(osDiskId);
					}
				} catch (Exception e) {
					LOGGER.error("Cannot delete disk", e);
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.WarningWhileDeleting",
							FormattingUtils.getExceptionPrintableMessage(e)));
				}
				try {
					if (networkInterfaceId != null) {
						LOGGER.info(model + " Start Deleting VM Network Interface" + networkInterfaceId);
						azureResourceManager.networkInterfaces().deleteById(networkInterfaceId);
					}
				} catch (Exception e) {
					LOGGER.error("Cannot delete network interface", e);
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.WarningWhileDeleting",
							FormattingUtils.getExceptionPrintableMessage(e)));
				}
				try {
					if (publicIpId != null) {
						LOGGER.info(model + " Start Deleting VM Public IP" + publicIpId);
						azureResourceManager.publicIpAddresses().deleteById(publicIpId);
					}
				} catch (Exception e) {
					LOGGER.error("Cannot delete public IP", e);
					this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.WarningWhileDeleting",
							FormattingUtils.getExceptionPrintableMessage(e)));
				}
				this.model.addLog(iu.getFormattedString("AzureResourcePoolWorker.DeletedVm", instanceId));
				LOGGER.info(model + " Finished deleting VM " + instanceId + " async");
			});
			t.setName("Instance " + instanceId + " delete");
			t.start();
			trackInstanceWork(instanceId, t);
		}
	}

	/**
	 * Finds the VMs this pool launched through launchTemplate's role tag, searching only the
	 * cached VM list; on error it logs and returns an empty set.
	 */
	@Override
	protected Set<String> getLaunchedInstanceIdsByTag(EngineRole engineRole) {

		Set<String> instanceIds = new HashSet<String>();

		try {
			String tagName = "selmevik:engine:"+engineRole.name()+":resourcePoolId";
			String tagValue = model.getId();

			return getInstancesWithTags(tagName, tagValue);

		} catch (Exception e) {
			LOGGER.error("Cannot get " + engineRole + " instance details", e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances",
					ExceptionUtils.getExceptionPrintableMessage(e)));
			return instanceIds;
		}
	}

	/**
	 * Uses the tag name and value configured in the role's settings, so VMs the user tagged are
	 * found alongside the explicitly named ones.
	 */
	@Override
	protected Set<String> getInstancesWithTags(EngineRole engineRole) {

		Set<String> instanceIds = new HashSet<String>();

		try {
			AzureResourcePoolSettings azureSettings = null;
			switch (engineRole) {
				case MAIN:
					azureSettings = model.getCloudSettings().getAzureSettings();
					break;
				case REMOTE:
					azureSettings = model.getCloudSettings().getRemoteAzureSettings();
					break;				
			}
			return getInstancesWithTags(azureSettings.getTagName(), azureSettings.getTagValue());
		} catch (Exception e) {
			LOGGER.error("Cannot get " + engineRole + " instances by tags", e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances",
					ExceptionUtils.getExceptionPrintableMessage(e)));
			return instanceIds;
		}
	}

	/**
	 * Matches the tag value exactly; a VM without the tag yields null and never matches. A null or
	 * empty tag name or a null value returns an empty set without scanning. Results are VM names,
	 * not full ids.
	 */
	private Set<String> getInstancesWithTags(String filterTagName, String filterTagValue) {

		Set<String> instanceIds = new HashSet<String>();

		if (filterTagName == null ||
				filterTagName.length() == 0 ||
				filterTagValue == null) {
			return instanceIds;
		}

		for (VirtualMachine vm : vms) {
			try {
				String tagValue = vm.tags().get(filterTagName);
				if (filterTagValue.equals(tagValue)) {
					String vmId = vm.id();
					String vmName = vmId.substring(vmId.lastIndexOf('/') + 1);
					instanceIds.add(vmName);
				}
			} catch (Exception e) {
				LOGGER.error(model + " Cannot test VM " + vm + " tags." , e);
			}
		}

		return instanceIds;
	}

	/**
	 * Null until the first successful connection.
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}
}
