/*
 * Flags for collecting volatile data, handles and screenshots, plus the screenshot format as free
 * text. Every flag defaults to false when its key is missing.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Volatile {
    private boolean collectVolatile;
    private boolean collectHandles;
    /**
     * The field, getter and setter all use collectionScreenShots, so the JSON key must be
     * "collectionScreenShots" and not a shorter form.
     */
    private boolean collectionScreenShots;
    /**
     * Only a string; nothing links it to the screenshot flag, so it may hold a value while
     * screenshots are off.
     */
    private String screenShotFormat;

    public boolean isCollectVolatile() {
        return collectVolatile;
    }

    public void setCollectVolatile(boolean collectVolatile) {
        this.collectVolatile = collectVolatile;
    }

    public boolean isCollectHandles() {
        return collectHandles;
    }

    public void setCollectHandles(boolean collectHandles) {
        this.collectHandles = collectHandles;
    }

    public boolean isCollectionScreenShots() {
        return collectionScreenShots;
    }

    public void setCollectionScreenShots(boolean collectionScreenShots) {
        this.collectionScreenShots = collectionScreenShots;
    }

    public String getScreenShotFormat() {
        return screenShotFormat;
    }

    public void setScreenShotFormat(String screenShotFormat) {
        this.screenShotFormat = screenShotFormat;
    }
}
