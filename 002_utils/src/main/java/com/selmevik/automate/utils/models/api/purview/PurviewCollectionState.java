package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stage of a Purview collection. Running stages are advanced by the worker; the others are kept as they are.
 */
public enum PurviewCollectionState {

    QUEUED,
    STARTING,
    CREATING_CASE,
    ADDING_DATA_SOURCES,
    ADDING_TO_REVIEW_SET,
    WAITING_FOR_REVIEW_SET,
    EXPORTING,
    PROCESSING_JOB_QUEUED,
    PROCESSING_JOB_RUNNING,
    PAUSING,
    PAUSED,
    STOPPING,
    STOPPED,
    DELETING,
    FINISHED,
    ERROR,
    UNKNOWN;

    private static final Set<PurviewCollectionState> IMMUTABLE = EnumSet.of(QUEUED, PAUSING, PAUSED, STOPPING, STOPPED, DELETING, FINISHED, ERROR);

    /**
     * A collection in an immutable state stays there until a command or the worker's own step moves it.
     */
    public boolean isImmutable() {
        return IMMUTABLE.contains(this);
    }

    /**
     * Queued or in one of the working stages.
     */
    public boolean isRunning() {
        return this == QUEUED || !IMMUTABLE.contains(this) && this != UNKNOWN;
    }

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
