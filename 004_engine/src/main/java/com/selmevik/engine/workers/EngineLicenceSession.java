/*
 * Licence session for a job worker: it adds the job id and a remote flag to the session start
 * event, passes each tracked event to the worker, ignores tracking failures and does not retry
 * them.
 */
package com.selmevik.engine.workers;

import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.licence.NuixLicenceSession;

import java.io.IOException;

import nuix.Licence;

public class EngineLicenceSession extends NuixLicenceSession {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineLicenceSession.class);
	
	/**
	 * Supplies the job id and engine for the start event and receives every tracked event; set
	 * once in the constructor.
	 */
	private JobWorker jobWorker;

	public EngineLicenceSession(JobWorker jobWorker, LicenceInfo licenceInfo, Licence nuixLicence, Product product,
			String productVersion, String nuixVersion, Key key, DiagnosticLevel diagnosticLevel) {
		// New Credentials are created here rather than taken from the caller.
		super(new Credentials(), licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);
		this.jobWorker = jobWorker;
	}

	@Override
	public EventInfo getSessionStartEvent() {
		EventInfo eventInfo = super.getSessionStartEvent();

		// jobId is added only when the model has an id.
		if (this.jobWorker.getModel().getId() != null) {
			eventInfo.getProperties().put("jobId", this.jobWorker.getModel().getId());
		}

		// The engine null check runs first so getWorkerAgentOnly is never called without an
		// engine; remote is only ever set to true.
		if (this.jobWorker.getEngine() != null && this.jobWorker.getEngine().getWorkerAgentOnly()) {
			eventInfo.getProperties().put("remote", true);
		}

		return eventInfo;
	}

	@Override
	protected void trackEvent(EventInfo eventInfo) throws IOException {
		// hand the event to the job worker
		this.jobWorker.addSessionEventInfo(eventInfo);
	}

	@Override
	protected void handleFailedEventTracking(EventInfo eventInfo, Exception ex) {
		// failures are ignored
	}

	@Override
	protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception ex) {
		// failures are ignored
	}

	/**
	 * Returning false means events that failed earlier are not resent.
	 */
	@Override
	protected boolean retryTrackingPreviouslyFailedEvents() {
		return false;
	}
}
