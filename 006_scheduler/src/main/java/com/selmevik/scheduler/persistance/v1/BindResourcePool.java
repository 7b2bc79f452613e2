/*
 * Lets a JDBI v2 SQL-object method parameter marked with this annotation be bound from a
 * ResourcePoolModel. The nested factory returns a binder that spreads the model over named
 * statement parameters: first the common columns, then the cloud columns, then the AWS- or
 * Azure-specific ones chosen by the pool type. Every path binds the same 37 parameter names, and
 * parameters that do not apply to the type get empty strings, so the set of bound names never
 * depends on the type. Secrets go through the application's encryptor before binding, and a failed
 * encryption aborts the bind with an IllegalStateException.
 */
package com.selmevik.scheduler.persistance.v1;

import com.selmevik.automate.utils.models.api.resourcepool.Type;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

/**
 * Annotation for resource pool binding
 *
 */
@BindingAnnotation (BindResourcePool.ResourcePoolBinder.class)
@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.PARAMETER)
public @interface BindResourcePool
{
    // JDBI calls this factory with the annotation instance. The annotation declares no attributes,
    // so build ignores it.
    class ResourcePoolBinder implements BinderFactory
    {
        /**
         * Used only to report encryption failures.
         */
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolBinder.class);

        /**
         * Returns a stateless lambda. Of its three parameters, only the statement and the bound
         * value are used.
         */
        @Override
        public Binder build(final Annotation annotation)
        {
            return (q, bind, value) ->
            {
                // Any other parameter type makes this cast throw ClassCastException. A null value
                // passes the cast, but the getId call below then throws NullPointerException.
                final ResourcePoolModel arg = (ResourcePoolModel) value;
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("active", arg.getActive());
                // Stored as the enum constant name, which ResourcePoolMapper turns back into a
                // Type with valueOf. Renaming a constant therefore breaks reading rows that
                // already exist.
                q.bind("type", arg.getType().name());
                q.bind("referenceId", arg.getReferenceId());

                // For AWS and Azure pools, getCloudSettings() must be non-null, because each bind
                // in this branch dereferences it.
                if (arg.getType() == Type.AWS || arg.getType() == Type.AZURE)
                {
                    q.bind("nuixLicenceSourceId", arg.getCloudSettings().getNuixLicenceSourceId());
                    q.bind("targetNuixWorkers", arg.getCloudSettings().getTargetNuixWorkers());
                    q.bind("minNuixWorkers", arg.getCloudSettings().getMinNuixWorkers());
                    // Collection fields are stored as JSON text through toDbJson, and
                    // ResourcePoolMapper parses them back into a Set with fromJson.
                    q.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(arg.getCloudSettings().getWhitelistedCertFingerprints()));
                    q.bind("forceIdleActionBetweenJobs", arg.getCloudSettings().getForceIdleActionBetweenJobs());
                    q.bind("instanceIdleAction", arg.getCloudSettings().getInstanceIdleAction());
                    q.bind("remoteNuixLicenceSourceId", arg.getCloudSettings().getRemoteNuixLicenceSourceId());
                    q.bind("remoteTargetNuixWorkers", arg.getCloudSettings().getRemoteTargetNuixWorkers());
                    q.bind("remoteMinNuixWorkers", arg.getCloudSettings().getRemoteMinNuixWorkers());
                    q.bind("remoteInstanceIdleAction", arg.getCloudSettings().getRemoteInstanceIdleAction());
                    q.bind("useRemoteEngines", arg.getCloudSettings().getUseRemoteEngines());
                    q.bind("remoteNoIdleDuringJob", arg.getCloudSettings().getRemoteNoIdleDuringJob());
                    q.bind("remoteNoIdleBeforeFirstJob", arg.getCloudSettings().getRemoteNoIdleBeforeFirstJob());

                    // AWS pools also need non-null getAwsSettings() and getRemoteAwsSettings().
                    // Only the local settings supply the access key, secret and region. The remote
                    // settings supply only instance ids, tag, launch template and instance cap.
                    if (arg.getType() == Type.AWS)
                    {
                        q.bind("awsAccessKey", arg.getCloudSettings().getAwsSettings().getAccessKey());
                        try
                        {
                            // The secret is bound in encrypted form. ResourcePoolMapper reverses
                            // this with decrypt on the encryptor of the same SchedulerApplication
                            // instance.
                            q.bind("awsSecretKey", SchedulerApplication.getInstance().getEncryptor().encrypt(arg.getCloudSettings().getAwsSettings().getSecretKey()));
                        }
                        catch (IOException e)
                        {
                            // If encryption fails, the failure is logged and the save is aborted
                            // rather than writing an empty secret.
                            LOGGER.error("Cannot encrypt AWS Resource Pool secret");
                            throw new IllegalStateException("Cannot encrypt AWS Resource Pool secret", e);
                        }
                        q.bind("awsRegion", arg.getCloudSettings().getAwsSettings().getRegion());
                        q.bind("awsInstanceIds", SerializationUtils.toDbJson(arg.getCloudSettings().getAwsSettings().getInstanceIds()));
                        q.bind("awsTagName", arg.getCloudSettings().getAwsSettings().getTagName());
                        q.bind("awsTagValue", arg.getCloudSettings().getAwsSettings().getTagValue());
                        q.bind("awsLaunchTemplateId", arg.getCloudSettings().getAwsSettings().getLaunchTemplateId());
                        q.bind("awsMaxConcurrentInstances", arg.getCloudSettings().getAwsSettings().getMaxConcurrentInstances());
                        q.bind("remoteAwsInstanceIds", SerializationUtils.toDbJson(arg.getCloudSettings().getRemoteAwsSettings().getInstanceIds()));
                        q.bind("remoteAwsTagName", arg.getCloudSettings().getRemoteAwsSettings().getTagName());
                        q.bind("remoteAwsTagValue", arg.getCloudSettings().getRemoteAwsSettings().getTagValue());
                        q.bind("remoteAwsLaunchTemplateId", arg.getCloudSettings().getRemoteAwsSettings().getLaunchTemplateId());
                        q.bind("remoteAwsMaxConcurrentInstances", arg.getCloudSettings().getRemoteAwsSettings().getMaxConcurrentInstances());
                    }
                    else
                    {
                        // Azure pools reach this branch and get empty strings for all 13 AWS
                        // parameters, the numeric instance caps included, so those names are still
                        // bound.
                        q.bind("awsAccessKey", "");
                        q.bind("awsSecretKey", "");
                        q.bind("awsRegion", "");
                        q.bind("awsInstanceIds", "");
                        q.bind("awsLaunchTemplateId", "");
                        q.bind("awsMaxConcurrentInstances", "");
                        q.bind("remoteAwsInstanceIds", "");
                        q.bind("remoteAwsLaunchTemplateId", "");
                        q.bind("remoteAwsMaxConcurrentInstances", "");
                        q.bind("awsTagName", "");
                        q.bind("awsTagValue", "");
                        q.bind("remoteAwsTagName", "");
                        q.bind("remoteAwsTagValue", "");
                    }

                    // This test is separate from the AWS test above, so an AWS pool falls into the
                    // else branch below and gets empty Azure values.
                    if (arg.getType() == Type.AZURE)
                    {
                        // Azure pools need non-null getAzureSettings(). Unlike AWS, there are no
                        // remote Azure settings to bind.
                        q.bind("azureAppId", arg.getCloudSettings().getAzureSettings().getAppId());
                        q.bind("azureTenant", arg.getCloudSettings().getAzureSettings().getTenant());
                        try
                        {
                            // Encrypted like the AWS secret. On failure, the error is logged and
                            // the save is aborted.
                            q.bind("azureKey", SchedulerApplication.getInstance().getEncryptor().encrypt(arg.getCloudSettings().getAzureSettings().getKey()));
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Cannot encrypt Azure Resource Pool key");
                            throw new IllegalStateException("Cannot encrypt Azure Resource Pool key", e);
                        }
                        // VM names are stored as JSON, like the other collections.
                        q.bind("azureVmNames", SerializationUtils.toDbJson(arg.getCloudSettings().getAzureSettings().getVmNames()));
                        q.bind("azureSubscriptionId", arg.getCloudSettings().getAzureSettings().getSubscriptionId());
                    }
                    else
                    {
                        q.bind("azureAppId", "");
                        q.bind("azureTenant", "");
                        q.bind("azureKey", "");
                        q.bind("azureVmNames", "");
                        q.bind("azureSubscriptionId", "");
                    }
                }
                else
                {
                    // Non-cloud pools never call getCloudSettings(), so it may be null for them.
                    // All 31 type-specific parameters, booleans and counts included, are bound to
                    // empty strings here.
                    q.bind("nuixLicenceSourceId", "");
                    q.bind("targetNuixWorkers", "");
                    q.bind("minNuixWorkers", "");
                    q.bind("whitelistedCertFingerprints", "");
                    q.bind("forceIdleActionBetweenJobs", "");
                    q.bind("instanceIdleAction", "");
                    q.bind("awsAccessKey", "");
                    q.bind("awsSecretKey", "");
                    q.bind("awsRegion", "");
                    q.bind("awsInstanceIds", "");
                    q.bind("awsLaunchTemplateId", "");
                    q.bind("awsMaxConcurrentInstances", "");
                    q.bind("azureAppId", "");
                    q.bind("azureTenant", "");
                    q.bind("azureKey", "");
                    q.bind("azureVmNames", "");
                    q.bind("azureSubscriptionId", "");
                    q.bind("remoteAwsInstanceIds", "");
                    q.bind("remoteAwsLaunchTemplateId", "");
                    q.bind("remoteAwsMaxConcurrentInstances", "");
                    q.bind("remoteNuixLicenceSourceId", "");
                    q.bind("remoteTargetNuixWorkers", "");
                    q.bind("remoteMinNuixWorkers", "");
                    q.bind("remoteInstanceIdleAction", "");
                    q.bind("useRemoteEngines", "");
                    q.bind("awsTagName", "");
                    q.bind("awsTagValue", "");
                    q.bind("remoteAwsTagName", "");
                    q.bind("remoteAwsTagValue", "");
                    q.bind("remoteNoIdleDuringJob", "");
                    q.bind("remoteNoIdleBeforeFirstJob", "");
                }
            };
        }
    }
}
