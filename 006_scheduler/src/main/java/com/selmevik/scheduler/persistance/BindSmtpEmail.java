/*
 * Binds an SMTP email for JDBI. Id, server id, the type's enum name, state, recipient, created
 * date and sent date each get their own parameter. The rest is serialized to JSON from a clone
 * with those fields cleared. The clone also loses its message body unless the email is pending or
 * its status code is WARNING or ERROR.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindSmtpEmail.SmtpEmailBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindSmtpEmail {
    static class SmtpEmailBinder implements BinderFactory {
        /**
         * The status codes for which a non-pending email's message body is kept in the stored
         * JSON.
         */
        private static final Set<State> errorStates = new HashSet<>(Arrays.asList(State.WARNING, State.ERROR));

        public Binder build(Annotation annotation) {
            return (Binder<BindSmtpEmail, SmtpEmailModel>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
                q.bind("smtpServerId", arg.getSmtpServerId());
                q.bind("type", arg.getType().name());
                q.bind("state", arg.getState());
                q.bind("to", arg.getTo());
                q.bind("createdDate", arg.getCreatedDate());
                q.bind("sentDate", arg.getSentDate());

                SmtpEmailModel copyEmail = arg.clone();
                copyEmail.setId(null);
                copyEmail.setSmtpServerId(null);
				copyEmail.setType(null);
                copyEmail.setState(null);
				copyEmail.setTo(null);
				copyEmail.setCreatedDate(null);
				copyEmail.setSentDate(null);

				// Keep the message body only for emails still pending or that failed
				if ((arg.getState() != EmailState.PENDING) && (!errorStates.contains(copyEmail.getStatus().getCode()))) {
					copyEmail.setMessage(null);
				}

                q.bind("email", SerializationUtils.toDbJson(copyEmail));
            };
        }
    }
}
