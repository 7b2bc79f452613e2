/*
 * Configures a remote-worker operation over the items matched by scope, which defaults to the
 * query "flag:audited". It also takes an optional temporary folder, empty by default, and has work
 * splitting enabled with a threshold of 100000. It reports OTHER_WORKER as its operation type and
 * a null processing job GUID.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

public class PopulateBinaryStoreOperation extends Operation implements RemoteWorkerBasedOperation {

    public String scope;
    public String tempFolder;
    @ExcludeFromPrintableOptions
    public int splitWorkAt;
    public Boolean splitWork;

    /**
     * Unboxes splitWork, so a null splitWork throws a NullPointerException here.
     */
    public boolean getDisplaySplitWorkAt() {
        return this.splitWork;
    }

    public PopulateBinaryStoreOperation() {
        this.scope = "flag:audited";
        this.tempFolder = "";
        this.splitWork = true;
        this.splitWorkAt = 100000;
    }

    @Override
    public String getName() {
        return iu.getString("PopulateBinaryStoreOperation.Property.Name");
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.OTHER_WORKER;
    }

    @Override
    public String getProcessingJobGuid() {
        return null;
    }
}
