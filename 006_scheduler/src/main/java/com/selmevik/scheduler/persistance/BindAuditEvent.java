/*
 * Marks a DAO parameter so that JDBI binds an AuditEvent field by field to the named parameters of
 * the audit insert. Each field maps to one column. The event type is stored as its string form,
 * which AuditEventMapper later parses back with EventType.fromString.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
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

@BindingAnnotation(BindAuditEvent.AuditEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindAuditEvent {
	public static class AuditEventBinder implements BinderFactory {
		private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BinderFactory.class);
		
		@Override
		public Binder build(Annotation annotation) {
			return (q, bind, arg) -> {
				AuditEvent auditEvent = (AuditEvent)arg;
				
				// These parameter names must match the placeholders in AuditLogDao.addAuditEvent.
				// A name with no placeholder is not written to the row.
				q.bind("id", auditEvent.getId());
				q.bind("affectedId", auditEvent.getAffectedId());
				q.bind("date", auditEvent.getDate());
				q.bind("performedBy", auditEvent.getPerformedBy());
				// Calls toString on the event type, so the event must have a non-null event type
				// before it is bound.
				q.bind("eventType", auditEvent.getEventType().toString());
				q.bind("details", auditEvent.getDetails());
				q.bind("ipAddress", auditEvent.getIpAddress());
			};
		}
	}
}
