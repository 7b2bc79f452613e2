/*
 * Binds an EccProfileModel argument to separate parameters: id, name, description, server URL,
 * username, encrypted password, and a JSON list of whitelisted certificate fingerprints. Every
 * other setting is stored as JSON under "adSettings". That JSON comes from a clone on which the
 * column-bound fields, status and version are cleared and the remote agent password is replaced by
 * its encrypted form. Both passwords go through the SchedulerApplication encryptor. An IOException
 * from it is logged and rethrown as UncheckedIOException, which stops the bind.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation(BindEccProfile.EccProfileBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindEccProfile
{
    public static class EccProfileBinder implements BinderFactory
    {
        private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccProfileBinder.class);

        @Override
        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                EccProfileModel arg = (EccProfileModel) given;
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("serverUrl", arg.getServerUrl());
                q.bind("username", arg.getUsername());
                try
                {
                    // Only the encrypted form of the password is bound here, and the clone's
                    // password is cleared below, so the JSON does not carry it either.
                    q.bind("password", SchedulerApplication.getInstance().getEncryptor().encrypt(arg.getPassword()));
                }
                catch (IOException e)
                {
                    LOGGER.error("Cannot ECC Profile password", e);
                    throw new UncheckedIOException(e);

                }
                q.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(arg.getWhitelistedCertFingerprints()));

                // Status and version are cleared as well, so this statement keeps neither of them,
                // in the JSON or in a parameter.
                EccProfileModel adSettingsModel = arg.clone();
                adSettingsModel.setId(null);
                adSettingsModel.setName(null);
                adSettingsModel.setDescription(null);
                adSettingsModel.setServerUrl(null);
                adSettingsModel.setUsername(null);
                adSettingsModel.setPassword(null);
                adSettingsModel.setWhitelistedCertFingerprints(null);
                adSettingsModel.setStatus(null);
                adSettingsModel.setVersion(null);

                try
                {
                    // The remote agent password stays inside the JSON, but only in encrypted form.
                    adSettingsModel.setRemoteAgentPassword(SchedulerApplication.getInstance().getEncryptor().encrypt(arg.getRemoteAgentPassword()));
                }
                catch (IOException e)
                {
                    LOGGER.error("Cannot ECC Profile password", e);
                    throw new UncheckedIOException(e);
                }

                q.bind("adSettings", SerializationUtils.toDbJson(adSettingsModel));
            };
        }
    }
}
