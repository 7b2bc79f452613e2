/*
 * Maps one resourcePool row to a ResourcePoolModel: plain columns are copied, the type name
 * becomes a Type constant, and the cloudSettings JSON is parsed into CloudResourcePoolSettings.
 * Secrets inside those settings are decrypted with the application's encryptor before being
 * attached. Each decryption is tried separately, so one failure is logged and leaves that field as
 * stored while the others are still decrypted.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.resourcepool.Type;
import com.selmevik.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ResourcePoolMapper implements ResultSetMapper<ResourcePoolModel> {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolMapper.class);

	@Override
	public ResourcePoolModel map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException {
		ResourcePoolModel resourcePool = new ResourcePoolModel();
		resourcePool.setId(resultSet.getString("id"));
		resourcePool.setName(resultSet.getString("name"));
		resourcePool.setDescription(resultSet.getString("description"));
		// Type.valueOf needs the exact constant name; an unknown name throws
		// IllegalArgumentException and a null column throws NullPointerException, failing the
		// whole row.
		resourcePool.setType(Type.valueOf(resultSet.getString("type")));
		resourcePool.setActive(resultSet.getBoolean("active"));
		resourcePool.setReferenceId(resultSet.getString("referenceId"));

		// A null result leaves the model's cloud settings unset, and no decryption runs.
		CloudResourcePoolSettings cloudSettingsModel = SerializationUtils.fromJson(resultSet.getString("cloudSettings"),
				CloudResourcePoolSettings.class);
		if (cloudSettingsModel != null) {
			AzureResourcePoolSettings azureSettingsModel = cloudSettingsModel.getAzureSettings();
			if (azureSettingsModel != null) {
				try {
					// On IOException the key keeps its stored, encrypted value; the password below
					// is still tried.
					azureSettingsModel.setKey(SchedulerApplication.getInstance().getEncryptor().decrypt(azureSettingsModel.getKey()));
				} catch (IOException e) {
					LOGGER.error("Cannot decrypt Azure Resource Pool Key", e);
				}
				try {
					azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(azureSettingsModel.getCustomVmPassword()));
				} catch (IOException e) {
					LOGGER.error("Cannot decrypt Azure Resource Pool Custom VM Password", e);
				}
			}
			// For the remote Azure settings only the custom VM password is decrypted; its key
			// field is left as stored.
			azureSettingsModel = cloudSettingsModel.getRemoteAzureSettings();
			if (azureSettingsModel != null) {
				try {
					azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(azureSettingsModel.getCustomVmPassword()));
				} catch (IOException e) {
					LOGGER.error("Cannot decrypt Azure Resource Pool Custom VM Password", e);
				}
			}
			// For AWS only the secret key is decrypted.
			AwsResourcePoolSettings awsResourceSettingsModel = cloudSettingsModel.getAwsSettings();
			if (awsResourceSettingsModel != null) {
				try {
					awsResourceSettingsModel.setSecretKey(SchedulerApplication.getInstance().getEncryptor().decrypt(awsResourceSettingsModel.getSecretKey()));
				} catch (IOException e) {
					LOGGER.error("Cannot decrypt AWS Resource Pool Secret Key", e);
				}
			}
			resourcePool.setCloudSettings(cloudSettingsModel);
		}

		return resourcePool;
	}

}
