/*
 * Packages one operation's utilization for transfer: a utilization id, the Operation, the NuixCase
 * it worked on, and the MimeType records its volumes refer to.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;
import java.util.List;

/**
 * Utilization of one operation, sent by an engine to its engine server and on to the scheduler
 */
public class OperationUtilizationModel implements Serializable {

    private String utilizationId;
    private Operation operation;
    private NuixCase nuixCase;
    /**
     * MimeTypeVolume rows inside the operation name their mime types only by id; this list
     * supplies the matching MimeType details.
     */
    private List<MimeType> mimeTypes;

    public String getUtilizationId() {
        return utilizationId;
    }

    public void setUtilizationId(String utilizationId) {
        this.utilizationId = utilizationId;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public NuixCase getNuixCase() {
        return nuixCase;
    }

    public void setNuixCase(NuixCase nuixCase) {
        this.nuixCase = nuixCase;
    }

    public List<MimeType> getMimeTypes() {
        return mimeTypes;
    }

    public void setMimeTypes(List<MimeType> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }
}
