/*
 * Binds an SMTP server model for JDBI. Only the id gets its own parameter. Everything else goes
 * into the smtp JSON parameter, serialized from a clone whose id is cleared and whose password is
 * replaced by the encryptor's output.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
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

@BindingAnnotation(BindSmtpServer.SmtpServerBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindSmtpServer {
    static class SmtpServerBinder implements BinderFactory {
        public Binder build(Annotation annotation) {
            return (Binder<BindSmtpServer, SmtpServerModel>) (q, bind, arg) -> {
                // The id is bound before the clone's id is cleared, so clearing it affects only
                // the JSON and not this parameter.
                q.bind("id", arg.getId());

                SmtpServerModel copySmtpServer = arg.clone();
                copySmtpServer.setId(null);
                try {
                    // The password is encrypted on the clone. If encryption throws, the binding
                    // fails, so no smtp JSON without its password is stored.
                    copySmtpServer.setPassword(SchedulerApplication.getInstance().getEncryptor().encrypt(copySmtpServer.getPassword()));
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot encrypt SMTP server password", e);
                }

                // The password is stored only inside this JSON, which is why it is encrypted on
                // the clone; no separate password parameter is bound.
                q.bind("smtp", SerializationUtils.toDbJson(copySmtpServer));
            };
        }
    }
}
