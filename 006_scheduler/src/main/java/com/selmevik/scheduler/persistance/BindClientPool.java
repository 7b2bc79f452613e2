/*
 * Marks a DAO parameter so that JDBI binds a ClientPool to named parameters. The id, name and
 * description bind directly. The allowed parameter values and required metadata headers are each
 * serialized to JSON, so one text column can hold each of these two structures.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.ClientPool;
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

@BindingAnnotation(BindClientPool.ClientPoolBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindClientPool {
	public static class ClientPoolBinder implements BinderFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientPoolBinder.class);
		
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				ClientPool clientPool = (ClientPool)arg;
				
				q.bind("id", clientPool.getId());
				q.bind("name", clientPool.getName());
				q.bind("description", clientPool.getDescription());
				
				// Uses the same JSON form as the Client binder for these two fields, so pools and
				// clients store these values alike.
				q.bind("allowedParameterValues", SerializationUtils.toDbJson(clientPool.getAllowedParameterValues()));
				q.bind("requiredMetadataHeaders", SerializationUtils.toDbJson(clientPool.getRequiredMetadataHeaders()));
			};
		}
	}
}
