/*
 * Serializable settings telling a processing job whether to use remote workers and, if so, which
 * broker host and port to reach. The no-argument constructor gives the disabled form and the
 * two-argument constructor the enabled form. The setters change each field on its own, so nothing
 * keeps the flag in step with the address.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import java.io.Serializable;

public class RemoteWorkersSpecModel implements Serializable {
    private String workerBrokerIp;
    private int workerBrokerPort;
    private boolean useRemoteWorkers;

    /**
     * Sets the flag to false explicitly, which leaves the broker IP null and the port 0.
     */
    public RemoteWorkersSpecModel() {
        this.useRemoteWorkers = false;
    }

    /**
     * Stores the address as given in the IP field, without any check on its form.
     */
    public RemoteWorkersSpecModel(String workerBrokerAddress, int workerBrokerPort) {
        this.workerBrokerIp = workerBrokerAddress;
        this.workerBrokerPort = workerBrokerPort;
        this.useRemoteWorkers = true;
    }

    public String getWorkerBrokerIp() {
        return workerBrokerIp;
    }

    public void setWorkerBrokerIp(String workerBrokerIp) {
        this.workerBrokerIp = workerBrokerIp;
    }

    public int getWorkerBrokerPort() {
        return workerBrokerPort;
    }

    public void setWorkerBrokerPort(int workerBrokerPort) {
        this.workerBrokerPort = workerBrokerPort;
    }

    public boolean getUseRemoteWorkers() {
        return this.useRemoteWorkers;
    }

    public void setUseRemoteWorkers(boolean useRemoteWorkers) {
        this.useRemoteWorkers = useRemoteWorkers;
    }
}
