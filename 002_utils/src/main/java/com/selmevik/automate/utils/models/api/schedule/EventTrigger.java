/*
 * Data holder that says which events start a schedule: three separate sets, one for each event
 * source (processing jobs, datasets and legal holds), plus one EventFilter. Each set and the
 * filter is a plain field with no default, so it reads as null until it is set. Callers must treat
 * a null set the same as having no events of that kind.
 */
package com.selmevik.automate.utils.models.api.schedule;

import com.selmevik.automate.utils.models.internal.dataset.DatasetEvent;
import com.selmevik.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Events that trigger a schedule, with an optional filter.
 */
public class EventTrigger implements Serializable {

    @Schema(description = "Job Events")
    private Set<JobEvent> jobEvents;

    @Schema(description = "Dataset Events")
    private Set<DatasetEvent> datasetEvents;

    @Schema(description = "Legal Hold Events")
    private Set<LegalHoldEvent> legalHoldEvents;

    @Schema(description = "Trigger Filter")
    private EventFilter triggerFilter;

    public Set<JobEvent> getJobEvents() {
        return jobEvents;
    }

    /**
     * The setters store the caller's set itself, not a copy, so later changes to that set show
     * through the getter.
     */
    public void setJobEvents(Set<JobEvent> jobEvents) {
        this.jobEvents = jobEvents;
    }

    public Set<DatasetEvent> getDatasetEvents() {
        return datasetEvents;
    }

    public void setDatasetEvents(Set<DatasetEvent> datasetEvents) {
        this.datasetEvents = datasetEvents;
    }

    public Set<LegalHoldEvent> getLegalHoldEvents() {
        return legalHoldEvents;
    }

    public void setLegalHoldEvents(Set<LegalHoldEvent> legalHoldEvents) {
        this.legalHoldEvents = legalHoldEvents;
    }

    public EventFilter getTriggerFilter() {
        return triggerFilter;
    }

    /**
     * The filter may stay null, because nothing in this class sets a default.
     */
    public void setTriggerFilter(EventFilter triggerFilter) {
        this.triggerFilter = triggerFilter;
    }
}
