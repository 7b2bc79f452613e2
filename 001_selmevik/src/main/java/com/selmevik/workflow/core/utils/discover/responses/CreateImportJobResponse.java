/*
 * Models a response whose data object holds an ImportJob under createImportJob, giving the job id
 * and file transfer location.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class CreateImportJobResponse {

    private Data data;

    public class Data {
        private ImportJob createImportJob;

        public ImportJob getCreateImportJob() {
            return createImportJob;
        }

        public void setCreateImportJob(ImportJob createImportJob) {
            this.createImportJob = createImportJob;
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
