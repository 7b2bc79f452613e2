/*
 * Rebuilds a ResourcePoolModel from one row of a JDBI v2 query, reversing what BindResourcePool
 * writes. The common columns are always read. Cloud settings are built only for AWS and Azure
 * rows, with AWS or Azure sub-settings added by type, so other pools keep whatever cloud settings
 * a new model starts with. Stored secrets are decrypted with the application encryptor, JSON
 * columns are parsed into sets, and blank minimum-worker columns fall back to the matching target
 * counts.
 */
package com.selmevik.scheduler.persistance.v1;

import com.selmevik.automate.utils.models.api.resourcepool.InstanceIdleAction;
import com.selmevik.automate.utils.models.api.resourcepool.Type;
import com.selmevik.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * Convert DB row to resource pool model
 *
 */
public class ResourcePoolMapper implements ResultSetMapper<ResourcePoolModel>
{
    /**
     * Used only to log decryption failures.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolMapper.class);

    /**
     * JDBI calls this once per row. The row index and the statement context are not used.
     */
    @Override
    public ResourcePoolModel map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException
    {
        final ResourcePoolModel resourcePool = new ResourcePoolModel();
        resourcePool.setId(resultSet.getString("id"));
        resourcePool.setName(resultSet.getString("name"));
        resourcePool.setDescription(resultSet.getString("description"));
        // valueOf needs the exact constant name the binder wrote. A null column throws
        // NullPointerException and an unknown name throws IllegalArgumentException, either of
        // which fails the query.
        resourcePool.setType(Type.valueOf(resultSet.getString("type")));
        resourcePool.setActive(resultSet.getBoolean("active"));
        resourcePool.setReferenceId(resultSet.getString("referenceId"));

        if (resourcePool.getType().equals(Type.AWS) || resourcePool.getType().equals(Type.AZURE))
        {
            final CloudResourcePoolSettings cloudSettingsModel = new CloudResourcePoolSettings();
            cloudSettingsModel.setNuixLicenceSourceId(resultSet.getString("nuixLicenceSourceId"));
            // JDBC getInt returns 0 for SQL NULL, so a missing target count reads as 0. Both
            // targets are read before the minimums because the minimums may fall back to them.
            cloudSettingsModel.setTargetNuixWorkers(resultSet.getInt("targetNuixWorkers"));
            cloudSettingsModel.setUseRemoteEngines(resultSet.getBoolean("useRemoteEngines"));
            cloudSettingsModel.setRemoteNoIdleDuringJob(resultSet.getBoolean("remoteNoIdleDuringJob"));
            cloudSettingsModel.setRemoteNoIdleBeforeFirstJob(resultSet.getBoolean("remoteNoIdleBeforeFirstJob"));
            cloudSettingsModel.setRemoteNuixLicenceSourceId(resultSet.getString("remoteNuixLicenceSourceId"));
            cloudSettingsModel.setRemoteTargetNuixWorkers(resultSet.getInt("remoteTargetNuixWorkers"));

            // The minimum is first read as text so a null or empty value can be told apart from a
            // stored number, which getInt alone would not do. Example: with a target of 5, a null
            // minimum gives a minimum of 5, while a stored minimum of 2 gives 2.
            final String minNuixWorkersName = resultSet.getString("minNuixWorkers");
            if (minNuixWorkersName == null || minNuixWorkersName.length() == 0)
            {
                cloudSettingsModel.setMinNuixWorkers(cloudSettingsModel.getTargetNuixWorkers());
            }
            else
            {
                cloudSettingsModel.setMinNuixWorkers(resultSet.getInt("minNuixWorkers"));
            }

            // The remote minimum uses the same fallback, based on the remote target read above.
            final String remoteMinNuixWorkersName = resultSet.getString("remoteMinNuixWorkers");
            if (remoteMinNuixWorkersName == null || remoteMinNuixWorkersName.length() == 0)
            {
                cloudSettingsModel.setRemoteMinNuixWorkers(cloudSettingsModel.getRemoteTargetNuixWorkers());
            }
            else
            {
                cloudSettingsModel.setRemoteMinNuixWorkers(resultSet.getInt("remoteMinNuixWorkers"));
            }
            // The fingerprint JSON is parsed as a raw Set and then passed through FormattingUtils
            // normalization before it is stored.
            cloudSettingsModel.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(
                    SerializationUtils.fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));

            // The settings object is attached before its remaining fields are filled. The setters
            // that follow still apply because they act on the same attached reference.
            resourcePool.setCloudSettings(cloudSettingsModel);

            cloudSettingsModel.setForceIdleActionBetweenJobs(resultSet.getBoolean("forceIdleActionBetweenJobs"));
            // The idle action is converted only when the column is non-null, and otherwise keeps
            // its initial value. A non-null value that is not an InstanceIdleAction constant, such
            // as the empty string, makes valueOf throw.
            if (resultSet.getString("instanceIdleAction") != null)
            {
                cloudSettingsModel.setInstanceIdleAction(InstanceIdleAction.valueOf(resultSet.getString("instanceIdleAction")));
            }

            if (resourcePool.getType().equals(Type.AWS))
            {
                final AwsResourcePoolSettings awsSettingsModel = new AwsResourcePoolSettings();
                cloudSettingsModel.setAwsSettings(awsSettingsModel);

                awsSettingsModel.setAccessKey(resultSet.getString("awsAccessKey"));
                try
                {
                    // If decryption fails, the error is logged and mapping continues, so the
                    // secret stays unset on the returned model instead of the row failing.
                    awsSettingsModel.setSecretKey(SchedulerApplication.getInstance().getEncryptor().decrypt(resultSet.getString("awsSecretKey")));
                }
                catch (IOException e)
                {
                    LOGGER.error("Cannot decrypt AWS Resource Pool Secret", e);
                }
                // The region is set only when the column is present. A null keeps whatever value a
                // new AwsResourcePoolSettings starts with.
                if (resultSet.getString("awsRegion") != null)
                {
                    awsSettingsModel.setRegion(resultSet.getString("awsRegion"));
                }
                awsSettingsModel.setInstanceIds(SerializationUtils.fromJson(resultSet.getString("awsInstanceIds"), Set.class));
                awsSettingsModel.setTagName(resultSet.getString("awsTagName"));
                awsSettingsModel.setTagValue(resultSet.getString("awsTagValue"));
                awsSettingsModel.setLaunchTemplateId(resultSet.getString("awsLaunchTemplateId"));
                awsSettingsModel.setMaxConcurrentInstances(resultSet.getInt("awsMaxConcurrentInstances"));

                // The remote values go into a separate settings object. Only instance ids, tags,
                // launch template and cap are read for it, so its access key, secret and region
                // stay unset.
                final AwsResourcePoolSettings remoteAwsSettingsModel = new AwsResourcePoolSettings();
                cloudSettingsModel.setRemoteAwsSettings(remoteAwsSettingsModel);

                remoteAwsSettingsModel.setInstanceIds(SerializationUtils.fromJson(resultSet.getString("remoteAwsInstanceIds"), Set.class));
                remoteAwsSettingsModel.setTagName(resultSet.getString("remoteAwsTagName"));
                remoteAwsSettingsModel.setTagValue(resultSet.getString("remoteAwsTagValue"));
                remoteAwsSettingsModel.setLaunchTemplateId(resultSet.getString("remoteAwsLaunchTemplateId"));
                remoteAwsSettingsModel.setMaxConcurrentInstances(resultSet.getInt("remoteAwsMaxConcurrentInstances"));

                // The remote idle action is read only for AWS rows, with the same null check as
                // the local idle action.
                if (resultSet.getString("remoteInstanceIdleAction") != null)
                {
                    cloudSettingsModel.setRemoteInstanceIdleAction(InstanceIdleAction.valueOf(resultSet.getString("remoteInstanceIdleAction")));
                }
            }

            if (resourcePool.getType().equals(Type.AZURE))
            {
                // Azure rows get no remote AWS settings, and their remote idle action column is
                // not read.
                final AzureResourcePoolSettings azureSettingsModel = new AzureResourcePoolSettings();
                cloudSettingsModel.setAzureSettings(azureSettingsModel);

                azureSettingsModel.setAppId(resultSet.getString("azureAppId"));
                azureSettingsModel.setTenant(resultSet.getString("azureTenant"));
                try
                {
                    // Failures are handled as for the AWS secret: the key is left unset and the
                    // row still maps.
                    azureSettingsModel.setKey(SchedulerApplication.getInstance().getEncryptor().decrypt(resultSet.getString("azureKey")));
                }
                catch (IOException e)
                {
                    LOGGER.error("Cannot decrypt Azure Resource Pool Key", e);
                }
                azureSettingsModel.setSubscriptionId(resultSet.getString("azureSubscriptionId"));
                azureSettingsModel.setVmNames(SerializationUtils.fromJson(resultSet.getString("azureVmNames"), Set.class));
            }
        }
        return resourcePool;
    }
}
