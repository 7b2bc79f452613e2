/*
 * Builds an AuditEvent from one row of the audit table by copying each plain column into its
 * setter. The stored event type string is then parsed into an EventType, which fills both the
 * event type and a legacy event type name. A failure while reading or parsing the event type is
 * logged and the event is returned without those two fields.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class AuditEventMapper implements ResultSetMapper<AuditEvent> {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AuditEventMapper.class);

	@Override
	public AuditEvent map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		AuditEvent auditEvent = new AuditEvent();
		
		auditEvent.setId(r.getString("id"));
		auditEvent.setAffectedId(r.getString("affectedId"));
		auditEvent.setDate(r.getLong("date"));
		auditEvent.setPerformedBy(r.getString("performedBy"));
		auditEvent.setDetails(r.getString("details"));
		auditEvent.setIpAddress(r.getString("ipAddress"));
		
		// Starts as "N/A" so the log message still names a value when reading the column itself
		// throws.
		String eventType = "N/A";
		try {
			eventType = r.getString("eventType");
			EventType parsedEventType = EventType.fromString(eventType);
			auditEvent.setEventType(parsedEventType.getType());
			// A LEGACY kind keeps the parsed value's own string as the legacy name; any other kind
			// uses the name of its underlying type. For both, the event type is set to getType().
			if (parsedEventType.getKind().equals(EventType.Kind.LEGACY)) {
				auditEvent.setLegacyEventType(parsedEventType.toString());	
			} else {
				auditEvent.setLegacyEventType(parsedEventType.getType().name());
			}
		} catch (Exception e) {
			LOGGER.error("Cannot parse event type " + eventType, e);
		}
		
		return auditEvent;
	}
}
