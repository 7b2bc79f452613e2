package com.selmevik.automate.utils.models.api.smtp;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A command for an SMTP server; for SEND_TEST_EMAIL, the address to send to.
 */
public class SmtpServerCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    @Schema(description = "To")
    private String to;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
