/*
 * Models a response whose data object holds an ImportJobSubmit under importJobSubmit, giving its
 * job id.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class ImportJobSubmitResponse {

    private Data data;

    /**
     * As a non-static inner class, each Data needs an enclosing ImportJobSubmitResponse.
     */
    public class Data {
        private ImportJobSubmit importJobSubmit;

        public ImportJobSubmit getImportJobSubmit() {
            return importJobSubmit;
        }

        public void setImportJobSubmit(ImportJobSubmit importJobSubmit) {
            this.importJobSubmit = importJobSubmit;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
