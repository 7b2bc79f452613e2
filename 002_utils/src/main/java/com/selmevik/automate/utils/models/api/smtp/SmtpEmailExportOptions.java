/*
 * Filter sent with an SMTP email export: a set of email states and a date window given as before
 * and after values. Every field is boxed or a collection, so each can be null, and the class
 * applies no filtering or checks itself.
 */
package com.selmevik.automate.utils.models.api.smtp;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Which emails of an SMTP server to export.
 */
public class SmtpEmailExportOptions implements Serializable {

    @Schema(description = "States")
    private Set<EmailState> states;

    /**
     * Long rather than long, so the bound can be null. Nothing here checks that afterDate lies
     * before beforeDate.
     */
    @Schema(description = "Before Date")
    private Long beforeDate;

    @Schema(description = "After Date")
    private Long afterDate;

    public Set<EmailState> getStates() {
        return states;
    }

    public void setStates(Set<EmailState> states) {
        this.states = states;
    }

    public Long getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(Long beforeDate) {
        this.beforeDate = beforeDate;
    }

    public Long getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(Long afterDate) {
        this.afterDate = afterDate;
    }
}
