/*
 * Records one audited action: which object it touched, when, who performed it, from which IP
 * address, its type and free-text details. Both full constructors store the event type twice, once
 * as the enum value and once as its name in legacyEventType. toString prints the date, that name
 * and the performer.
 */
package com.selmevik.automate.utils.models.api.audit;

import com.selmevik.automate.utils.models.internal.event.EventType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.joda.time.DateTime;

public class AuditEvent implements Serializable  {
	
	@Schema(description = "Event ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Affected Object ID", example = "11111111-1111-1111-1111-111111111111")
	private String affectedId;
	
	/**
	 * A boxed Long read as milliseconds, both by the example and by the Joda DateTime in toString.
	 * It may be null.
	 */
	@Schema(description = "Event Date (Epoch)", example = "1641034800000")
	private Long date; // CAUTION! This is an epoch timestamp
	
	@Schema(description = "Event Performed By", example = "jsmith@example.com")
	private String performedBy;
	
	@Schema(description = "IP Address", example = "192.168.0.1")
	private String ipAddress;
	
	@Schema(description = "Event Type")
	private EventType.Type eventType;
	
	/**
	 * Both full constructors fill this from the same Type as eventType, so the two agree right
	 * after construction. Each setter changes only its own field, though.
	 */
	@Schema(description = "Legacy Event Type")
	private String legacyEventType;
	
	@Schema(description = "Event Details", example = "Description: This is a new description\nEnabled: true")
	private String details;
	
	/**
	 * Keeps only the inner Type of the EventType wrapper. A null eventType throws
	 * NullPointerException here, and so does a wrapper whose getType() returns null.
	 */
	public AuditEvent(String id, String affectedId, Long date, String performedBy, EventType eventType, String details, String ipAddress) {
		this.id = id;
		this.affectedId = affectedId;
		this.date = date;
		this.performedBy = performedBy;
		this.eventType = eventType.getType();
		this.legacyEventType = eventType.getType().name();
		this.details = details;
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Same as the other constructor but takes the Type directly. A null type throws
	 * NullPointerException at name().
	 */
	public AuditEvent(String id, String affectedId, Long date, String performedBy, EventType.Type type, String details, String ipAddress) {
		this.id = id;
		this.affectedId = affectedId;
		this.date = date;
		this.performedBy = performedBy;
		this.eventType = type;
		this.legacyEventType = type.name();
		this.details = details;
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Leaves every field null.
	 */
	public AuditEvent() {
		
	}
	
	public Long getDate() {
		return date;
	}
	
	public void setDate(Long date) {
		this.date = date;
	}
	
	public String getPerformedBy() {
		return performedBy;
	}
	
	public void setPerformedBy(String performedBy) {
		this.performedBy = performedBy;
	}
	
	public EventType.Type getEventType() {
		return eventType;
	}
	
	public void setEventType(EventType.Type eventType) {
		this.eventType = eventType;
	}
	
	public String getDetails() {
		return details;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getAffectedId() {
		return affectedId;
	}
	
	public void setAffectedId(String affectedId) {
		this.affectedId = affectedId;
	}

	public String getLegacyEventType() {
		return legacyEventType;
	}

	public void setLegacyEventType(String legacyEventType) {
		this.legacyEventType = legacyEventType;
	}

	/**
	 * Joins three parts with single spaces. The date goes through Joda's DateTime, which prints
	 * ISO-8601 in the default time zone and treats a null date as the current time. Then come
	 * legacyEventType and performedBy, either of which prints as "null" when unset.
	 */
	public String toString() {
		return new DateTime(date).toString() + " " + legacyEventType + " " + performedBy;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
}
