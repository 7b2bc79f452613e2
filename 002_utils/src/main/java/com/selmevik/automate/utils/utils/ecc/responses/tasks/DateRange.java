/*
 * Holds the list of date entries for a task's date range; Jackson fills it from the "dates" array
 * and leaves it null if that key is missing.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DateRange {
    private List<DateRangeDate> dates;

    public List<DateRangeDate> getDates() {
        return dates;
    }

    public void setDates(List<DateRangeDate> dates) {
        this.dates = dates;
    }
}
