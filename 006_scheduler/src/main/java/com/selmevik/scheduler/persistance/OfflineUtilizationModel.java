/*
 * Holds the contents of one offline utilization file as lists of utilization records, plus a
 * single licence and organization, filled in by Jackson through the setters. The class annotation
 * makes Jackson skip JSON properties that have no matching setter. The model does no checking of
 * its own, and each getter hands back exactly what its setter last stored.
 */
package com.selmevik.scheduler.persistance;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.License;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStats;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.Organization;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.User;

import java.util.ArrayList;
import java.util.List;

/**
 * An offline utilization file, as read by OfflineUtilizationPersistance. Lists missing from the
 * file are empty; licence and organization stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineUtilizationModel {

    /**
     * These initializers run at construction, before Jackson calls any setter, so a list is
     * replaced only when its property appears; an explicit JSON null still reaches the setter by
     * Jackson's default and stores null.
     */
    private List<Job> jobs = new ArrayList<>();
    private List<Operation> operations = new ArrayList<>();
    private List<Session> sessions = new ArrayList<>();
    private List<Client> clients = new ArrayList<>();
    private List<Matter> matters = new ArrayList<>();
    private List<Engine> engines = new ArrayList<>();
    private List<Server> servers = new ArrayList<>();
    private List<ResourcePool> resourcePools = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    private License license;
    private Organization organization;
    private List<NuixCase> nuixCases = new ArrayList<>();
    /**
     * Jackson takes the property name from getNuixCasesStats and setNuixCasesStats, so the JSON
     * key is nuixCasesStats, unlike the nuixCases key of the list above.
     */
    private List<NuixCaseStats> nuixCasesStats = new ArrayList<>();

    /**
     * Returns the stored list itself rather than a copy, so a caller that adds to it changes this
     * model too.
     */
    public List<Job> getJobs() {
        return jobs;
    }

    /**
     * Stores the reference as given; passing null makes getJobs return null rather than an empty
     * list.
     */
    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    public List<Matter> getMatters() {
        return matters;
    }

    public void setMatters(List<Matter> matters) {
        this.matters = matters;
    }

    public List<Engine> getEngines() {
        return engines;
    }

    public void setEngines(List<Engine> engines) {
        this.engines = engines;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public List<ResourcePool> getResourcePools() {
        return resourcePools;
    }

    public void setResourcePools(List<ResourcePool> resourcePools) {
        this.resourcePools = resourcePools;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public List<NuixCase> getNuixCases() {
        return nuixCases;
    }

    public void setNuixCases(List<NuixCase> nuixCases) {
        this.nuixCases = nuixCases;
    }

    public List<NuixCaseStats> getNuixCasesStats() {
        return nuixCasesStats;
    }

    /**
     * Like the other list setters, this keeps the caller's list, so later changes to that list
     * show through getNuixCasesStats.
     */
    public void setNuixCasesStats(List<NuixCaseStats> nuixCasesStats) {
        this.nuixCasesStats = nuixCasesStats;
    }
}
