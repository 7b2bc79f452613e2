/*
 * Holds one batch of utilization records, with one set per record kind plus a list of case
 * statistics. Any of these may be null. clone makes a deep copy through Java serialization.
 * encryptSensitiveProperties rewrites identifying text in place, so calling it on a clone leaves
 * the original readable. That method builds one SensitiveText helper for the whole call. The
 * helper either encrypts each value with a KeyEncryptor made from the key or, when anonymizing,
 * replaces it with a hex digest from HashingUtils. Every object reachable from here must be
 * Serializable, or clone fails.
 */
package com.selmevik.automate.utils.utilization;

import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.security.KeyEncryptor;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;

/**
 * One batch of utilization records, as tracked by the scheduler and sent to the licence server.
 */
public class UtilizationRecords implements Serializable, Cloneable {

    private String id;
    /**
     * Each set may be null; every loop in encryptSensitiveProperties checks for null before
     * iterating, so a null set is skipped rather than failing.
     */
    private Set<Client> clients;
    private Set<Matter> matters;
    private Set<Library> libraries;
    private Set<Workflow> workflows;
    /**
     * User and Server do not override equals or hashCode, so these sets keep two distinct objects
     * even when their ids match.
     */
    private Set<User> users;
    private Set<Server> servers;
    private Set<Engine> engines;
    private Set<ResourcePool> resourcePools;
    private Set<ExecutionProfile> executionProfiles;
    private Set<Job> jobs;
    private Set<NuixCase> nuixCases;
    private Set<Operation> operations;
    private Set<Session> sessions;
    /**
     * clone copies transfers, transfer volumes, activities, activity details, notices, custodian
     * notices and custodian activities, but encryptSensitiveProperties leaves them unchanged.
     */
    private Set<Transfer> transfers;
    private Set<TransferVolume> transferVolumes;
    private Set<Activity> activities;
    private Set<ActivityDetails> activityDetails;
    private Set<DataSet> dataSets;
    private Set<DataRepository> dataRepositories;
    private Set<Collection> collections;
    private Set<CollectionTarget> collectionTargets;
    private Set<LegalHold> legalHolds;
    private Set<Notice> notices;
    private Set<CustodianNotice> custodianNotices;
    private Set<CustodianActivity> custodianActivities;
    private Set<Organization> organizations;
    private Set<License> licenses;
    /**
     * The only List field, so duplicates are kept; encryptSensitiveProperties never touches it.
     */
    private List<NuixCaseStat> nuixCaseStats;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<Client> getClients() {
        // Returns the live set, not a copy, so callers see the changes encryptSensitiveProperties
        // makes.
        return clients;
    }

    public void setClients(Set<Client> clients) {
        // Keeps the caller's set itself, so later changes to it appear here and are rewritten by
        // encryptSensitiveProperties.
        this.clients = clients;
    }

    public Set<Matter> getMatters() {
        return matters;
    }

    public void setMatters(Set<Matter> matters) {
        this.matters = matters;
    }

    public Set<Library> getLibraries() {
        return libraries;
    }

    public void setLibraries(Set<Library> libraries) {
        this.libraries = libraries;
    }

    public Set<Workflow> getWorkflows() {
        return workflows;
    }

