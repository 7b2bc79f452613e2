package com.selmevik.workflow.core.execution.options.relativityscript;

/**
 * The outcome of a script run: job status, error message and the exported output.
 */
public class RelativityScriptDetails {
    private String status;
    private String errorMessage;
    private String responseOutput;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResponseOutput(String responseOutput) {
        this.responseOutput = responseOutput;
    }
}
