package com.selmevik.automate.utils.workflow;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * The schedule event that queued a job; scripts of the job see it as scheduleEvent.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type", defaultImpl = ScheduleEvent.class)
@JsonSubTypes({@JsonSubTypes.Type(value = LegalHoldScheduleEvent.class, name = "LegalHoldScheduleEvent")})
public class ScheduleEvent implements Serializable {

	private String type;

	public ScheduleEvent() {
	}

	public ScheduleEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
