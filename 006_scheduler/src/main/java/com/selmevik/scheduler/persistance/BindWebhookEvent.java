/*
 * Binds a WebhookEvent parameter of a JDBI SQL object method as "id", "webhookId" and a "data"
 * JSON string. The JSON is built from a clone whose id and webhookId are set to null before
 * serialization. Those two values therefore live only in their own columns, and code that reads
 * the row back has to take them from those columns, not from the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.webhook.WebhookEvent;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindWebhookEvent.WebhookEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindWebhookEvent {

    class WebhookEventBinder implements BinderFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BinderFactory.class);

        @Override
        public Binder build(Annotation annotation) {
            return (q, bind, value) -> {

                // The cast throws ClassCastException if the annotated parameter is not a
                // WebhookEvent.
                WebhookEvent arg = (WebhookEvent) value;
                q.bind("id", arg.getId());
                q.bind("webhookId", arg.getWebhookId());
                WebhookEvent copyWebhookEvent = arg.clone();
                copyWebhookEvent.setId(null);
                copyWebhookEvent.setWebhookId(null);
                q.bind("data", com.selmevik.automate.utils.utils.general.SerializationUtils.toDbJson(copyWebhookEvent));
            };
        }

    }

}
