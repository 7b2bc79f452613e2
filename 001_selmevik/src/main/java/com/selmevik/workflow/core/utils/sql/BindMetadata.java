package com.selmevik.workflow.core.utils.sql;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

/**
 * Binds every column value of a MetadataPayload under its own name; on a batch each payload of the
 * list gives one row.
 */
@BindingAnnotation(BindMetadata.MetadataBinderFactory.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindMetadata {

	class MetadataBinderFactory implements BinderFactory {
		@Override
		public Binder build(Annotation annotation) {
			return (Binder<BindMetadata, MetadataPayload>) (q, bind, payload) -> payload.getColumnData().forEach(q::bind);
		}
	}
}
