/*
 * Rate-limits info logging with one timestamp shared by every caller and message. A message is
 * logged only when more than frequency milliseconds have passed since the last one that was
 * logged. All methods are synchronized on the class, so the check and the update happen together.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import org.joda.time.DateTime;

/**
 * Static class to log messages no more than a given frequency
 */
public final class FrequentLogUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FrequentLogUtils.class);

	private static Long lastLogEpoch;

	public synchronized static void resetLastTimestamp() {
		lastLogEpoch = null;
	}

	public synchronized static void resetInfo(String message) {
		resetLastTimestamp();
		info(message, 1000L);
	}

	public synchronized static void info(String message) {
		info(message, 1000L);
	}

	public synchronized static void info(String message, long frequency) {
		long nowEpoch = DateTime.now().getMillis();
		// With the default 1000 ms, a log at t=0 suppresses a message at t=1000 and allows one at
		// t=1001. A null timestamp always logs.
		if (lastLogEpoch == null || nowEpoch - lastLogEpoch > frequency) {
			LOGGER.info(message);
			lastLogEpoch = nowEpoch;
		}
	}

}
