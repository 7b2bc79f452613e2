/*
 * Wraps a log4j Logger so that a message logged with a Throwable prints its stack trace only once
 * per message text and day. Every wrapper from LogManagerUtils shares one insertion-ordered map of
 * message to last trace and one day-of-year counter, guarded by locking the map. Each overload
 * that takes a Throwable asks isStackNew first. A new or changed trace is logged in full, while a
 * repeat is logged as the message plus " (^)" with no trace. Plain-string overloads and
 * error(Throwable) pass straight to log4j.
 */
package com.selmevik.automate.utils.utils.logging;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class LoggerWrapper {
    private Logger logger;
    private LinkedHashMap<String, String> recentErrors;
    private AtomicInteger recentErrorsDay;

    public LoggerWrapper(Logger logger, LinkedHashMap<String, String> recentErrors, AtomicInteger recentErrorsDay) {
        this.logger = logger;
        this.recentErrors = recentErrors;
        this.recentErrorsDay = recentErrorsDay;
    }

    public void info(String s) {
        logger.info(s);
    }

    /**
     * Returns false when message s was last recorded with an identical stack trace; otherwise
     * records it and returns true. The lock is the map itself, which is shared by all wrappers.
     */
    private boolean isStackNew(String s, Throwable t) {
        synchronized (recentErrors) {
        // The counter starts at 0 and getDayOfYear runs from 1 to 366, so the first call after
        // startup also clears. After that the map empties whenever the calendar day changes, so
        // each error prints in full at least once a day.
        if (recentErrorsDay.get() != DateTime.now().getDayOfYear()) {
            logger.info("Clearing logging cache");
            recentErrorsDay.set(DateTime.now().getDayOfYear());
            recentErrors.clear();
        }

        //Get past logged stack trace
        String currentStackTrace = ExceptionUtils.getStackTrace(t);
        // Lookup is by message text alone, so the same message with a different trace is logged in
        // full and replaces the stored trace.
        String previousStackTrace = recentErrors.get(s);
        if (previousStackTrace != null && previousStackTrace.equals(currentStackTrace)) {
            // Don't log, we don't want the logs overflowing with the same error over and over again
            return false;
        }

        recentErrors.put(s, currentStackTrace);

        try {
            // Insertion order makes the iterator's first entry the oldest key, and overwriting an
            // existing key keeps its old position. With one put per call this loop drops at most
            // one entry, for example taking 101 entries down to BUFFER_SIZE 100.
            while (recentErrors.size() > LogManagerUtils.BUFFER_SIZE) {
                logger.debug("LOGGING - Removing element from buffer with size " + recentErrors.size());
                Iterator<Map.Entry<String, String>> iterator = recentErrors.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
        } catch (Exception e) {
            logger.warn("Cannot remove element from exception buffer");
        }

        return true;
        }
    }

    public void info(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.info(s, t);
        }
        else {
            logger.info(s + " (^)");
        }
    }

    public void warn(String s) {
        logger.warn(s);
    }

    public void warn(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.warn(s, t);
        }
        else {
            logger.warn(s + " (^)");
        }
    }

    public void error(String s) {
        logger.error(s);
    }

    public void error(Throwable t) {
        logger.error(t);
    }

    public void error(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.error(s, t);
        }
        else {
            logger.error(s + " (^)");
        }
    }

    public void debug(String s) {
        logger.debug(s);
    }

    public void debug(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.debug(s, t);
        }
        else {
            logger.debug(s + " (^)");
        }
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String s) {
        logger.trace(s);
    }

    public void trace(String s, Throwable t) {
        if (isStackNew(s, t)) {
            logger.trace(s, t);
        }
        else {
            logger.trace(s + " (^)");
        }
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }
}
