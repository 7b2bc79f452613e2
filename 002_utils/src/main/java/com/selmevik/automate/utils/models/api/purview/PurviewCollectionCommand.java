/*
 * Wraps a single Command, null until set; no collection ID is held here.
 */
package com.selmevik.automate.utils.models.api.purview;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A command for a Purview collection.
 */
public class PurviewCollectionCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
}
