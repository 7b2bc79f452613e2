/*
 * Binds a UserService parameter of a JDBI SQL object method as "id", "userServiceType" and a
 * "config" JSON string. The JSON comes from a clone with id, type, status and collection status
 * cleared and the service account password replaced by its encrypted form. OIDC and Microsoft
 * subclasses also get their client secret or refresh token encrypted, and their log buffer or
 * access token cleared. Encryption goes through the encryptor held by
 * SchedulerApplication.getInstance(), so that instance must exist before any bind. Any encryption
 * failure aborts the bind with IllegalStateException.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindUserService.UserServiceBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindUserService {

    class UserServiceBinder implements BinderFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BinderFactory.class);

        @Override
        public Binder build(Annotation annotation) {
            return (q, bind, value) -> {
                UserService arg = (UserService) value;
                q.bind("id", arg.getId());
                q.bind("userServiceType", arg.getUserServiceType());
                UserService copyConfig = arg.clone();
                copyConfig.setId(null);
                copyConfig.setUserServiceType(null);
                copyConfig.setStatus(null);
                copyConfig.setCollectionStatus(null);
                String serviceAccountPassword = arg.getServiceAccountPassword();
                String encryptedServiceAccountPassword = null;
                // A null, empty or whitespace-only password is not encrypted and is stored as
                // null; for example "  " ends up as null in the JSON.
                if (serviceAccountPassword != null && !serviceAccountPassword.trim().equals("")) {
                    try {
                        encryptedServiceAccountPassword = SchedulerApplication.getInstance().getEncryptor().encrypt(serviceAccountPassword);
                    } catch (IOException e) {
                        // On failure the binding fails, so neither the plain value nor a null one
                        // is written.
                        LOGGER.error("Cannot encrypt Authentication Service serviceAccountPassword for: " + copyConfig.getName(), e);
                        throw new IllegalStateException("Cannot encrypt Authentication Service serviceAccountPassword", e);
                    }
                } 
                // The clone's password is overwritten in every case, so the plain value from arg
                // never reaches the JSON, even when it was blank.
                copyConfig.setServiceAccountPassword(encryptedServiceAccountPassword);
                // The OIDC and Microsoft checks are two separate ifs, so an object that is an
                // instance of both types passes through both blocks.
                if (copyConfig instanceof OidcUserService) {
                    OidcUserService copyOidcConfig = (OidcUserService) copyConfig;
                    String clientSecret = copyOidcConfig.getClientSecret();
                    String encryptedClientSecret = null;
                    // The same blank rule as for the password applies: a blank client secret is
                    // stored as null rather than encrypted.
                    if (clientSecret != null && !clientSecret.trim().equals("")) {
                        try {
                            encryptedClientSecret = SchedulerApplication.getInstance().getEncryptor().encrypt(clientSecret);
                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt OIDC Authentication Service clientSecret for: " + copyConfig.getName(), e);
                            throw new IllegalStateException("Cannot encrypt OIDC Authentication Service clientSecret", e);
                        }
                    }
                    ((OidcUserService)copyConfig).setClientSecret(encryptedClientSecret);
                    ((OidcUserService)copyConfig).setCircularBufferLog(null);
                }
                if (copyConfig instanceof MicrosoftUserService) {
                    MicrosoftUserService copyMicrosoftConfig = (MicrosoftUserService) copyConfig;
                    String refreshToken = copyMicrosoftConfig.getRefreshToken();
                    String encryptedRefreshToken = null;
                    // A blank refresh token is stored as null, as with the other secrets.
                    if (refreshToken != null && !refreshToken.trim().equals("")) {
                        try {
                            encryptedRefreshToken = SchedulerApplication.getInstance().getEncryptor().encrypt(refreshToken);
                        } catch (IOException e) {
                            LOGGER.error("Cannot encrypt Microsoft Authentication Service refreshToken for: " + copyConfig.getName(), e);
                            throw new IllegalStateException("Cannot encrypt Microsoft Authentication Service refreshToken", e);
                        }
                    }
                    ((MicrosoftUserService)copyConfig).setRefreshToken(encryptedRefreshToken);
                    ((MicrosoftUserService)copyConfig).setAccessToken(null);
                }
                // Serialization happens after every encryption step above, so each secret field on
                // the clone has already been replaced or cleared.
                q.bind("config", com.selmevik.automate.utils.utils.general.SerializationUtils.toDbJson(copyConfig));
            };
        }

    }

}
