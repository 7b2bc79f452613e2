/*
 * Serializable bean for one slice of a transfer, giving the file count and total size of its files
 * with one extension, keyed by transferId. Both totals start null. The two add methods accumulate
 * onto them and treat null as zero, so a row can be built up one file or batch at a time.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table transferVolumeV2)
 */
public class TransferVolume implements Serializable {

    private String transferId;
    private String fileExtension;
    private Long filesCount;
    private Long filesSize;

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public Long getFilesCount() {
        return filesCount;
    }

    public void setFilesCount(Long filesCount) {
        this.filesCount = filesCount;
    }

    public Long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(Long filesSize) {
        this.filesSize = filesSize;
    }

    /**
     * Null counts as 0, so the first call sets the value. For example, null, then add 3, then add
     * 2 gives 5. Long addition wraps on overflow without error.
     */
    public void addItemsCount(long count) {
        filesCount = (filesCount == null ? 0 : filesCount) + count;
    }

    /**
     * Uses the same null-as-zero rule as addItemsCount; sizes of 100 and 250 added to a null total
     * give 350.
     */
    public void addFileSize(long size) {
        filesSize = (filesSize == null ? 0 : filesSize) + size;
    }
}
