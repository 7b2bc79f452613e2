/*
 * Settings for moving or copying data to another computer: a destination folder, the target
 * computer's name and id, the operation as text, and whether data and logs are relocated. Values
 * are stored as received. The class does not check which fields must appear together.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartMover {
    private String destinationFolder;
    private String destComputerName;
    /**
     * Held as a string here, while Computer keeps its id as an int, so comparing the two needs a
     * conversion.
     */
    private String destComputerId;
    /**
     * Free text with no set of allowed values enforced, so any string from the response is kept.
     */
    private String moveOrCopy;
    private boolean relocateData;
    private boolean relocateLogs;

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public String getMoveOrCopy() {
        return moveOrCopy;
    }

    public void setMoveOrCopy(String moveOrCopy) {
        this.moveOrCopy = moveOrCopy;
    }

    public boolean isRelocateData() {
        return relocateData;
    }

    public void setRelocateData(boolean relocateData) {
        this.relocateData = relocateData;
    }

    public boolean isRelocateLogs() {
        return relocateLogs;
    }

    public void setRelocateLogs(boolean relocateLogs) {
        this.relocateLogs = relocateLogs;
    }

    public String getDestComputerName() {
        return destComputerName;
    }

    public void setDestComputerName(String destComputerName) {
        this.destComputerName = destComputerName;
    }

    public String getDestComputerId() {
        return destComputerId;
    }

    public void setDestComputerId(String destComputerId) {
        this.destComputerId = destComputerId;
    }
}
