package com.selmevik.automate.utils.models.internal.dataset;

/**
 * Dataset events that can trigger a schedule.
 */
public enum DatasetEvent {

    DATA_SET_FINALIZED
}
