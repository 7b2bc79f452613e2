/*
 * Serializable bean holding one history entry: a String id, a numeric version, a
 * HistoryComponentType naming the kind of object, and the stored content as a String. Accessors
 * read and write the fields directly, with no validation.
 */
package com.selmevik.automate.utils.models.internal.logging.history;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * One stored version of a workflow, workflow update or file.
 */
public class HistoryComponent implements Serializable {

    @Schema(description = "Id")
    private String id;

    /**
     * Primitive long, so an entry whose version was never set reads 0 rather than null.
     */
    @Schema(description = "Version")
    private long version;

    @Schema(description = "Type")
    private HistoryComponentType type;

    @Schema(description = "Data")
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public HistoryComponentType getType() {
        return type;
    }

    public void setType(HistoryComponentType type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
