/*
 * Four job actions, read and written by their constant names such as "PAUSE".
 */
package com.selmevik.automate.utils.utils.ecc.responses.jobs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum JobActionType {
    PAUSE, CANCEL, RESUME, RESTART
}
