/*
 * Models a response whose data object holds an ImportJobSubmit under submitImportJob, the same
 * payload as ImportJobSubmitResponse under another key.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class SubmitImportJobResponse {

    private Data data;

    public class Data {
        private ImportJobSubmit submitImportJob;

        public ImportJobSubmit getSubmitImportJob() {
            return submitImportJob;
        }

        public void setSubmitImportJob(ImportJobSubmit submitImportJob) {
            this.submitImportJob = submitImportJob;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
