/*
 * Marks a DAO parameter so that JDBI binds a Collection. The id and collection type go into their
 * own parameters, where the statement can use them as columns. The whole object, including those
 * two fields, is also serialized into the "collection" parameter.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.collection.Collection;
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

@BindingAnnotation(BindCollection.CollectionBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindCollection {
	public static class CollectionBinder implements BinderFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CollectionBinder.class);
		
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				Collection collection = (Collection)arg;
				
				q.bind("id", collection.getId());
				// Stores the enum's name(), so getCollectionType() must be non-null. The column
				// then holds the constant name, such as the exact identifier of the enum value.
				q.bind("collectionType", collection.getCollectionType().name());
				// Unlike the event and computer binders, this serializes the original object
				// without clearing any fields, so the id and type also appear in the JSON.
				q.bind("collection", SerializationUtils.toDbJson(collection));
			};
		}
	}
}
