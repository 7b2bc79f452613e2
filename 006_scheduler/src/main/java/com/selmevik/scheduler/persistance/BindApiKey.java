/*
 * Marks a DAO parameter so that JDBI binds an ApiKeyWithSecret through ApiKeyBinder. The binder
 * puts the id into its own parameter and serializes the rest of the key into the "data" parameter,
 * with the secret encrypted by the application's encryptor. ApiKeyMapper reverses this on read by
 * decrypting the secret and setting the id from its column.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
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

@BindingAnnotation(BindApiKey.ApiKeyBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindApiKey {
	public static class ApiKeyBinder implements BinderFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BinderFactory.class);
		
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				ApiKeyWithSecret apiKey = (ApiKeyWithSecret)arg;
				
				q.bind("id", apiKey.getId());
				
				// The changes are made on a clone, so the caller's key keeps its id, status and
				// plain secret after binding.
				ApiKeyWithSecret copyApiKey = apiKey.clone();
				// The id is nulled because it already goes into its own "id" parameter. The status
				// is nulled so that it is left out of the stored JSON.
				copyApiKey.setId(null);
				copyApiKey.setStatus(null);
				
				String secret = copyApiKey.getSecret();
				String encryptedSecret = "";
				// On an IOException the failure is logged and the binding fails, so no key is stored
				// without its secret.
				try {
					encryptedSecret = SchedulerApplication.getInstance().getEncryptor().encrypt(secret);
				} catch (IOException e) {
					LOGGER.error("Cannot encrypt API key secret", e);
					throw new UncheckedIOException("Cannot encrypt API key secret", e);
				}
				copyApiKey.setSecret(encryptedSecret);

				q.bind("data", SerializationUtils.toDbJson(copyApiKey));
			};
		}
	}
}
