package com.selmevik.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Notice Dataset Event Object
 */
public class NoticeDatasetEvent {
    /**
     * Plain string ID. Null and empty values are kept as given.
     */
    @Schema(description = "Dataset ID", example = "11111111-1111-1111-1111-111111111111")
    private String datasetId;

    /**
     * Free text label, for example "Calls and Recordings". It is not checked against any form
     * here.
     */
    @Schema(description = "Notice Form Label", example = "Calls and Recordings")
    private String formLabel;

    /**
     * Get dataset ID.
     *
     * @return Dataset ID.
     */
    public String getDatasetId() {
        return datasetId;
    }

    /**
     * Set dataset ID.
     *
     * @param datasetId Dataset ID.
     */
    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Get form label.
     *
     * @return Form label.
     */
    public String getFormLabel() {
        return formLabel;
    }

    /**
     * Set form label.
     *
     * @param formLabel Form label.
     */
    public void setFormLabel(String formLabel) {
        this.formLabel = formLabel;
    }
}
