/*
 * Models a response whose data object holds an ImportJob under importJobCreate.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class ImportJobCreateResponse {

    private Data data;

    public class Data {
        private ImportJob importJobCreate;

        public ImportJob getImportJobCreate() {
            return importJobCreate;
        }

        public void setImportJobCreate(ImportJob importJobCreate) {
            this.importJobCreate = importJobCreate;
        }
    }

    public Data getData() {
        return data;
    }

    /**
     * The parameter is named cases but takes the Data wrapper.
     */
    public void setData(Data cases) {
        this.data = cases;
    }

}
