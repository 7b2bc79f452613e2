package com.selmevik.scheduler.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.ecc.EccRestException;
import com.selmevik.automate.utils.utils.ecc.responses.EccError;
import com.selmevik.automate.utils.utils.ecc.responses.EccResponse;
import com.selmevik.automate.utils.utils.ecc.responses.Logs.Log;
import com.selmevik.automate.utils.utils.ecc.responses.Logs.Logs;
import com.selmevik.automate.utils.utils.ecc.responses.cases.Case;
import com.selmevik.automate.utils.utils.ecc.responses.cases.Cases;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionArguments;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionByConfiguration;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionByPath;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionByTarget;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionResponse;
import com.selmevik.automate.utils.utils.ecc.responses.collections.Collections;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computers;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configurations;
import com.selmevik.automate.utils.utils.ecc.responses.custodians.Custodians;
import com.selmevik.automate.utils.utils.ecc.responses.filter.Filter;
import com.selmevik.automate.utils.utils.ecc.responses.filter.FilterRequest;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.Job;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.Jobs;
import com.selmevik.automate.utils.utils.ecc.responses.targets.Target;
import com.selmevik.automate.utils.utils.ecc.responses.targets.Targets;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client for the ECC REST API. Every request goes to apiUrl + "api/" + a relative path, with HTTP
 * Basic credentials. URL and credentials are copied from the profile at construction, so later
 * changes to the profile are not seen.
 */
