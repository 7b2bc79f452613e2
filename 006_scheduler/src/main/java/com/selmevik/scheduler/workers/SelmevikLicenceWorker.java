/*
 * Keeps the scheduler's licence status current by pinging on a timer that starts as soon as the
 * worker is constructed. Each tick in run takes a single-permit semaphore and runs pingLicence on
 * a daemon thread, bounded by the configured licence timeout. pingLicence converts a legacy
 * licence into licence info once, then calls validate with refresh and events both on. validate
 * sets the model's status from the legacy licence, from credentials checked against the server, or
 * to an error when neither exists, and fires a webhook only when the error or warning message
 * changes. close cancels the timer.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.rampivalicense.SelmevikLicence;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SelmevikLicenceWorker extends TimerTask implements Closeable {
	private static final LoggerWrapper LOGGER = LogManagerUtils .getLogger(SelmevikLicenceWorker.class);

	/**
	 * Message bundle for the timeout and licence warning texts used below.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private SchedulerApplication schedulerApplication;

	private SelmevikLicenceModel model;

	/**
	 * Single permit; a tick that finds it taken only logs a warning and returns.
	 */
	Semaphore pingServerSemaphore;

	protected Timer timer;

	public SelmevikLicenceWorker(SchedulerApplication schedulerApplication, SelmevikLicenceModel model) {
		this.schedulerApplication = schedulerApplication;
		this.model = model;
		this.pingServerSemaphore = new Semaphore(1);
		this.timer = new Timer(true);
		// A delay of 0 runs the first ping at once on the timer's thread. Later ticks repeat with
		// a fixed delay, and because run waits for the ping on the timer's single thread, a slow
		// ping also delays the next tick.
		timer.schedule(this, 0, schedulerApplication.getConfiguration().getSelmevikLicensePingInterval());
	}

	/**
	 * Later ticks validate the new model.
	 */
	public void setSelmevikLicence(SelmevikLicenceModel model) {
		this.model = model;
	}

	@Override
	public void run() {
		boolean lockAvailable = pingServerSemaphore.tryAcquire();
		if(lockAvailable) {
			Thread pingServerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						pingLicence();
					} catch(Throwable t) {
						LOGGER.error(model + " ping error", t);
					}
				}
			});
			pingServerThread.setDaemon(true);
			pingServerThread.setName("Selmevik Licence - ping");
			pingServerThread.start();
			try {
				// We will wait for the thread to complete
				pingServerThread.join(schedulerApplication.getConfiguration().getSelmevikLicenseTimeout());

				// If it is still alive by than, we will log a warning and try to interrupt it
				if(pingServerThread.isAlive()) {
					LOGGER.error(model + " ping did not complete");
					LOGGER.warn(model + " stack trace:");
					for(StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
						LOGGER.warn("\t" + stackTraceElement.toString());
					}
					// Attempt to interrupt the thread
					LOGGER.warn(model + " Interrupting");
					pingServerThread.interrupt();
					// This second wait uses the same licence timeout, so a stuck ping can hold a
					// tick for up to twice that value.
					pingServerThread.join(schedulerApplication.getConfiguration().getSelmevikLicenseTimeout());
					if(pingServerThread.isAlive()) {
						LOGGER.error(model + " ping thread did not interrupt");
					}
				}
			} catch(InterruptedException e) {
				LOGGER.error(model + " cannot wait for ping thread to complete", e);
				// Only an interrupt of this waiting thread sets the timeout error; a ping that
				// merely overruns is logged, and its status is left to the ping thread.
				model.getStatus().reset();
				model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
			}
			// Released even if the ping thread is still alive.
			pingServerSemaphore.release();
		} else {
			LOGGER.warn(model + " ping lock not available");
		}
	}

	public void pingLicence() {
		// Conversion runs only while licence info is unset, so it happens once for each legacy
		// model.
		if((model.getLegacyLicence() != null) && (model.getLicenceInfo() == null)) {
			LicenceInfo licenceInfo = LicenceFactory.getInstance().convert(model.getLegacyLicence());
			model.setLicenceInfo(licenceInfo);
			schedulerApplication.getSelmevikLicenceResource().trackLicenseUpdated();
		}

		// Update the license validation status
		boolean forceRefresh = true;
		boolean triggerEvents = true;
		validate(model, forceRefresh, triggerEvents);
	}
	
	/**
	 * Validate the status of the SelmevikLicenceModel.
	 * @param model The current SelmevikLicenseModel to validate
	 * @param forceRefresh Whether to force refresh of credentialled-based licenses
	 * @param triggerEvents Whether to trigger webhook events on status changes
	 */
	public void validate(SelmevikLicenceModel model, boolean forceRefresh, boolean triggerEvents) {
		// Works on the model argument, not necessarily the field, and does nothing for a null
		// model. At most one of previousWarning or previousError is captured; the other stays
		// empty.
		if (model != null) {
			// First store the previous license state
			String previousWarning = "";
			String previousError = "";
			if (model.getStatus().getCode() == State.WARNING) {
				previousWarning = model.getStatus().getMessage();
			} else if (model.getStatus().getCode() == State.ERROR) {
				previousError = model.getStatus().getMessage();
			}
			// Basic validation based on whether it is a legacy license or not
			if(model.getLegacyLicence() != null) {

				// Legacy mode is enabled
				String errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(model.getLegacyLicence(), false);
				model.getStatus().reset();
				if(errorMessage != null) {
					model.getStatus().setError(errorMessage);
				}

			} else if(model.getCredentials() != null) {

				if(model.getLicenceInfo() == null) {

					// This is the first time that we are validating license since it has been updated.
					// Let's refresh from the server.
					String errorMessage = null;
					try {
						LicenceInfo licenceInfo = LicenceFactory.getInstance().getServerLicenseInfo(
								model.getCredentials(),
								Edition.getSchedulerEditions()
								);
						model.setLicenceInfo(licenceInfo);
						schedulerApplication.getSelmevikLicenceResource().trackLicenseUpdated();
						errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(model.getLicenceInfo());
					} catch(IOException e) {
						LOGGER.warn("Cannot get Selmevik license from credentials", e);
						errorMessage = ExceptionUtils.getExceptionPrintableMessage(e);
					}
					model.getStatus().reset();
					if(errorMessage != null) {
						model.getStatus().setError(errorMessage);
					}

				} else if(forceRefresh) {
					// Force refresh license details
					String errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(model.getLicenceInfo());
					if(errorMessage != null) {
						model.getStatus().reset();
						model.getStatus().setError(errorMessage);
					}

					try {
						LicenceInfo licenceInfo = LicenceFactory.getInstance().getServerLicenseInfo(
								model.getCredentials(),
								Edition.getSchedulerEditions()
								);
						model.setLicenceInfo(licenceInfo);
						schedulerApplication.getSelmevikLicenceResource().trackLicenseUpdated();
						errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(model.getLicenceInfo());
						model.getStatus().reset();
						if(errorMessage != null) {
							model.getStatus().setError(errorMessage);
						}
					} catch(IOException e) {
						LOGGER.warn("Cannot get Selmevik license from credentials", e);
						// The last known licence info is kept, and only the warning is set.
						model.getStatus().setWarningMessage(iu.getFormattedString("Licence.Warning.CannotUpdateLicense", ExceptionUtils.getExceptionPrintableMessage(e)));
					}
				}
			} else {
				// Reached when there is neither a legacy licence nor credentials: the factory's
				// message for a null licence is wrapped in the cannot-validate error.
				String errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage((LicenceInfo)null);
				model.getStatus().reset();
				model.getStatus().setError(iu.getFormattedString("Licence.Warning.CannotValidateLicense", errorMessage));
			}

			// Update the permissions and trigger webhook events
			if(triggerEvents) {
				// The diagnostic level and key id from the current settings are added to the
				// payload before any event is sent.
				SelmevikLicence eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
				eventResult.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
				eventResult.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

				try {
					if (model.getStatus().getCode() == State.ERROR) {
						String currentError = model.getStatus().getMessage();
						// An event fires only when the message differs from the one held before
						// this call. Error 'A' followed by 'A' fires nothing, 'A' followed by 'B'
						// fires, and a warning that turns into an error fires because
						// previousError was empty.
						if(!currentError.equals(previousError)) {
							schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SELMEVIK_LICENSE_ERROR, eventResult);
						}
					}
					else if (model.getStatus().getCode() == State.WARNING) {
						String currentWarning = model.getStatus().getMessage();
						if(!currentWarning.equals(previousWarning)) {
							schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SELMEVIK_LICENSE_WARNING, eventResult);
						}
					}
				} catch (Exception e) {
					LOGGER.error("Cannot trigger event", e);
				}
			}
		}	
	}

	@Override
	public void close() throws IOException {
		try {
			if(timer != null) {
				timer.cancel();
			}
		} catch(Exception e) {
			LOGGER.warn(model + " cannot cancel timer");
		}
	}
}
