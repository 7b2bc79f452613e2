/*
 * Groups a case ID with three optional sub-settings for redundancy detection, topic modeling and
 * OCR, each reached through plain accessors. Nothing here checks or links the parts to each other,
 * and any field that is not set stays null.
 */
package com.selmevik.automate.utils.models.api.purview;

public class EDiscoveryCaseSettings {

    private String caseId;

    private EDiscoveryCaseRedundancyDetectionSettings redundancyDetection;

    private EDiscoveryCaseTopicModelingSettings topicModeling;

    private EDiscoveryCaseOcrSettings ocr;

    /**
     * Leaves every field null, so frameworks such as Jackson can create an empty instance and fill
     * it through the setters.
     */
    public EDiscoveryCaseSettings() {
    }

    /**
     * Sets only the case ID; the three sub-settings stay null until their setters are called.
     */
    public EDiscoveryCaseSettings(final String caseId) {
        this.caseId = caseId;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(final String caseId) {
        this.caseId = caseId;
    }

    public EDiscoveryCaseRedundancyDetectionSettings getRedundancyDetection() {
        return redundancyDetection;
    }

    public void setRedundancyDetection(final EDiscoveryCaseRedundancyDetectionSettings redundancyDetection) {
        this.redundancyDetection = redundancyDetection;
    }

    public EDiscoveryCaseTopicModelingSettings getTopicModeling() {
        return topicModeling;
    }

    public void setTopicModeling(final EDiscoveryCaseTopicModelingSettings topicModeling) {
        this.topicModeling = topicModeling;
    }

    public EDiscoveryCaseOcrSettings getOcr() {
        return ocr;
    }

    public void setOcr(final EDiscoveryCaseOcrSettings ocr) {
        this.ocr = ocr;
    }

}
