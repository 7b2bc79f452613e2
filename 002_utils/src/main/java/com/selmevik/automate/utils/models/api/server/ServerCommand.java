/*
 * Request body that carries a single Command value from this package for an engine server. The
 * command is null until setCommand is called.
 */
package com.selmevik.automate.utils.models.api.server;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A command for an engine server.
 */
public class ServerCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
}
