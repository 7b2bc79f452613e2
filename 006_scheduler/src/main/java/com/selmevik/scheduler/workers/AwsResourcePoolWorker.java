/*
 * Manages a resource pool's EC2 instances through one shared AWS SDK client.
 * initializeLicensedCloudClient builds that client and probes it, and after a failure it waits a
 * doubling delay before trying again. The other overrides use the same client to launch, describe,
 * start, stop and terminate instances. Main and remote engines each have their own settings,
 * picked by getSettings from the engine role. Instances launched from a template carry a tag
 * holding the pool id, so getLaunchedInstanceIdsByTag can find them again. SDK failures are
 * caught, logged and written to the pool log, and the method then returns an empty set, an empty
 * map, null or nothing.
 */
package com.selmevik.scheduler.workers;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.LaunchTemplateSpecification;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagSpecification;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.selmevik.automate.utils.models.api.engine.EngineRole;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudInstanceState;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.ResourcePoolResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The AWS twin of AzureResourcePoolWorker: EC2 instances launched from a launch template, listed
 * by id or by tag, started, stopped and terminated for the pool's jobs.
 */
public class AwsResourcePoolWorker extends CloudResourcePoolWorker {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AwsResourcePoolWorker.class);

	/**
	 * Looks up localized texts by key for the status and log messages below.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Shared by every instance method. It is null until a connection succeeds, and set back to
	 * null when the settings change or a connection fails, which makes the next initialization
	 * build a new client.
	 */
	private AmazonEC2 ec2;

	public AwsResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource poolResource, ResourcePoolModel model) {
		super(schedulerApplication, poolResource, model);
	}

	@Override
	public String instanceName() {
		return "Instance";
	}

	@Override
	public boolean getUsingRemoteWorkers() {
		// Remote workers count as in use only when the remote settings exist and give a way to
		// find instances: a launch template id, at least one instance id, or a tag name. For
		// example, remote settings holding only a tag value give false.
		AwsResourcePoolSettings remote = model.getCloudSettings().getRemoteAwsSettings();
		return remote != null && (notEmpty(remote.getLaunchTemplateId())
				|| (remote.getInstanceIds() != null && remote.getInstanceIds().size() > 0)
				|| notEmpty(remote.getTagName()));
	}

	/**
	 * A string of one space counts as not empty; only null and "" are empty.
	 */
	private static boolean notEmpty(String value) {
		return value != null && value.length() > 0;
	}

	@Override
	protected void initializeLicensedCloudClient() {
		AwsResourcePoolSettings awsSettings = model.getCloudSettings().getAwsSettings();
		// With no secret key the method returns before any client work, and leaves
		// cloudClientInitialized as it was.
		if (!notEmpty(awsSettings.getSecretKey())) {
			model.getStatus().setError(iu.getString("CloudResourcePoolWorker.ReenterKey"));
			return;
		}

		// A change to the keys, region or active flag drops the client and clears the back-off.
		String currentCredentials = awsSettings.getAccessKey() + ":" + awsSettings.getSecretKey() + ":" + awsSettings.getRegion() + ":" + model.getActive();
		// On the first call previousCredentials is null, so the delay starts at zero and a
		// connection is tried at once.
		if (previousCredentials == null || !currentCredentials.equals(previousCredentials)) {
			currentDelay = 0;
			ec2 = null;
		}

		// An existing client is reused without probing it again.
		if (ec2 != null) {
			cloudClientInitialized = true;
			return;
		}

		// Attempts are spaced by currentDelay from the last attempt. With a delay of 4000 ms, a
		// call 3000 ms after the last attempt takes the else branch.
		if (DateTime.now(DateTimeZone.UTC).getMillis() - lastAttemptTime > currentDelay) {
			lastAttemptTime = DateTime.now(DateTimeZone.UTC).getMillis();
			try {
				this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.ConnectingToRegion", awsSettings.getRegion()));
				AmazonEC2ClientBuilder builder = AmazonEC2ClientBuilder.standard()
						.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(awsSettings.getAccessKey(), awsSettings.getSecretKey())));
				String endpoint = schedulerApplication.getConfiguration().getAwsEc2Endpoint();
				// A configured endpoint replaces the one derived from the region, and the region
				// is still passed as the signing region of the EndpointConfiguration.
				ec2 = (endpoint == null ? builder.withRegion(awsSettings.getRegion())
						: builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, awsSettings.getRegion()))).build();
				// A small describe call checks the keys and region now, so bad settings fail here
				// rather than at the first launch.
				ec2.describeInstances(new DescribeInstancesRequest().withMaxResults(5));

				this.model.getStatus().resetOkMessage(iu.getString("CloudResourcePoolWorker.Connected"));
				currentDelay = 0;
				cloudClientInitialized = true;
			} catch (Exception e) {
				cloudClientInitialized = false;
				ec2 = null;
				LOGGER.error(model + " Cannot initialize AWS", e);
				this.model.getStatus().setError(iu.getFormattedString("AwsResourcePoolWorker.CannotConnect", ExceptionUtils.getExceptionPrintableMessage(e)));
				this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotConnect", ExceptionUtils.getExceptionPrintableMessage(e)));

				// Same back-off as the Azure pool: the initial delay, then doubled up to MAX_DELAY.
				currentDelay = currentDelay == 0 ? schedulerApplication.getConfiguration().getCloudInitialErrorDelay() : currentDelay * 2;
				// With an initial delay of 5000 ms, the failures give 5000, 10000, 20000 ms and so
				// on, until MAX_DELAY caps the value.
				currentDelay = Math.min(currentDelay, MAX_DELAY);
			}
			// Recorded after success and after failure alike, so the next call with unchanged
			// settings keeps the grown delay instead of resetting it to zero.
			previousCredentials = currentCredentials;
		} else {
			// ec2 is always null here, because a non-null client returned above. The call makes no
			// attempt inside the back-off window.
			cloudClientInitialized = false;
		}
	}

	private AwsResourcePoolSettings getSettings(EngineRole engineRole) {
		// REMOTE reads the remote settings; any other role, such as MAIN, reads the main settings.
		return engineRole == EngineRole.REMOTE ? model.getCloudSettings().getRemoteAwsSettings() : model.getCloudSettings().getAwsSettings();
	}

	@Override
	protected Set<String> getModelInstanceIds(EngineRole engineRole) {
		AwsResourcePoolSettings settings = getSettings(engineRole);
		// Missing settings or a null id list give an empty set.
		if (settings != null && settings.getInstanceIds() != null) {
			return settings.getInstanceIds();
		}
		return new HashSet<String>();
	}

	@Override
	protected String launchMainInstanceFromTemplate(JobModel job) {
		Set<String> instanceIds = launchTemplate(model.getCloudSettings().getAwsSettings(), EngineRole.MAIN, job, 1);
		// Only one id is taken from the set. The result is null when no template is set or the
		// launch failed.
		return instanceIds.isEmpty() ? null : instanceIds.iterator().next();
	}

	@Override
	protected Set<String> launchRemoteInstancesFromTemplate(JobModel job, int count) {
		return launchTemplate(model.getCloudSettings().getRemoteAwsSettings(), EngineRole.REMOTE, job, count);
	}

	/**
	 * Launched instances carry the tag getLaunchedInstanceIdsByTag looks for.
	 */
	private Set<String> launchTemplate(AwsResourcePoolSettings awsSettings, EngineRole engineRole, JobModel job, int count) {
		Set<String> instanceIds = new HashSet<String>();
		// Without a template id nothing is launched, and the caller sees an empty set.
		if (awsSettings == null || !notEmpty(awsSettings.getLaunchTemplateId())) {
			return instanceIds;
		}
		try {
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.LaunchingInstancesFromTemplate",
					count, engineRole, awsSettings.getLaunchTemplateId(), job.getName()));
			// Min and max counts are both count, so EC2 launches exactly that many instances or
			// rejects the request. The tag ties each instance to this pool and role.
			RunInstancesRequest request = new RunInstancesRequest()
					.withLaunchTemplate(new LaunchTemplateSpecification().withLaunchTemplateId(awsSettings.getLaunchTemplateId()))
					.withMinCount(count)
					.withMaxCount(count)
					.withTagSpecifications(new TagSpecification().withResourceType("instance")
							.withTags(new Tag(getLaunchTagName(engineRole), model.getId())));
			// Ids are read from the reservation in the run response.
			for (Instance instance : ec2.runInstances(request).getReservation().getInstances()) {
				instanceIds.add(instance.getInstanceId());
				this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.LaunchedInstance", engineRole, instance.getInstanceId()));
			}
		} catch (Exception e) {
			// After a failure the ids gathered before it are returned, which is none when
			// runInstances itself threw.
			LOGGER.error("Cannot launch instances", e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotLaunchInstances", ExceptionUtils.getExceptionPrintableMessage(e)));
		}
		return instanceIds;
	}

	private static String getLaunchTagName(EngineRole engineRole) {
		// The role name is part of the key, so the main and remote instances of one pool carry
		// different keys and are listed apart.
		return "selmevik:engine:" + engineRole.name() + ":resourcePoolId";
	}

	/**
	 * Follows nextToken until the service returns none, and collects the instances of every
	 * reservation on every page. The same request object is reused with only the token replaced;
	 * the first round sends a null token.
	 */
	private List<Instance> describeInstances(DescribeInstancesRequest request) {
		List<Instance> instances = new ArrayList<>();
		String nextToken = null;
		do {
			com.amazonaws.services.ec2.model.DescribeInstancesResult result = ec2.describeInstances(request.withNextToken(nextToken));
			for (Reservation reservation : result.getReservations()) {
				instances.addAll(reservation.getInstances());
			}
			nextToken = result.getNextToken();
		} while (nextToken != null);
		return instances;
	}

	@Override
	protected String getInstancePublicDnsName(String instanceId) {
		try {
			// Only the given id is described. If the instance has none of the enabled address
			// kinds, or the lookup fails, null is returned. For example, with public DNS enabled
			// but blank and private IP enabled, the private IP is returned.
			for (Instance instance : describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceId))) {
				// The first configured and available address wins, in the order of the settings.
				if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPublicDns() && notEmpty(instance.getPublicDnsName())) {
					return instance.getPublicDnsName();
				} else if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPublicIp() && notEmpty(instance.getPublicIpAddress())) {
					return instance.getPublicIpAddress();
				} else if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPrivateDns() && notEmpty(instance.getPrivateDnsName())) {
					return instance.getPrivateDnsName();
				} else if (schedulerApplication.getConfiguration().getAwsInstanceConnectUsingPrivateIp() && notEmpty(instance.getPrivateIpAddress())) {
					return instance.getPrivateIpAddress();
				}
			}
		} catch (Exception e) {
			LOGGER.error(model + " Cannot get instance " + instanceId + " public DNS/IP", e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotGetInstanceDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
		}
		return null;
	}

	@Override
	protected Map<String, CloudInstanceState> getInstanceStates(Set<String> instanceIds) {
		Map<String, CloudInstanceState> results = new HashMap<String, CloudInstanceState>();
		// The copy lets a null id be dropped without changing the caller's set.
		Set<String> ids = new HashSet<>(instanceIds);
		ids.remove(null);
		// With no ids and no filters, describeInstances would list every instance of the account,
		// so the call is skipped.
		if (ids.isEmpty()) {
			return results;
		}
		try {
			for (Instance instance : describeInstances(new DescribeInstancesRequest().withInstanceIds(ids))) {
				// EC2 state names map onto pool states: stopping counts as pending, shutting-down
				// counts as terminated, and any other name gives OTHER. Ids that EC2 doesn't
				// return are left out of the map.
				switch (instance.getState().getName()) {
					case "running":
						results.put(instance.getInstanceId(), CloudInstanceState.RUNNING);
						break;
					case "pending":
					case "stopping":
						results.put(instance.getInstanceId(), CloudInstanceState.PENDING);
						break;
					case "stopped":
						results.put(instance.getInstanceId(), CloudInstanceState.STOPPED);
						break;
					case "shutting-down":
					case "terminated":
						results.put(instance.getInstanceId(), CloudInstanceState.TERMINATED);
						break;
					default:
						results.put(instance.getInstanceId(), CloudInstanceState.OTHER);
				}
			}
		} catch (Exception e) {
			// After a failure the map holds the states read before it; this is empty when the
			// describe call itself threw.
			LOGGER.error(model + " Cannot get instances state", e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotGetInstanceDetails", ExceptionUtils.getExceptionPrintableMessage(e)));
		}
		return results;
	}

	@Override
	protected void startInstance(String instanceId, EngineRole engineRole, JobModel job) {
		try {
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.StartingInstance", instanceId));
			// The request only asks EC2 to start the instance. The resulting state is read later
			// through getInstanceStates.
			ec2.startInstances(new StartInstancesRequest().withInstanceIds(instanceId));
		} catch (Exception e) {
			LOGGER.error(model + " Cannot start instance " + instanceId, e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotStartInstance", instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
		}
	}

	@Override
	protected void stopInstance(String instanceId, EngineRole engineRole) {
		try {
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.StoppingInstance", instanceId));
			ec2.stopInstances(new StopInstancesRequest().withInstanceIds(instanceId));
		} catch (Exception e) {
			LOGGER.error(model + " Cannot stop instance " + instanceId, e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotStopInstance", instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
		}
	}

	@Override
	protected void terminateInstance(String instanceId, EngineRole engineRole) {
		try {
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.TerminatingInstance", instanceId));
			// Unlike stopInstance, this removes the instance, so only a new launch can replace it.
			ec2.terminateInstances(new TerminateInstancesRequest().withInstanceIds(instanceId));
		} catch (Exception e) {
			LOGGER.error(model + " Cannot terminate instance " + instanceId, e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotTerminateInstance", instanceId, ExceptionUtils.getExceptionPrintableMessage(e)));
		}
	}

	@Override
	protected Set<String> getLaunchedInstanceIdsByTag(EngineRole engineRole) {
		// Looks for the tag that launchTemplate writes, with this pool's id as the tag value.
		return getInstancesWithTags(getLaunchTagName(engineRole), model.getId());
	}

	@Override
	protected Set<String> getInstancesWithTags(EngineRole engineRole) {
		AwsResourcePoolSettings settings = getSettings(engineRole);
		// Uses the tag name and value set in the role's settings; with no settings the result is
		// an empty set.
		return settings == null ? new HashSet<String>() : getInstancesWithTags(settings.getTagName(), settings.getTagValue());
	}

	/**
	 * Terminated instances are left out. Empty when the tag name is empty or the value is null.
	 */
	private Set<String> getInstancesWithTags(String tagName, String tagValue) {
		Set<String> instanceIds = new HashSet<String>();
		if (!notEmpty(tagName) || tagValue == null) {
			return instanceIds;
		}
		try {
			Collection<Instance> instances = describeInstances(new DescribeInstancesRequest()
					.withFilters(new Filter("tag:" + tagName).withValues(tagValue)));
			for (Instance instance : instances) {
				if (!"terminated".equals(instance.getState().getName())) {
					instanceIds.add(instance.getInstanceId());
				}
			}
		} catch (Exception e) {
			LOGGER.error(model + " Cannot list instances by tag " + tagName, e);
			this.model.addLog(iu.getFormattedString("AwsResourcePoolWorker.CannotListInstances", ExceptionUtils.getExceptionPrintableMessage(e)));
		}
		return instanceIds;
	}
}
