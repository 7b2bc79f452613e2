/*
 * Models a response whose data object holds a CaseClone under caseClone, which in turn wraps a
 * Case.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class CaseCloneResponse {

    private Data data;

    /**
     * As a non-static inner class, each Data needs an enclosing CaseCloneResponse.
     */
    public class Data {
        private CaseClone caseClone;

        public CaseClone getCaseClone() {
            return caseClone;
        }

        public void setCaseClone(CaseClone caseClone) {
            this.caseClone = caseClone;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
