/*
 * Binds a server model for JDBI. Id, name, description and URL are bound as they are. The
 * whitelisted certificate fingerprints and the tags are each serialized to a JSON string for their
 * own parameter. Nothing is cloned or encrypted.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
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

@BindingAnnotation(BindServer.ServerBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindServer {
    static class ServerBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerBinder.class);

        public Binder build(Annotation annotation) {
            return (Binder<BindServer, Server>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("url", arg.getUrl());
                // Both collections are stored as JSON text, so code reading these columns must
                // parse the JSON back rather than expect one row or column per entry.
                q.bind("whitelistedCertFingerprints", SerializationUtils.toDbJson(arg.getWhitelistedCertFingerprints()));
                q.bind("tags", SerializationUtils.toDbJson(arg.getTags()));
            };
        }
    }
}
