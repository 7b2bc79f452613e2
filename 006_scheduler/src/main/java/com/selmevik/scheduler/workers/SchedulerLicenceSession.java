/*
 * Adapts the base licence session to the scheduler. Events and utilization records that fail to
 * send are cached through the scheduler configuration DAO, and retryTrackingPreviouslyFailedEvents
 * later resends them, deleting each one that succeeds. Cached entries older than the two-week
 * cutoff are purged at the start of each retry pass. A session built without credentials is
 * treated as local, which silences the send-failure warnings but not the caching. Outgoing events
 * are also recorded through the application's session utilities before the base class sends them,
 * and the session start event has four licence properties removed.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.licence.services.SerializerUtils;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

public class SchedulerLicenceSession extends LicenceSession {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SchedulerLicenceSession.class);
	private SerializerUtils serializerUtils;
	private SchedulerApplication schedulerApplication;
	/**
	 * True when constructed with null credentials; it is used only to suppress the send-failure
	 * warnings.
	 */
	private boolean localSession;
	/**
	 * Set after the first retry pass, so the count of unreadable cached entries is warned about
	 * once rather than on every pass; one flag covers both the event cache and the utilization
	 * cache.
	 */
	private boolean loggedUtilizationRecordsWarnings;
	
	public SchedulerLicenceSession(
			SchedulerApplication schedulerApplication,
			Credentials credentials,
			LicenceInfo licenceInfo,
			Product product,
			String productVersion,
			Key key,
			DiagnosticLevel diagnosticLevel) {
		
		super(credentials, licenceInfo, product, productVersion, key, diagnosticLevel);
		localSession = (credentials == null);
		this.schedulerApplication = schedulerApplication;
		this.serializerUtils = new SerializerUtils();
	}

	/**
	 * Caching happens whether or not the session is local. If the insert throws
	 * StatementException, the same event is written with an update instead; a failure of that
	 * update propagates to the caller.
	 */
	protected void handleFailedEventTracking(EventInfo eventInfo, Exception e) {
		if(!localSession) {
			LOGGER.warn("Cannot send " + eventInfo, e);
		}
		
		// Cache the EventInfo in the database for another attempt
		try {
			schedulerApplication.getSchedulerConfigurationDao().addSelmevikSessionEvent(eventInfo);
		} catch(StatementException ex) {
			schedulerApplication.getSchedulerConfigurationDao().updateSelmevikSessionEvent(eventInfo);
		}
	}

	protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e) {
		if(!localSession) {
			LOGGER.warn("Cannot send " + utilizationRecords, e);
		}
		
		// Unlike events, there is no update fallback: if the insert fails, the records are dropped
		// and never retried.
		try {
			schedulerApplication.getSchedulerConfigurationDao().addSelmevikUtilizationRecords(utilizationRecords);
		} catch(StatementException e1) {
			// Ignored
		}
	}

	/**
	 * Returns true if at least one cached event or record was sent and removed. Events are handled
	 * before utilization records, and expired rows are purged before the remaining ones are
	 * loaded.
	 */
	protected boolean retryTrackingPreviouslyFailedEvents() {
		boolean trackedEvents = false;
		long currentTimestamp = DateTime.now(DateTimeZone.UTC).getMillis();
		// Cached entries older than two weeks are discarded
		long oldTimestamp = currentTimestamp - 1209600000L;
		
		// First try again any failed events
		long oldSessionsCount = schedulerApplication.getSchedulerConfigurationDao().countSelmevikSessionEventsOlderThan(oldTimestamp);
		if(oldSessionsCount > 0) {
			LOGGER.warn("Removing " + oldSessionsCount +  " expired EventInfos");
			schedulerApplication.getSchedulerConfigurationDao().deleteSelmevikSessionEventsOlderThan(oldTimestamp);
		}
		List<EventInfo> eventInfos = schedulerApplication.getSchedulerConfigurationDao().getSelmevikSessionEvents();
		// Null entries are counted and skipped but not deleted here, so they remain until the age
		// purge removes them.
		long invalidEventInfosCount = 0;
		for(EventInfo eventInfo : eventInfos) {
			if(eventInfo == null) {
				invalidEventInfosCount++;
			}
		}
		if(!loggedUtilizationRecordsWarnings) {
			if(invalidEventInfosCount > 0) {
				LOGGER.warn("Could not decrypt " + invalidEventInfosCount + " EventInfos");
			}
		}
		for(EventInfo eventInfo : eventInfos) {
			if(eventInfo != null) {
				try {
					// A failed send keeps the event cached for the next pass. Exceptions are
					// logged only at debug level, so one bad entry does not stop the loop.
					boolean success = tryTrackEvent(eventInfo, false);
					if(success) {
						trackedEvents = true;
						schedulerApplication.getSchedulerConfigurationDao().deleteSelmevikSessionEvent(eventInfo.getId());
					}
				} catch(Exception e) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot handle cached event " + eventInfo, e);
					}
				}
			}
		}
		
		// Then try again any failed utilizationRecords
		long oldUtilizationCount = schedulerApplication.getSchedulerConfigurationDao().countSelmevikUtilizationEventsOlderThan(oldTimestamp);
		if(oldUtilizationCount > 0) {
			LOGGER.warn("Removing " + oldUtilizationCount +  " expired UtilizationRecords");
			schedulerApplication.getSchedulerConfigurationDao().deleteSelmevikUtilizationEventsOlderThan(oldTimestamp);
		}
		List<UtilizationRecords> utilizationRecords = schedulerApplication.getSchedulerConfigurationDao().getSelmevikUtilizationRecords();
		long invalidUtilizationRecordsCount = 0;
		for(UtilizationRecords utilizationRecord : utilizationRecords) {
			if(utilizationRecord == null) {
				invalidUtilizationRecordsCount++;
			}
		}
		if(!loggedUtilizationRecordsWarnings) {
			if(invalidUtilizationRecordsCount > 0) {
				LOGGER.warn("Could not decrypt " + invalidUtilizationRecordsCount + " UtilizationRecords");
			}
		}
		for(UtilizationRecords utilizationRecord : utilizationRecords) {
			if(utilizationRecord != null) {
				try {
					// Handled the same way as events: only records that are sent successfully are
					// deleted from the cache.
					boolean success = tryTrackUtilizationRecords(utilizationRecord, false);
					if(success) {
						trackedEvents = true;
						schedulerApplication.getSchedulerConfigurationDao().deleteSelmevikUtilizationRecords(utilizationRecord.getId());
					}
				} catch(Exception e) {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot handle cached utilizationRecord " + utilizationRecord, e);
					}
				}
			}
		}
		
		this.loggedUtilizationRecordsWarnings = true;
		
		return trackedEvents;
	}
	
	@Override
	public EventInfo getSessionStartEvent() {
		// Removes four licence-detail properties from the base start event before returning it;
		// removing a key that is absent has no effect.
		EventInfo eventInfo = super.getSessionStartEvent();
		
		// Remove the Nuix license properties
		eventInfo.getProperties().remove("nuixLicenseDetails");
		eventInfo.getProperties().remove("nuixLicenseFingerprint");
		eventInfo.getProperties().remove("nuixLicenseShortName");
		eventInfo.getProperties().remove("nuixWorkersCount");
		
		return eventInfo;
	}

	@Override
	protected void trackEvent(EventInfo eventInfo) throws IOException {
		List<EventInfo> eventInfos = new ArrayList<EventInfo>();
		eventInfos.add(eventInfo);
		schedulerApplication.getSessionUtils().trackSessionUtilization(eventInfos);
		super.trackEvent(eventInfo);
	}
}
