/*
 * Carries a single int job id, which reads 0 when never set.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class ImportJobSubmit {

    private int rpfJobId;

    public int getRpfJobId() {
        return rpfJobId;
    }

    public void setRpfJobId(int rpfJobId) {
        this.rpfJobId = rpfJobId;
    }

}
