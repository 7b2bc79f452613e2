/*
 * Mutable pair that links one session id to one NuixCase id; it is the element type of the
 * session-case lists the DAO returns.
 */
package com.selmevik.scheduler.persistance.utilizationv2;

/**
 * SessionCase POJO
 */
public class SessionCase {
	private String sessionId;
	private String nuixCaseId;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
}
