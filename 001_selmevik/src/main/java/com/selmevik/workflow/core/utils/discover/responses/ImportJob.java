/*
 * Pairs an int job id with a FileTransferLocationInformation value.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class ImportJob {

    /**
     * As a primitive int, this reads 0 when never set, not null.
     */
    private int rdxJobId;
    /**
     * Stays null until the setter fills it.
     */
    private FileTransferLocationInformation fileTransferLocationInformation;

    public int getRdxJobId() {
        return rdxJobId;
    }

    public void setRdxJobId(int rdxJobId) {
        this.rdxJobId = rdxJobId;
    }

    public FileTransferLocationInformation getFileTransferLocationInformation() {
        return fileTransferLocationInformation;
    }

    public void setFileTransferLocationInformation(FileTransferLocationInformation fileTransferLocationInformation) {
        this.fileTransferLocationInformation = fileTransferLocationInformation;
    }

}
