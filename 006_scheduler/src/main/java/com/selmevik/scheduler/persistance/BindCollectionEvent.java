/*
 * Marks a DAO parameter so that JDBI binds a CollectionEvent. Six identifiers each get their own
 * named parameter. A clone with those six fields nulled is then serialized into the "event"
 * parameter, so the JSON holds only the remaining data and does not duplicate the column values.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindCollectionEvent.CollectionEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindCollectionEvent {
	public static class CollectionEventBinder implements BinderFactory {
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				CollectionEvent collectionEvent = (CollectionEvent)arg;
	
				// These six bindings and the six nulling calls below must list the same fields. A
				// field added here but not nulled would be stored twice.
				q.bind("id", collectionEvent.getId());
				q.bind("legalHoldId", collectionEvent.getLegalHoldId());
				q.bind("collectionConfigurationId", collectionEvent.getCollectionConfigurationId());
				q.bind("collectionId", collectionEvent.getCollectionId());
				q.bind("userId", collectionEvent.getUserId());
				q.bind("noticeEventId", collectionEvent.getNoticeEventId());
				
				// The fields are cleared on a clone, so the event the caller passed in keeps its
				// identifiers after binding.
				CollectionEvent copyCollectionEvent = collectionEvent.clone();
				copyCollectionEvent.setId(null);
				copyCollectionEvent.setLegalHoldId(null);
				copyCollectionEvent.setCollectionConfigurationId(null);
				copyCollectionEvent.setCollectionId(null);
				copyCollectionEvent.setUserId(null);
				copyCollectionEvent.setNoticeEventId(null);
				
				q.bind("event", SerializationUtils.toDbJson(copyCollectionEvent));
			};
		}
	}
}
