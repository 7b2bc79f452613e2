/*
 * Marks a DAO parameter so that JDBI binds a Client to named query parameters. The scalar fields
 * bind directly, one parameter each. The two collection-valued fields, allowed parameter values
 * and required metadata headers, are serialized to JSON strings, so each fits a single text
 * column.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.Client;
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

@BindingAnnotation(BindClient.ClientBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindClient {
	public static class ClientBinder implements BinderFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientBinder.class);
		
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				Client client = (Client)arg;
				
				// The SQL statement that uses this binder must refer to these parameters by
				// exactly these names.
				q.bind("id", client.getId());
				q.bind("name", client.getName());
				q.bind("description", client.getDescription());
				q.bind("enabled", client.getEnabled());
				q.bind("defaultResourcePoolId", client.getDefaultResourcePoolId());
				q.bind("defaultExecutionProfileId", client.getDefaultExecutionProfileId());
				q.bind("reference", client.getReference());
				
				// Both values go through SerializationUtils.toDbJson, so reading them back needs
				// the matching JSON parse.
				q.bind("allowedParameterValues", SerializationUtils.toDbJson(client.getAllowedParameterValues()));
				q.bind("requiredMetadataHeaders", SerializationUtils.toDbJson(client.getRequiredMetadataHeaders()));
			};
		}
	}
}
