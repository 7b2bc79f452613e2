package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RAM {
    /**
     * Reads as false when absent.
     */
    private boolean collectRAM;

    public boolean isCollectRAM() {
        return collectRAM;
    }

    public void setCollectRAM(boolean collectRAM) {
        this.collectRAM = collectRAM;
    }
}
