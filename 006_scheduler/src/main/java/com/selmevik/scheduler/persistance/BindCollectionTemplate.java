/*
 * Marks a DAO parameter so that JDBI binds a CollectionTemplate. It binds the id, the template's
 * collection type by its enum name, and the full template serialized as JSON into the "template"
 * parameter. This follows the same pattern as BindCollection.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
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

@BindingAnnotation(BindCollectionTemplate.CollectionTemplateBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindCollectionTemplate {
	public static class CollectionTemplateBinder implements BinderFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CollectionTemplateBinder.class);
		
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				CollectionTemplate collectionTemplate = (CollectionTemplate)arg;
				
				q.bind("id", collectionTemplate.getId());
				// Calls name() on the collection type, so a template whose collection type is null
				// cannot be bound.
				q.bind("collectionType", collectionTemplate.getCollectionType().name());
				q.bind("template", SerializationUtils.toDbJson(collectionTemplate));
			};
		}
	}
}
