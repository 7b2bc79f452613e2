/*
 * Bundles the records involved in starting one job into one serializable object that travels as a
 * unit: client, matter, library, workflow, server, engine, resource pool, execution profile and
 * the job itself. Each reference is independent and may be null. Nothing here checks that the
 * job's id fields agree with the objects held beside it, so whoever fills this object must keep
 * them consistent.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Records of a job start, as the scheduler tracks them
 */
public class JobStart implements Serializable {

    private Client client;
    private Matter matter;
    private Library library;
    private Workflow workflow;
    private Server server;
    private Engine engine;
    private ResourcePool resourcePool;
    private ExecutionProfile executionProfile;
    /**
     * The Job repeats, as plain id strings, the matter, resource pool, execution profile, engine
     * and workflow that also sit here as objects.
     */
    private Job job;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Matter getMatter() {
        return matter;
    }

    public void setMatter(Matter matter) {
        this.matter = matter;
    }

    public Library getLibrary() {
        return library;
    }

    public void setLibrary(Library library) {
        this.library = library;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public ResourcePool getResourcePool() {
        return resourcePool;
    }

    public void setResourcePool(ResourcePool resourcePool) {
        this.resourcePool = resourcePool;
    }

    public ExecutionProfile getExecutionProfile() {
        return executionProfile;
    }

    public void setExecutionProfile(ExecutionProfile executionProfile) {
        this.executionProfile = executionProfile;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
