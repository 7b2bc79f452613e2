/*
 * Abstract base that keeps a UtilizationRecords reference for subclasses to assign and returns it
 * from the getter override. The field is transient, so Java serialization skips it, and a
 * deserialized instance holds null.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

public abstract class OperationWithUtiliaztionRecords extends Operation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationWithUtiliaztionRecords.class);

    protected transient UtilizationRecords utilizationRecords;

    @Override
    public UtilizationRecords getUtilizationRecords() {
        return this.utilizationRecords;
    }

}
