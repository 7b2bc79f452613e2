/*
 * Carries a legal hold Command together with the set of user ids it targets.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * A command for a legal hold, with the users it applies to.
 */
public class LegalHoldCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    /**
     * A Set, so a user id listed twice is held once; null means no ids were given.
     */
    @Schema(description = "User Ids")
    private Set<String> userIds;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }
}
