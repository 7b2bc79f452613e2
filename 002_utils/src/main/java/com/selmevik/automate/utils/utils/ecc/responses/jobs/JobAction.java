/*
 * Carries one job action, such as PAUSE, as a single-field object.
 */
package com.selmevik.automate.utils.utils.ecc.responses.jobs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobAction {
    private JobActionType action;

    public JobAction(JobActionType action) {
        this.action = action;
    }

    /**
     * The empty constructor lets Jackson create an instance before it calls setAction; the other
     * constructor builds one directly in code.
     */
    public JobAction() {
    }

    public JobActionType getAction() {
        return action;
    }

    public void setAction(JobActionType action) {
        this.action = action;
    }
}
