/*
 * Models a response whose data object holds a single Rpf value under rpf.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class RpfResponse {

    private Data data;

    public class Data {
        private Rpf rpf;

        public Rpf getRpf() {
            return rpf;
        }

        public void setRpf(Rpf rpf) {
            this.rpf = rpf;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
