package com.selmevik.automate.utils.models.internal.dataset;

/**
 * State of a resumable upload.
 */
public enum UploadInfoState {

    ACTIVE
}
