/*
 * Bounded in-memory log that keeps only the newest lines. Each addition appends at the end and
 * then drops entries from the front until at most maxLines remain, 30 by default. Entries carry
 * UTC epoch milliseconds. getLog returns the live list, so changes made through it are not limited
 * until the next trim.
 */
package com.selmevik.automate.utils.utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CircularBufferLog {

    private int maxLines;
    private final List<TimestampedString> logLines;

    public CircularBufferLog() {
        this(30);
    }

    public CircularBufferLog(int maxLines) {
        this.maxLines = maxLines;
        this.logLines = new ArrayList<>();
    }

    /**
     * The new limit is not applied here; it takes effect at the next add or an explicit trim().
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = Math.max(0, maxLines);
    }

    public void addLog(String logLine) {
        logLines.add(new TimestampedString(new DateTime(DateTimeZone.UTC).getMillis(), logLine));
        trim();
    }

    public void addAll(List<TimestampedString> logLines) {
        this.logLines.addAll(logLines);
        trim();
    }

    public void removeLastLogLine() {
        int size = logLines.size();
        if (size > 0) {
            logLines.remove(size - 1);
        }
    }

    public TimestampedString getLastLog() {
        int size = logLines.size();
        if (size > 0) {
            return logLines.get(size - 1);
        } else {
            return null;
        }
    }

    public void clear() {
        logLines.clear();
    }

    /**
     * Trims circular buffer to allowed size
     */
    public void trim() {
        while (logLines.size() > maxLines) {
            // Index 0 holds the oldest entry. For example, with maxLines 3 and five lines, the
            // first two are removed.
            logLines.remove(0);
        }
    }

    public List<TimestampedString> getLog() {
        return logLines;
    }

}
