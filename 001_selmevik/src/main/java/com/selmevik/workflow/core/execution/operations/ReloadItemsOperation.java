/*
 * Holds the settings for a worker-based operation of type LOAD that reports no processing job
 * GUID.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

public class ReloadItemsOperation extends Operation implements WorkerBasedOperation {
    /**
     * The default scope joins a path-guid term, using the {last_evidence_guid} placeholder, with
     * flag:encrypted by AND.
     */
    public String scope = "path-guid:{last_evidence_guid} AND flag:encrypted";
    public boolean deleteEncryptedInaccessible = true;
    
    /**
     * The annotation keeps this field and exclusionName out of the printable option list.
     */
    @ExcludeFromPrintableOptions
    public boolean excludeOriginalEncryptedDocuments = false;
    
    @ExcludeFromPrintableOptions
    public String exclusionName = "Selmevik|Decrypted Items";

    @Override
    public String getName() {
        return iu.getString("ReloadItemsOperation.Property.Name");
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.LOAD;
    }

    @Override
    public String getProcessingJobGuid() {
        return null;
    }
}
