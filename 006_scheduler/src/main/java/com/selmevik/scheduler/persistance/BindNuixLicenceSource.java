/*
 * Binds a Nuix licence source model to JDBI named parameters, one per field, for SQL object
 * methods whose parameter carries this annotation. The password is passed through the
 * application's encryptor before binding, so the password parameter holds its encrypted form. The
 * list of whitelisted certificate fingerprints is serialized to a JSON string.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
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

@BindingAnnotation(BindNuixLicenceSource.LicenceSourceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNuixLicenceSource {
    static class LicenceSourceBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceSourceBinder.class);

        public Binder build(Annotation annotation) {
            return (Binder<BindNuixLicenceSource, NuixLicenseSourceModel>) (q, bind, arg) -> {
                // Each key must match a named parameter in the SQL statement that uses this
                // binder, so renaming a key here needs the same change in that statement.
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("sourceType", arg.getSourceType());
                q.bind("relayType", arg.getRelayType());
                q.bind("serverName", arg.getServerName());
                q.bind("serverPort", arg.getServerPort());
                q.bind("username", arg.getUsername());
                try {
                    // If encryption throws, the binding fails, so neither the unencrypted password
                    // nor an empty one is written.
                    q.bind("password", SchedulerApplication.getInstance().getEncryptor().encrypt(arg.getPassword()));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot encrypt Nuix licence source password", e);
                }
                q.bind("filter", arg.getFilter());
                // The fingerprints go in as one JSON text parameter, not as one column per entry.
                q.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(arg.getWhitelistedCertFingerprints()));
            };
        }
    }
}
