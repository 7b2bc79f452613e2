/*
 * Models a response whose data object holds a Documents value under importJobAddDocuments.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class ImportJobAddDocumentsResponse {

    private Data data;

    public class Data {
        private Documents importJobAddDocuments;

        public Documents getImportJobAddDocuments() {
            return importJobAddDocuments;
        }

        /**
         * The parameter is named addDocumentsForImportJob but sets importJobAddDocuments.
         */
        public void setImportJobAddDocuments(Documents addDocumentsForImportJob) {
            this.importJobAddDocuments = addDocumentsForImportJob;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
