/*
 * ScheduleEvent that also carries a legal hold's id, its name and a list of LegalHoldCustodian
 * entries, and is Serializable.
 */
package com.selmevik.automate.utils.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LegalHoldScheduleEvent extends ScheduleEvent implements Serializable {

	private String legalHoldId;
	private String legalHoldName;
	private List<LegalHoldCustodian> custodians;

	/**
	 * Leaves custodians null, so setCustodians must be called before anything is added to the
	 * list.
	 */
	public LegalHoldScheduleEvent() {
	}

	/**
	 * Passes type to ScheduleEvent and starts with an empty, mutable custodian list; getCustodians
	 * returns that same list.
	 */
	public LegalHoldScheduleEvent(String type, String legalHoldId, String legalHoldName) {
		super(type);
		this.legalHoldId = legalHoldId;
		this.legalHoldName = legalHoldName;
		this.custodians = new ArrayList<>();
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}

	public String getLegalHoldName() {
		return legalHoldName;
	}

	public void setLegalHoldName(String legalHoldName) {
		this.legalHoldName = legalHoldName;
	}

	public List<LegalHoldCustodian> getCustodians() {
		return custodians;
	}

	public void setCustodians(List<LegalHoldCustodian> custodians) {
		this.custodians = custodians;
	}

}
