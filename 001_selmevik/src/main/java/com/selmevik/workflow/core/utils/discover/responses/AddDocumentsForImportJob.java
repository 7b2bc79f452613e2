/*
 * Models a response whose data object holds a Documents value under addDocumentsForImportJob,
 * giving access to its document count.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class AddDocumentsForImportJob {

    private Data data;

    /**
     * As a non-static inner class, each Data instance needs an enclosing AddDocumentsForImportJob.
     */
    public class Data {
        private Documents addDocumentsForImportJob;

        public Documents getAddDocumentsForImportJob() {
            return addDocumentsForImportJob;
        }

        public void setAddDocumentsForImportJob(Documents addDocumentsForImportJob) {
            this.addDocumentsForImportJob = addDocumentsForImportJob;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