public class EccRestClient
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccRestClient.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    //Api details
    private String apiUrl;
    private String apiToken;

    //References
    private SchedulerApplication schedulerApplication;

    //Http client
    private Client client;

    //Ecc endpoints
    private static final String queryServiceEndpoint = "api/";

    //Constant variables
    public static final int PAGE_SIZE = 1000;

    /**
     * Instantiate a new EccRestClient
     *
     * @param schedulerApplication the reference to the instance of schedulerApplication
     * @param eccProfile           the ECC profile to test
     */
    public EccRestClient(SchedulerApplication schedulerApplication, EccProfileModel eccProfile)
    {
        this.schedulerApplication = schedulerApplication;
        // Shares the worker client registered for this profile ID rather than creating one.
        this.client = this.schedulerApplication.getEccProfileResource().getWorkerClient(eccProfile.getId());

        // Adds a trailing slash if missing, so "api/" always follows exactly one slash.
        this.apiUrl = (eccProfile.getServerUrl().endsWith("/")) ? eccProfile.getServerUrl() :
                eccProfile.getServerUrl() + "/";
        // Base64 of "username:password". For example, "user:pass" gives "dXNlcjpwYXNz".
        this.apiToken = Base64.getEncoder()
                .encodeToString((eccProfile.getUsername() + ":" + eccProfile.getPassword()).getBytes());
    }

    /**
     * Instantiate a new EccRestClient
     *
     * @param schedulerApplication the reference to the instance of schedulerApplication
     * @param eccProfile           the ECC profile to test
     * @param client               the Http client to use
     */
    public EccRestClient(SchedulerApplication schedulerApplication, EccProfileModel eccProfile, Client client)
    {
        this.schedulerApplication = schedulerApplication;
        // Uses the caller's client as given. URL and credentials are derived exactly as in the
        // other constructor.
        this.client = client;
        this.apiUrl = (eccProfile.getServerUrl().endsWith("/")) ? eccProfile.getServerUrl() :
                eccProfile.getServerUrl() + "/";
        this.apiToken = Base64.getEncoder()
                .encodeToString((eccProfile.getUsername() + ":" + eccProfile.getPassword()).getBytes());
    }

    /**
     * Interact with the ECC REST API
     *
     * @param url          the ECC online REST API URL
     * @param method       the Http verb of this query (such as "POST", "PUT", etc...)
     * @param requestData  the object to JSONify and POST to the REST API
     * @param entityType   the object to convert the response to
     * @param <ResponseType> As per the java generics specifications
     * @param <RequestType> As per the java generics specifications
     * @return the object of responseType created from the REST API response
     * @throws IOException If anything goes wrong
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, RequestType requestData,
                                                            GenericType<ResponseType> entityType) throws IOException
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(method + " " + url);
        try
        {
            // url is relative: "ecc/v2/cases" targets <apiUrl>api/ecc/v2/cases. Paths passed back
            // in must not carry their own "/api/" prefix.
            WebTarget webTarget = this.client.target(this.apiUrl + queryServiceEndpoint + url);
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                    .header("Authorization", "Basic " + this.apiToken);
            Response response;

            // Only POST and PUT carry a body here. Any other verb fails with IOException before a
            // request is sent. The match is case-sensitive, so "post" is rejected.
            switch (method)
            {
                case "POST":
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                default: throw new IOException(iu.getString("EccRestClient.NotImplementedBody"));
            }

            // 401, 403 and 405 become IOException. 404 becomes NotFoundException, which is
            // unchecked, so it skips the IOException handler below and is not logged. 200, 201 and
            // 202 are treated as success.
            if (response.getStatus() == 401)
            {
                response.close();
                throw new IOException(iu.getString("EccRestClient.InvalidUserPass"));
            }
            if (response.getStatus() == 403)
            {
                response.close();
                throw new IOException(iu.getString("EccRestClient.InvalidPermission"));
            }
            if (response.getStatus() == 404)
            {
                response.close();
                throw new NotFoundException(iu.getString("EccRestClient.CannotQuery"));
            }
            if (response.getStatus() == 405)
            {
                response.close();
                throw new IOException(iu.getString("EccRestClient.CannotQuery"));
            }
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202)
            {
                // Buffered so the body can be read as text for the log and then parsed.
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);

                ObjectMapper mapper = new ObjectMapper();
                // A JSON error body with a message becomes EccRestException. Otherwise the status
                // and body are thrown as IOException. A body that is not valid JSON, including an
                // empty one, makes readValue throw Jackson's own parse exception, which is an
                // IOException and is logged and rethrown as is.
                EccError eccError = mapper.readValue(stringResponse, EccError.class);
                if (eccError != null && eccError.getMessage() != null)
                    throw new EccRestException(eccError);
                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            }

            return response.readEntity(entityType);
        }
        catch (EccRestException e)
        {
            // Rethrown before the IOException handler so it is not logged here.
            throw e;
        }
        catch (IOException e)
        {
            // Logged and rethrown unchanged. A ProcessingException from the client is unchecked,
            // is not caught, and propagates without this log line.
            LOGGER.error("Cannot query ECC Api, " + e.getMessage());
            throw e;
        }
    }


    /**
     * Interact with the ECC REST API
     *
     * @param url          the ECC online REST API URL
     * @param method       the Http verb of this query (such as "GET", "DELETE", etc...)
     * @param entityType   the object to convert the response to
     * @param <ResponseType> As per the java generics specifications
     * @param <RequestType> As per the java generics specifications
     * @return the object of responseType created from the REST API response
     * @throws IOException If anything goes wrong
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, GenericType<ResponseType>
            entityType) throws IOException
    {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(method + " " + url);
        try
        {
            WebTarget webTarget = this.client.target(this.apiUrl + queryServiceEndpoint + url);
            Invocation.Builder invocationBuilder =
                    webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Basic " + this.apiToken);
            Response response;

            // Same status handling as the body-carrying overload, but only GET and DELETE are
            // accepted.
            switch (method)
            {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default: throw new IOException(iu.getString("EccRestClient.NotImplemented"));
            }

            if (response.getStatus() == 401)
            {
                response.close();
                throw new IOException(iu.getString("EccRestClient.InvalidUserPass"));
            }
            if (response.getStatus() == 403)
            {
                response.close();
                throw new IOException(iu.getString("EccRestClient.InvalidPermission"));
            }
            if (response.getStatus() == 404)
            {
                response.close();
                throw new NotFoundException(iu.getString("EccRestClient.CannotQuery"));
            }
            if (response.getStatus() == 405)
            {
                response.close();
                throw new IOException(iu.getString("EccRestClient.CannotQuery"));
            }

            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202)
            {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);

                ObjectMapper mapper = new ObjectMapper();
                EccError eccError = mapper.readValue(stringResponse, EccError.class);
                if (eccError != null && eccError.getMessage() != null)
                    throw new EccRestException(eccError);
                throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
            }

            return response.readEntity(entityType);
        }
        catch (EccRestException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            LOGGER.error("Cannot query ECC Api, " + e.getMessage());
            throw e;
        }
    }

    /**
     * Gets the list of cases on the ECC server
     *
     * @return The list of cases on the ECC server
     * @throws IOException If anything goes wrong
     */
    public Cases getCases() throws IOException
    {
        return callApi("ecc/v2/cases", "GET", new GenericType<Cases>() {
        });
    }

    /**
     * Adds a case to the ECC server
     *
     * @param c The case to add
     * @return The case which was added
     * @throws IOException If anything goes wrong
     */
    public Case createCase(Case c) throws IOException
    {
        // Serialised to a JSON string first. Entity.json sends a String body as is.
        String requestData = SerializationUtils.toJson(c);
        EccResponse ccr = callApi("ecc/v2/cases", "POST", requestData, new GenericType<EccResponse>() {});
        // The ID assigned by the server is written into the caller's object, which is the object
        // returned.
        c.setId(ccr.getId());
        return c;
    }

    /**
     * Deletes a case from the ECC server
     *
     * @param caseId The case ID to delete
     * @return True once the case was deleted
     * @throws IOException If anything goes wrong
     */
    public boolean deleteCase(int caseId) throws IOException
    {
        // The response body is discarded. True means only that no exception was thrown.
        callApi("ecc/v2/cases/" + caseId, "DELETE", new GenericType<EccResponse>() {});
        return true;
    }

    /**
     * Update a case on the ECC server
     *
     * @param c The case to update
     * @return The case which was updated
     * @throws IOException If anything goes wrong
     */
    public Case updateCase(Case c) throws IOException
    {
        String requestData = SerializationUtils.toJson(c);
        // Posts to the same endpoint as createCase. The ID in the response overwrites c's ID.
        EccResponse ccr = callApi("ecc/v2/cases", "POST", requestData, new GenericType<EccResponse>() {});
        c.setId(ccr.getId());
        return c;
    }

    /**
     * Gets a list of collections for a certain case
     *
     * @param caseId The case ID of the requested collections
     * @return The list of collections for the case
     * @throws IOException If anything goes wrong
     */
    public Collections getCaseCollections(int caseId) throws IOException
    {
        return callApi("ecc/v2/collections?caseId=" + caseId, "GET", new GenericType<Collections>() {
        });
    }

    /**
     * Launch a general collection with ECC API POST /api/ecc/v2/collections
     *
     * @param arguments The collection arguments/ options
     * @return The collection response
     * @throws IOException If anything goes wrong
     */
    public CollectionResponse launchCollection(CollectionArguments arguments) throws IOException
    {
        // The overload is chosen by the argument's static type, and each overload posts to its own
        // collections endpoint.
        String requestData = SerializationUtils.toJson(arguments);
        return callApi("ecc/v2/collections", "POST", requestData, new GenericType<CollectionResponse>() {});
    }

    /**
     * Launch a configuration based collection with ECC API POST /api/ecc/v2/collectionsByConfiguration
     *
     * @param arguments The collection arguments/ options
     * @return The collection response
     * @throws IOException If anything goes wrong
     */
    public CollectionResponse launchCollection(CollectionByConfiguration arguments) throws IOException
    {
        String requestData = SerializationUtils.toJson(arguments);
        return callApi("ecc/v2/collectionsByConfiguration", "POST", requestData, new GenericType<CollectionResponse>() {});
    }

    /**
     * Launch a path-based collection with ECC API POST /api/ecc/v2/collectionsByPath
     *
     * @param arguments The collection arguments/ options
     * @return The collection response
     * @throws IOException If anything goes wrong
     */
    public CollectionResponse launchCollection(CollectionByPath arguments) throws IOException
    {
        String requestData = SerializationUtils.toJson(arguments);
        return callApi("ecc/v2/collectionsByPath", "POST", requestData, new GenericType<CollectionResponse>() {});
    }

    /**
     * Launch a target based collection with ECC API POST /api/ecc/v2/collectionsByTarget
     *
     * @param arguments The collection arguments/ options
     * @return The collection response
     * @throws IOException If anything goes wrong
     */
    public CollectionResponse launchCollection(CollectionByTarget arguments) throws IOException
    {
        String requestData = SerializationUtils.toJson(arguments);
        return callApi("ecc/v2/collectionsByTarget", "POST", requestData, new GenericType<CollectionResponse>() {});
    }

    /**
     * Retrieve a list of configurations on the ECC server
     *
     * @return All the configurations available
     * @throws IOException If anything goes wrong
     */
    public Configurations getConfigurations() throws IOException
    {
        return callApi("ecc/v2/configurations", "GET", new GenericType<Configurations>() {});
    }

    /**
     * Retrieve a configuration on the ECC server for specified configuration ID
     *
     * @param configId The configuration ID
     * @return Configuration with ID specified
     * @throws IOException If anything goes wrong
     */
    public Configuration getConfigurationForId(int configId) throws IOException
    {
        Configurations configurations =
                callApi("ecc/v2/configurations?id="+ configId, "GET", new GenericType<Configurations>() {});

        // Filtered by ID but read as a list. An empty result throws IndexOutOfBoundsException, and
        // with several matches only the first is returned.
        return configurations.getConfigurations().get(0);
    }

    /**
     * Retrieve the details of a configuration on the ECC server.
     *
     * @param configurationId The configuration ID
     * @return The details for the configuration
     * @throws IOException If anything goes wrong
     */
    public Configuration getConfigurationDetails(int configurationId) throws IOException
    {
        return callApi("ecc/v2/configurations/" + configurationId, "GET", new GenericType<Configuration>() {
        });
    }

    /**
     * Get all the custodians on the ECC server.
     *
     * @return The list of custodians
     * @throws IOException if anything goes wrong
     */
    public Custodians getCustodians() throws IOException
    {
        return callApi("ecc/v2/custodians", "GET", new GenericType<Custodians>() {
        });
    }

    /**
     * Collects every computer by following the server's next links. The same filter body, limited
     * to PAGE_SIZE records, is posted for every page.
     */
    public List<Computer> getComputers() throws IOException
    {
        // Serialised once and reused unchanged for each page request.
        FilterRequest filter = new FilterRequest(PAGE_SIZE);
        String requestData = SerializationUtils.toJson(filter, false);
        List<Computer> computers = new ArrayList<Computer>();
        Computers response;
        String url = "ecc/v2/computers";
        do
        {
            response = callApi(url, "POST", requestData, new GenericType<Computers>() {});
            if (response.getComputers() != null)
                computers.addAll(response.getComputers());
            String next = response.getNext();
            // The loop ends only when the server omits next. A page with a null list is skipped,
            // not treated as an error.
            if (next == null)
                break;
            // Next links carry the "/api/" prefix that callApi adds itself. For example,
            // "/api/ecc/v2/computers" becomes "ecc/v2/computers", which callApi rejoins as
            // <apiUrl>api/ecc/v2/computers.
            url = response.getNext().replace("/api/", "");
        } while (true);
        return computers;
    }

    /**
     * Filters by numeric ID with no explicit limit and returns the first match. An empty list
     * throws IndexOutOfBoundsException.
     */
    public Computer getComputerUUIDForId(Long id) throws IOException
    {
        FilterRequest filter = new FilterRequest();
        filter.addFilters(new Filter[]{new Filter("ID", id)});
        String requestData = SerializationUtils.toJson(filter, false);
        Computers computers = callApi("ecc/v2/computers", "POST", requestData, new GenericType<Computers>() {});
        return computers.getComputers().get(0);
    }

    /**
     * Keeps only an exact UUID match among the returned computers and returns that computer's ID,
     * or -1 when none matches.
     */
    public Integer getComputerForGUID(String guid) throws IOException
    {
        String requestData = "{\"computerId\":\"" + guid + "\"}";
        Computers computers = callApi("ecc/v2/computers", "POST", requestData, new GenericType<Computers>() {});
        for (Computer computer : computers.getComputers())
        {
            if (computer.getUuid().equals(guid))
            {
                return computer.getId();
            }
        }
        return -1;
    }

    /**
     * True only when the response text contains "computer name". Any failure yields false,
     * including 404, 401 and connection errors.
     */
    public boolean eccInstalled(String guid) throws IOException
    {
        boolean found = false;
        try
        {
            String computerName = callApi("ecc/v2/eccInstalled?computerId=" + guid, "GET", new GenericType<String>() {});
            if (!computerName.contains("computer name"))
                return false;
            found = true;

        }
        catch(Exception e)
        {
            return false;
        }

        return found;
    }

    /**
     * Returns the list of all jobs that ran on the ECC server
     *
     * @return The list of all jobs in the ECC server
     * @throws IOException If anything goes wrong
     */
    public List<Job> getJobs() throws IOException
    {
        //Loop is required:
        //Pages a maximum of 1000 records for each response
        FilterRequest filter = new FilterRequest(PAGE_SIZE);
        String requestData = SerializationUtils.toJson(filter, false);
        List<Job> jobs = new ArrayList<Job>();
        Jobs response;
        String url = "ecc/v2/jobs";
        do
        {
            response = callApi(url, "POST", requestData, new GenericType<Jobs>() {});
            if (response.getJobs() != null)
                jobs.addAll(response.getJobs());
            String next = response.getNext();
            if (next == null)
                break;
            url = response.getNext().replace("/api/", "");
        } while (true);
        return jobs;
    }

    /**
     * Returns the list of jobs that ran for a certain collection ran on the ECC server
     *
     * @param collectionId The collection ID to look for
     * @return the list of jobs in the ECC server for this collection
     * @throws IOException If anything goes wrong
     */
    public List<Job> getJobsForCollectionId(int collectionId) throws IOException
    {
        // Same paging as getJobs, with the CollectionID filter sent on every page.
        FilterRequest filter = new FilterRequest(PAGE_SIZE);
        filter.addFilters(new Filter[]{new Filter("CollectionID", collectionId)});
        String requestData = SerializationUtils.toJson(filter, false);
        List<Job> jobs = new ArrayList<Job>();
        Jobs response;
        String url = "ecc/v2/jobs";
        do
        {
            response = callApi(url, "POST", requestData, new GenericType<Jobs>() {});
            if (response.getJobs() != null)
                jobs.addAll(response.getJobs());
            String next = response.getNext();
            if (next == null)
                break;
            url = response.getNext().replace("/api/", "");
        } while (true);
        return jobs;
    }

    /**
     * Returns the list of jobs according to a filter
     *
     * @param filter The filter request
     * @return the list of jobs in the ECC server for this filter
     * @throws IOException If anything goes wrong
     */
    public List<Job> getFilteredJobs(FilterRequest filter) throws IOException
    {
        // Overwrites the caller's limit with PAGE_SIZE, so the passed filter object is changed.
        filter.setLimit(PAGE_SIZE);
        String requestData = SerializationUtils.toJson(filter, false);
        List<Job> jobs = new ArrayList<Job>();
        Jobs response;
        String url = "ecc/v2/jobs";
        do
        {
            response = callApi(url, "POST", requestData, new GenericType<Jobs>() {});
            if (response.getJobs() != null)
                jobs.addAll(response.getJobs());
            String next = response.getNext();
            if (next == null)
                break;
            url = response.getNext().replace("/api/", "");
        } while (true);
        return jobs;
    }

    /**
     * Returns the job on the ECC server corresponding to a certain job ID.
     *
     * @param id The job ID to look for
     * @return The job with the requested ID
     * @throws IOException If anything goes wrong
     */
    public Job getJobForId(int id) throws IOException
    {
        // The single-job endpoint answers with a Jobs wrapper. The first entry is returned, and an
        // empty list throws IndexOutOfBoundsException.
        Jobs jobs = callApi("ecc/v2/jobs/" + id, "GET", new GenericType<Jobs>() {
        });
        return jobs.getJobs().get(0);
    }

    /**
     * Returns the list of all targets on the ECC server
     *
     * @return The list of all targets
     * @throws IOException If anything goes wrong
     */
    public List<Target> getTargets() throws IOException
    {
        // One request with no paging. The list is returned as the server sent it.
        Targets targets = callApi("ecc/v2/targets", "GET", new GenericType<Targets>() {
        });
        return targets.getTargets();
    }

    /**
     * Returns the target on the ECC server corresponding to a certain target ID.
     *
     * @param targetId The target ID to look for
     * @return The target corresponding to the Target ID provided
     * @throws IOException If anything goes wrong
     */
    public Target getTargetForId(int targetId) throws IOException
    {
        return callApi("ecc/v2/targets/" + targetId, "GET", new GenericType<Target>() {
        });
    }

    /**
     * Gather Target Name for a specified COMPUTER ID and Custodian ID.
     *
     * @param computerId  The Computer ID associated with the target
     * @param custodianId The Custodian ID associated with the target
     * @return String containing the Target name
     * @throws IOException If anything goes wrong
     */
    public String getTargetNameForComputerCustodian(String computerId, Integer custodianId) throws IOException
    {
        // Uses the v1 endpoint, so the request goes to <apiUrl>api/v1/targets. Returns the name of
        // the first target whose custodian ID equals custodianId, or null when none does. Because
        // of Objects.equals, a null custodianId matches a target with a null custodian ID.
        Targets targets = callApi("v1/targets?computerId=" + computerId, "GET", new GenericType<Targets>() {
        });
        List<Target> targetList = targets.getTargets();
        for (Target target : targetList)
        {
            if (Objects.equals(target.getCustodianId(), custodianId))
            {
                return target.getName();
            }
        }
        return null;
    }

    /**
     * @param jobId The job ID of the requested logs
     * @return The logs from the job ID provided
     * @throws IOException If anything goes wrong
     */
    public List<Log> getFailedLogsForJobId(int jobId) throws IOException
    {
        Logs logs = callApi("ecc/v2/logs?jobId=" + jobId, "GET",
                new GenericType<Logs>() {
                });
        // A null or empty log list becomes EccRestException carrying the job ID, so a normal
        // return always has at least one entry.
        if (logs != null && logs.getLogs() != null && logs.getLogs().size() != 0)
        {
            return logs.getLogs();
        }
        else
        {
            EccError error = new EccError();
            error.setMessage(iu.getFormattedString("EccRestClient.Logs.NotFound", jobId));
            throw new EccRestException(error);
        }
    }
}