    public void setWorkflows(Set<Workflow> workflows) {
        this.workflows = workflows;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    public Set<Server> getServers() {
        return servers;
    }

    public void setServers(Set<Server> servers) {
        this.servers = servers;
    }

    public Set<Engine> getEngines() {
        return engines;
    }

    public void setEngines(Set<Engine> engines) {
        this.engines = engines;
    }

    public Set<ResourcePool> getResourcePools() {
        return resourcePools;
    }

    public void setResourcePools(Set<ResourcePool> resourcePools) {
        this.resourcePools = resourcePools;
    }

    public Set<ExecutionProfile> getExecutionProfiles() {
        return executionProfiles;
    }

    public void setExecutionProfiles(Set<ExecutionProfile> executionProfiles) {
        this.executionProfiles = executionProfiles;
    }

    public Set<Job> getJobs() {
        return jobs;
    }

    public void setJobs(Set<Job> jobs) {
        this.jobs = jobs;
    }

    public Set<NuixCase> getNuixCases() {
        return nuixCases;
    }

    public void setNuixCases(Set<NuixCase> nuixCases) {
        this.nuixCases = nuixCases;
    }

    public Set<Operation> getOperations() {
        return operations;
    }

    public void setOperations(Set<Operation> operations) {
        this.operations = operations;
    }

    public Set<Session> getSessions() {
        return sessions;
    }

    public void setSessions(Set<Session> sessions) {
        this.sessions = sessions;
    }

    public Set<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(Set<Transfer> transfers) {
        this.transfers = transfers;
    }

    public Set<TransferVolume> getTransferVolumes() {
        return transferVolumes;
    }

    public void setTransferVolumes(Set<TransferVolume> transferVolumes) {
        this.transferVolumes = transferVolumes;
    }

    public Set<Activity> getActivities() {
        return activities;
    }

    public void setActivities(Set<Activity> activities) {
        this.activities = activities;
    }

    public Set<ActivityDetails> getActivityDetails() {
        return activityDetails;
    }

    public void setActivityDetails(Set<ActivityDetails> activityDetails) {
        this.activityDetails = activityDetails;
    }

    public Set<DataSet> getDataSets() {
        return dataSets;
    }

    public void setDataSets(Set<DataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public Set<DataRepository> getDataRepositories() {
        return dataRepositories;
    }

    public void setDataRepositories(Set<DataRepository> dataRepositories) {
        this.dataRepositories = dataRepositories;
    }

    public Set<Collection> getCollections() {
        return collections;
    }

    public void setCollections(Set<Collection> collections) {
        this.collections = collections;
    }

    public Set<CollectionTarget> getCollectionTargets() {
        return collectionTargets;
    }

    public void setCollectionTargets(Set<CollectionTarget> collectionTargets) {
        this.collectionTargets = collectionTargets;
    }

    public Set<LegalHold> getLegalHolds() {
        return legalHolds;
    }

    public void setLegalHolds(Set<LegalHold> legalHolds) {
        this.legalHolds = legalHolds;
    }

    public Set<Notice> getNotices() {
        return notices;
    }

    public void setNotices(Set<Notice> notices) {
        this.notices = notices;
    }

    public Set<CustodianNotice> getCustodianNotices() {
        return custodianNotices;
    }

    public void setCustodianNotices(Set<CustodianNotice> custodianNotices) {
        this.custodianNotices = custodianNotices;
    }

    public Set<CustodianActivity> getCustodianActivities() {
        return custodianActivities;
    }

    public void setCustodianActivities(Set<CustodianActivity> custodianActivities) {
        this.custodianActivities = custodianActivities;
    }

    public Set<Organization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(Set<Organization> organizations) {
        this.organizations = organizations;
    }

    public Set<License> getLicenses() {
        return licenses;
    }

    public void setLicenses(Set<License> licenses) {
        this.licenses = licenses;
    }

    public List<NuixCaseStat> getNuixCaseStats() {
        return nuixCaseStats;
    }

    public void setNuixCaseStats(List<NuixCaseStat> nuixCaseStats) {
        this.nuixCaseStats = nuixCaseStats;
    }

    /**
     * Deep copy, so that encrypting the copy leaves these records as they are
     */
    @Override
    public UtilizationRecords clone() {
        // Serializes and deserializes the whole object graph. A non-Serializable element makes
        // SerializationUtils throw SerializationException, and the cost grows with the size of the
        // batch.
        return SerializationUtils.clone(this);
    }

    /**
     * Replaces names, locations and other free text that can identify a customer: encrypted with
     * key, or with a one-way hash when anonymize is set. OPTIONAL also drops operation settings
     * and job parameters.
     */
    public void encryptSensitiveProperties(String key, DiagnosticLevel diagnosticLevel, boolean anonymize) throws IOException {
        // A single SensitiveText is used for every value, so one KeyEncryptor is built per call.
        // An IOException from encrypt stops the method midway, leaving earlier records already
        // rewritten and later ones untouched.
        SensitiveText text = new SensitiveText(key, anonymize);
        // Each block skips a null set; inside it, protect returns null for a null name, so a
        // missing value stays missing.
        if (clients != null) {
            for (Client client : clients) {
                client.setClientName(text.protect(client.getClientName()));
            }
        }
        if (matters != null) {
            for (Matter matter : matters) {
                matter.setMatterName(text.protect(matter.getMatterName()));
            }
        }
        if (libraries != null) {
            for (Library library : libraries) {
                library.setLibraryName(text.protect(library.getLibraryName()));
            }
        }
        if (workflows != null) {
            for (Workflow workflow : workflows) {
                workflow.setWorkflowName(text.protect(workflow.getWorkflowName()));
            }
        }
        if (users != null) {
            for (User user : users) {
                user.setUserName(text.protect(user.getUserName()));
            }
        }
        if (servers != null) {
            for (Server server : servers) {
                server.setServerName(text.protect(server.getServerName()));
            }
        }
        if (engines != null) {
            for (Engine engine : engines) {
                engine.setEngineName(text.protect(engine.getEngineName()));
            }
        }
        if (resourcePools != null) {
            for (ResourcePool resourcePool : resourcePools) {
                resourcePool.setResourcePoolName(text.protect(resourcePool.getResourcePoolName()));
            }
        }
        if (executionProfiles != null) {
            for (ExecutionProfile executionProfile : executionProfiles) {
                executionProfile.setExecutionProfileName(text.protect(executionProfile.getExecutionProfileName()));
            }
        }
        if (jobs != null) {
            for (Job job : jobs) {
                job.setJobName(text.protect(job.getJobName()));
                // Job parameters are cleared only at OPTIONAL; at any other level, or a null
                // level, they are kept as they are.
                if (diagnosticLevel == DiagnosticLevel.OPTIONAL) {
                    job.setJobParameters(null);
                }
            }
        }
        if (nuixCases != null) {
            for (NuixCase nuixCase : nuixCases) {
                nuixCase.setNuixCaseName(text.protect(nuixCase.getNuixCaseName()));
                // Name and location are protected separately, each getting its own ciphertext or
                // hash.
                nuixCase.setNuixCaseLocation(text.protect(nuixCase.getNuixCaseLocation()));
            }
        }
        // Operations get no encryption at all; at levels other than OPTIONAL this block is skipped
        // and their settings are kept.
        if (operations != null && diagnosticLevel == DiagnosticLevel.OPTIONAL) {
            for (Operation operation : operations) {
                operation.setOperationSettings(null);
            }
        }
        if (sessions != null) {
            for (Session session : sessions) {
                // Only the licence owner is protected; the session's licence id, fingerprint and
                // versions are left as they are.
                session.setNuixLicenseOwner(text.protect(session.getNuixLicenseOwner()));
            }
        }
        if (dataSets != null) {
            for (DataSet dataSet : dataSets) {
                dataSet.setDataSetName(text.protect(dataSet.getDataSetName()));
            }
        }
        if (dataRepositories != null) {
            for (DataRepository dataRepository : dataRepositories) {
                dataRepository.setDataRepositoryName(text.protect(dataRepository.getDataRepositoryName()));
                // Like the case block, both the name and the location are protected.
                dataRepository.setDataRepositoryLocation(text.protect(dataRepository.getDataRepositoryLocation()));
            }
        }
        if (collections != null) {
            for (Collection collection : collections) {
                collection.setCollectionName(text.protect(collection.getCollectionName()));
            }
        }
        if (collectionTargets != null) {
            for (CollectionTarget collectionTarget : collectionTargets) {
                collectionTarget.setTargetName(text.protect(collectionTarget.getTargetName()));
            }
        }
        if (legalHolds != null) {
            for (LegalHold legalHold : legalHolds) {
                legalHold.setLegalHoldName(text.protect(legalHold.getLegalHoldName()));
            }
        }
        if (organizations != null) {
            for (Organization organization : organizations) {
                organization.setOrganizationName(text.protect(organization.getOrganizationName()));
            }
        }
        if (licenses != null) {
            for (License license : licenses) {
                license.setLicenseName(text.protect(license.getLicenseName()));
            }
        }
    }

    /**
     * Chooses between hashing and encrypting once, when it is built, so every value in one call is
     * handled the same way.
     */
    private static class SensitiveText {
        private final KeyEncryptor encryptor;

        SensitiveText(String key, boolean anonymize) {
            // When anonymizing, no KeyEncryptor is created and the key is ignored, so a null key
            // causes no error on this path.
            encryptor = anonymize ? null : new KeyEncryptor(key);
        }

        String protect(String value) throws IOException {
            // Null passes through, so an absent name stays absent instead of becoming a hash or
            // ciphertext.
            if (value == null) {
                return null;
            }
            return encryptor == null ? HashingUtils.digestAsHex(value) : encryptor.encrypt(value);
        }
    }
}
