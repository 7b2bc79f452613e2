/*
 * Binds a resource pool model to JDBI parameters. Id, name, description, active flag, the type's
 * enum name and reference id each get their own parameter, and the cloud settings go into one JSON
 * parameter. When cloud settings exist, a new CloudResourcePoolSettings is built from them, and
 * the secrets reached through it are encrypted with the application's encryptor: the Azure key and
 * custom VM password, the remote Azure custom VM password, and the AWS secret key. Each of those
 * three settings blocks is optional and is skipped when null.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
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

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindResourcePool.ResourcePoolBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindResourcePool {
    static class ResourcePoolBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolBinder.class);

        public Binder build(Annotation annotation) {
            return (Binder<BindResourcePool, ResourcePoolModel>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
				q.bind("name", arg.getName());
				q.bind("description", arg.getDescription());
				q.bind("active", arg.getActive());
                // getType() must be non-null, since its enum name is what gets bound.
                q.bind("type", arg.getType().name());
                q.bind("referenceId", arg.getReferenceId());

				CloudResourcePoolSettings cloudSettings = arg.getCloudSettings();

				if (cloudSettings != null) {
                	// The encrypted values are set on settings reached through this new object,
                	// and this new object is what gets serialized below.
                	cloudSettings = new CloudResourcePoolSettings(cloudSettings);

					AzureResourcePoolSettings azureSettingsModel = cloudSettings.getAzureSettings();
					if (azureSettingsModel != null) {
						// Each secret is encrypted in its own try block. A failure logs and fails
						// the binding, so no secret is stored empty.
						try {
							azureSettingsModel.setKey(SchedulerApplication.getInstance().getEncryptor().encrypt(azureSettingsModel.getKey()));
						} catch (IOException e) {
							LOGGER.error("Cannot encrypt Azure Resource Pool Key", e);
							throw new IllegalStateException("Cannot encrypt Azure Resource Pool Key", e);
						}

						try {
							azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor().encrypt(azureSettingsModel.getCustomVmPassword()));
						} catch (IOException e) {
							LOGGER.error("Cannot encrypt Azure Resource Pool Custom VM Password", e);
							throw new IllegalStateException("Cannot encrypt Azure Resource Pool Custom VM Password", e);
						}
					}

					// The same local is reused for the remote Azure settings. Here only the custom
					// VM password is encrypted, not the key.
					azureSettingsModel = cloudSettings.getRemoteAzureSettings();
					if (azureSettingsModel != null) {
						try {
							azureSettingsModel.setCustomVmPassword(SchedulerApplication.getInstance().getEncryptor().encrypt(azureSettingsModel.getCustomVmPassword()));
						} catch (IOException e) {
							LOGGER.error("Cannot encrypt Azure Resource Pool Custom VM Password", e);
							throw new IllegalStateException("Cannot encrypt Azure Resource Pool Custom VM Password", e);
						}
					}

					AwsResourcePoolSettings awsResourceSettingsModel = cloudSettings.getAwsSettings();
					if (awsResourceSettingsModel != null) {
						try {
							awsResourceSettingsModel.setSecretKey(SchedulerApplication.getInstance().getEncryptor().encrypt(awsResourceSettingsModel.getSecretKey()));
						} catch (IOException e) {
							LOGGER.error("Cannot encrypt AWS Resource Pool Secret Key", e);
							throw new IllegalStateException("Cannot encrypt AWS Resource Pool Secret Key", e);
						}
					}
				}
                // When the argument has no cloud settings, cloudSettings is still null here and is
                // handed to toDbJson as null.
                q.bind("cloudSettings", SerializationUtils.toDbJson(cloudSettings));
            };
        }

    }
}
