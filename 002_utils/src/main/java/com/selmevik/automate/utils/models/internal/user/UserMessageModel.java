/*
 * Binds the userMessage field of a JSON reply to a plain string. Because unknown properties are
 * ignored, extra fields in the reply do not make Jackson fail, and a missing field leaves null.
 */
package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A message that the user management service returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserMessageModel implements Serializable {

    @Schema(description = "User Message")
    private String userMessage;

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
