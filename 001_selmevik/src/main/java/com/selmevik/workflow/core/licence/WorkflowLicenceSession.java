/*
 * Base for workflow licence sessions. It links itself to an execution context and caches events
 * and utilization records that fail to send in an encrypted folder. Failed events are saved under
 * names carrying "#S…" and failed utilization under "#U". retryTrackingPreviouslyFailedEvents
 * scans that folder, resends each file and deletes the ones that succeed. onBeforePing closes the
 * session when the Nuix licence can no longer be read.
 */
package com.selmevik.workflow.core.licence;

import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.services.SerializerUtils;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.ws.rs.core.GenericType;

import nuix.Licence;

public abstract class WorkflowLicenceSession extends NuixLicenceSession {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowLicenceSession.class);

	private SerializerUtils serializerUtils;

	private ExecutionContext executionContext;

	public WorkflowLicenceSession(ExecutionContext executionContext, Credentials credentials, LicenceInfo licenceInfo,
			Licence nuixLicence, Product product, String productVersion, String nuixVersion, Key key,
			DiagnosticLevel diagnosticLevel) {

		super(credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);

		this.executionContext = executionContext;
		// Stores this session on the context, so code holding the context can reach the session.
		executionContext.licenceSession = this;
		
		serializerUtils = new SerializerUtils();
	}

	/**
	 * The warning is logged only when a REST client exists. The event is cached either way, and
	 * the cache folder is created on first use.
	 */
	protected void handleFailedEventTracking(EventInfo eventInfo, Exception e) {

		if (getServerRestClient() != null) {
			LOGGER.warn("Cannot send " + eventInfo, e);
		}

		Path eventsFolderPath = Paths.get(NuixLicenceFactory.getInstance().getLocation("cache"));
		File eventsFolder = eventsFolderPath.toFile();
		if (!eventsFolder.exists()) {
			eventsFolder.mkdirs();
		}

		// For session "abc", type SESSION_PING and sub-session "x", the name becomes
		// "abc#SESSION_PING#x", then "abc#SP#x" after the replacements below. An empty or null
		// sub-session id adds no part.
		String filename = eventInfo.getSessionId() + "#" + eventInfo.getType();
		if (eventInfo.getSubSessionId() != null && eventInfo.getSubSessionId().length() > 0) {
			filename += "#" + eventInfo.getSubSessionId();
		}
		
		// Shorten the event type names in the cache file name
		filename = filename.replace("SESSION_START", "SS");
		filename = filename.replace("SESSION_PING", "SP");
		filename = filename.replace("SESSION_END", "SE");
		filename = filename.replace("SESSION_METRICS", "SM");

		try {
			// The "session" label must match the one passed when the file is read back during
			// retry.
			serializerUtils.serializeEncrypted("session", eventInfo, eventsFolderPath.resolve(filename));
		} catch (IOException ex) {
			LOGGER.error("Cannot track failed event " + eventInfo, e);
		}
	}

	protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e) {

		if (getServerRestClient() != null) {
			LOGGER.warn("Cannot send utilization records " + utilizationRecords, e);
		}

		Path eventsFolderPath = Paths.get(NuixLicenceFactory.getInstance().getLocation("cache"));
		File eventsFolder = eventsFolderPath.toFile();
		if (!eventsFolder.exists()) {
			eventsFolder.mkdirs();
		}

		// A record with id "r1" is cached as "r1#U", the marker the retry scan looks for.
		String filename = utilizationRecords.getId() + "#U";

		try {
			serializerUtils.serializeEncrypted("utilization", utilizationRecords, eventsFolderPath.resolve(filename));
		} catch (IOException ex) {
			LOGGER.error("Cannot track failed utilization records " + utilizationRecords, e);
		}
	}

	/**
	 * Returns true if at least one cached file was resent and deleted. Files that fail stay in the
	 * folder for a later retry.
	 */
	protected boolean retryTrackingPreviouslyFailedEvents() {

		boolean trackedEvents = false;
		File eventsFolder = new File(NuixLicenceFactory.getInstance().getLocation("cache"));
		if (eventsFolder.exists()) {
			for (File f : eventsFolder.listFiles()) {

				// Event files are checked first, and files matching neither marker are ignored.
				if (f.getName().contains("#S")) {

					try {

						EventInfo eventInfo = (EventInfo) serializerUtils.deserializeEncrypted("session", Paths.get(f.getAbsolutePath()), new GenericType<EventInfo>() {});
						
						boolean success = tryTrackEvent(eventInfo, false);
						
						if (success) {
							trackedEvents = true;
							// The file is deleted only after a successful send, so nothing is lost
							// when the service is unreachable.
							f.delete();
						}
						
					} catch (Exception e) {
						// A failure to read or send a cached file is logged only at debug level,
						// and the file is kept.
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cannot handle cached event " + f.getName());
						}
					}
				} else if (f.getName().contains("#U")) {

					try {

						UtilizationRecords utilizationRecords = (UtilizationRecords) serializerUtils.deserializeEncrypted("utilization", Paths.get(f.getAbsolutePath()),
								new GenericType<UtilizationRecords>() {});

						boolean success = tryTrackUtilizationRecords(utilizationRecords, false);
						
						if (success) {
							trackedEvents = true;
							f.delete();
						}
						
					} catch (Exception e) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cannot handle cached event " + f.getName());
						}
					}
				}
			}
		}

		return trackedEvents;
	}
	
	protected void onBeforePing() {

		// Does nothing when there is no context or no Nuix utilities to check.
		if (executionContext != null && executionContext.nuixUtilities != null) {
			
			boolean licenseInvalid = false;
			try {
				// The licence counts as invalid when it is null and also when asking for it
				// throws.
				if (executionContext.nuixUtilities.getLicence() == null) {
					licenseInvalid = true;
				}
			} catch (Exception e) {
				licenseInvalid = true;
			}
	
			if (licenseInvalid) {
	
				LOGGER.info("Nuix License because invalid, stopping Selmevik session");
	
				// Closing the session here stops it when the Nuix licence is gone.
				close();
			}
		}
	}
}
