/*
 * Describes a repeating schedule as a start date given as an epoch value, a Frequency, an interval
 * count and an optional sorted set of weekdays. equals and hashCode both cover all four values, so
 * separate instances with the same schedule compare equal and are found by hash-based collections.
 */
package com.selmevik.automate.utils.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RecurrentTrigger extends Trigger implements Serializable {

    @Schema(description = "Start Date (Epoch)", example = "1641034800000")
    private Long startDate;

    @Schema(description = "Frequency")
    private Frequency frequency;

    @Schema(description = "Recur Every", example = "2")
    private Long recurEvery;

    /**
     * Because the set is sorted, toArray in equals returns the days in the set's order, which lets
     * two sets holding the same days be compared element by element.
     */
    @Schema(description = "Recur On Days")
    private SortedSet<DayOfWeek> recurOnDays;

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public Long getRecurEvery() {
        return recurEvery;
    }

    public void setRecurEvery(Long recurEvery) {
        this.recurEvery = recurEvery;
    }

    /**
     * Returns the stored set itself, widened to Set, so callers lose the SortedSet type but still
     * reach the live set.
     */
    public Set<DayOfWeek> getRecurOnDays() {
        return recurOnDays;
    }

    public void setRecurOnDays(SortedSet<DayOfWeek> recurOnDays) {
        this.recurOnDays = recurOnDays;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        } else {
            RecurrentTrigger rhs = (RecurrentTrigger) obj;
            EqualsBuilder equalsBuilder = new EqualsBuilder()
                    .append(startDate, rhs.startDate)
                    .append(frequency, rhs.frequency)
                    .append(recurEvery, rhs.recurEvery);

            // When exactly one side is null, append(true, false) forces the builder to unequal.
            // When both are null nothing is appended, so the two count as equal.
            if (recurOnDays == null && rhs.recurOnDays != null || recurOnDays != null && rhs.recurOnDays == null) {
                equalsBuilder.append(true, false);
            } else if (recurOnDays != null && rhs.recurOnDays != null) {
                // Compares the arrays position by position. For example, {MONDAY, FRIDAY} on both
                // sides matches, while a different length or a different day at any position
                // fails.
                equalsBuilder.append(recurOnDays.toArray(), rhs.recurOnDays.toArray());
            }

            return equalsBuilder.isEquals();
        }
    }

    @Override
    public int hashCode() {
        // Starts at 7 and folds in each field with factor 31, using 0 for null. recurOnDays
        // contributes the set's hash, which is the sum of its element hashes, so equal day
        // contents give equal hashes, in line with equals.
        int hash = 7;
        hash = 31 * hash + (this.startDate == null ? 0 : this.startDate.hashCode());
        hash = 31 * hash + (this.frequency == null ? 0 : this.frequency.hashCode());
        hash = 31 * hash + (this.recurEvery == null ? 0 : this.recurEvery.hashCode());
        hash = 31 * hash + (this.recurOnDays == null ? 0 : this.recurOnDays.hashCode());
        return hash;
    }
}
