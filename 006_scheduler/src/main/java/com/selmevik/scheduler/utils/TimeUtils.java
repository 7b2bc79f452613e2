/*
 * Measures what share of a time span falls within working hours, 08:00 to 18:00 on weekdays, in a
 * given time zone. getOnShiftPercentage walks each local calendar day from the start's day to the
 * end's day, using getDaySinceEpoch as the day index. It clips the first and last days to the real
 * instants and splits each day's milliseconds into on-shift and off-shift time, then divides
 * on-shift time by the total.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

public final class TimeUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TimeUtils.class);

    /**
     * Day index counting 1 Jan 1970 as day 1, leap days included. For example, 2 Jan 1971
     * gives 2 + 365 = 367.
     */
    public static long getDaySinceEpoch(DateTime dateTime) {
        return Days.daysBetween(new LocalDate(1970, 1, 1), dateTime.toLocalDate()).getDays() + 1;
    }

    /**
     * Epochs are milliseconds, and the result runs from 0 to 1; equal start and end return 0
     * instead of dividing by zero.
     */
    public static double getOnShiftPercentage(long startEpoch, long endEpoch, DateTimeZone dateTimeZone) {
        if (endEpoch == startEpoch) {
            return 0;
        }

        // Both instants are placed in the zone, so day boundaries, weekends and shift hours are
        // all local.
        DateTime startDate = new DateTime(startEpoch).withZone(dateTimeZone);
        DateTime endDate = new DateTime(endEpoch).withZone(dateTimeZone);
        long startDay = getDaySinceEpoch(startDate);
        long endDay = getDaySinceEpoch(endDate);

        long millisOnShift = 0;
        long millisOffShift = 0;

        for (long day = startDay; day <= endDay; day++) {
            DateTime dateTime = startDate.withFieldAdded(DurationFieldType.days(), (int) (day - startDay));
            // Local midnight of the current day; every offset below is measured from it.
            DateTime dateTimeDay = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, dateTimeZone);

            long dailyStartTimeEpoch;
            // The first and last days are clipped to the real start and end. Days in between run
            // from midnight to one millisecond before the next midnight.
            if (day == startDay) {
                dailyStartTimeEpoch = startEpoch;
            }
            else {
                dailyStartTimeEpoch = dateTimeDay.getMillis();
            }
            long dailyEndTimeEpoch;
            if (day == endDay) {
                dailyEndTimeEpoch = endEpoch;
            }
            else {
                // Middle days end one millisecond before the next midnight, so each counts
                // 86,399,999 ms.
                dailyEndTimeEpoch = dateTimeDay.plusDays(1).getMillis() - 1;
            }

            long dailyStartMillisOfDay = dailyStartTimeEpoch - dateTimeDay.getMillis();
            long dailyEndMillisOfDay = dailyEndTimeEpoch - dateTimeDay.getMillis();
            // Shift bounds as offsets from midnight: 28,800,000 ms (08:00) and 64,800,000 ms
            // (18:00).
            long startShiftMillisOfDay = 8 * 60 * 60 * 1000;
            long endShiftMillisOfDay = 18 * 60 * 60 * 1000;

            boolean isWeekend = dateTimeDay.getDayOfWeek() == DateTimeConstants.SATURDAY || dateTimeDay.getDayOfWeek() == DateTimeConstants.SUNDAY;
            if (isWeekend) {
                // A Saturday or Sunday counts entirely as off shift, whatever the hours.
                millisOffShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
            }
            else {
                if (dailyStartMillisOfDay < startShiftMillisOfDay) {
                    if (dailyEndMillisOfDay < startShiftMillisOfDay) {
                        millisOffShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
                    }
                    else if (dailyEndMillisOfDay < endShiftMillisOfDay) {
                        millisOffShift += startShiftMillisOfDay - dailyStartMillisOfDay;
                        millisOnShift += dailyEndMillisOfDay - startShiftMillisOfDay;
                    }
                    else {
                        // Example: a weekday from 07:00 to 19:00 adds 10 h on shift and 1 h + 1 h
                        // off shift.
                        millisOnShift += endShiftMillisOfDay - startShiftMillisOfDay;
                        millisOffShift += dailyEndMillisOfDay - endShiftMillisOfDay + (startShiftMillisOfDay - dailyStartMillisOfDay);
                    }
                }
                else if (dailyStartMillisOfDay < endShiftMillisOfDay) {
                    if (dailyEndMillisOfDay < endShiftMillisOfDay) {
                        millisOnShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
                    }
                    else {
                        millisOnShift += endShiftMillisOfDay - dailyStartMillisOfDay;
                        millisOffShift += dailyEndMillisOfDay - endShiftMillisOfDay;
                    }
                }
                else {
                    millisOffShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
                }
            }

        }

        // Example: a Monday from 06:00 to 12:00 gives 4 h on and 2 h off, so 4 / 6 ≈ 0.667.
        double onShiftPercentage = (double) millisOnShift / (millisOnShift + millisOffShift);

        return onShiftPercentage;
    }

}
