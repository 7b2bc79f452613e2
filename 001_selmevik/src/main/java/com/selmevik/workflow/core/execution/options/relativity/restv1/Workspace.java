/*
 * Gson fills only Name; any other response fields are ignored when reading.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

public class Workspace {
    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}
