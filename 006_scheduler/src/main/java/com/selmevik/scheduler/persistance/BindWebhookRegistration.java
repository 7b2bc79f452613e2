/*
 * Binds a Webhook parameter of a JDBI SQL object method as "id" and a "data" JSON string. The JSON
 * is built from a clone with the id and audit log cleared and the signature key replaced by its
 * encryption through the encryptor held by SchedulerApplication.getInstance(). Unlike the user
 * service binder, this binder has no blank check, so the key is passed to encrypt whatever its
 * value.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.webhook.Webhook;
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

@BindingAnnotation(BindWebhookRegistration.WebhookRegistrationBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindWebhookRegistration {

    class WebhookRegistrationBinder implements BinderFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BinderFactory.class);

        @Override
        public Binder build(Annotation annotation) {
            return (q, bind, value) -> {

                Webhook arg = (Webhook) value;
                q.bind("id", arg.getId());
                Webhook copyWebhookRegistration = arg.clone();
                copyWebhookRegistration.setId(null);
                // The audit log is cleared so that it is not stored in the data JSON.
                copyWebhookRegistration.setAuditLog(null);
                String secret = copyWebhookRegistration.getSignatureKey();
                // The empty default is never what gets stored: either encrypt returns a value, or
                // the catch block throws.
                String encryptedSecret = "";
                try {
                    // If encryption throws IOException, the binding fails and nothing is stored,
                    // neither the plain key nor an empty one.
                    encryptedSecret = SchedulerApplication.getInstance().getEncryptor().encrypt(secret);
                } catch (IOException e) {
                    LOGGER.error("Cannot encrypt Webhook signature key", e);
                    throw new IllegalStateException("Cannot encrypt Webhook signature key", e);
                }
                copyWebhookRegistration.setSignatureKey(encryptedSecret);

                // The id has already been cleared from the clone, so it is stored only in its own
                // column.
                q.bind("data", com.selmevik.automate.utils.utils.general.SerializationUtils.toDbJson(copyWebhookRegistration));
            };
        }

    }

}
