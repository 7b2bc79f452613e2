/*
 * Wraps one action, chosen from a fixed set, to apply to a dataset.
 */
package com.selmevik.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Command to run on a dataset.
 */
public class DatasetCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * Nothing guards the field, so the command stays null when unset.
     */
    public enum Command {
        FINALIZE, HIDE, SHOW, ARCHIVE, UNARCHIVE, EXPIRE
    }
}
