/*
 * Carries a single int error count, which reads 0 when never set.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class UserGroupAssign {

    private int errorCount;

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

}
