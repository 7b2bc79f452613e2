/*
 * Base class for clients of a Relativity server's REST services. getInstance picks a concrete
 * subclass by REST version, and the constructor builds the base URL, one shared JAX-RS client and
 * a Gson instance. Subclasses implement the abstract queries and send requests through the two
 * callApi overloads, which add Basic authentication, turn HTTP status codes into exceptions and
 * decode the JSON body. Folder lookup walks a path one segment at a time from a root folder. Each
 * resolved artifact id is cached under a key made of the workspace and the path. Work on each key
 * is serialised by a semaphore, so two threads sharing one client never both create the same
 * subfolder.
 */
package com.selmevik.workflow.core.utils.relativity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.Folder;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleSearchResult;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleSearchResultDeserializer;
import com.selmevik.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.nd4j.shade.jackson.databind.ObjectMapper;

/**
 * Caches and locks live per instance, so folder ids resolved through one client are not seen by
 * another client.
 */
public abstract class RelativityClient {

    protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityClient.class);

    protected String relativityUrl;
    protected Client client;
    protected EndpointType endpointType;
    protected String hostname;
    protected String username;
    protected String password;
    /**
     * Folder artifact ids keyed by getFolderKey strings, for example "1234/" for the root of
     * workspace 1234 and "1234/Exports/Batch1" for a nested folder; it is a concurrent map because
     * several threads may resolve folders at once.
     */
    protected Map<String,Long> folderPathArtifactIds;
    /**
     * One single-permit semaphore per folder key, added on first use by getExistingOrCreateFolder,
     * so only one thread at a time looks up or creates a given path.
     */
    private Map<String,Semaphore> keyLocks;
    /**
     * Configured with a custom deserializer for EligibleSearchResult and used here to render
     * values in error messages; error bodies in callApi are parsed with a separate Jackson
     * ObjectMapper instead.
     */
    protected Gson gson;

    /**
     * The three supported versions map to three concrete subclasses, all built with the same four
     * arguments. An unlisted version throws IllegalArgumentException, and a null restVersion
     * throws NullPointerException from the enum switch.
     */
    public static RelativityClient getInstance(RelativityRestVersion restVersion, EndpointType endpointType, String hostname, String username, String password) {
        RelativityClient relativityRestClient = null;
        switch (restVersion) {
            case RSAPI:
                relativityRestClient = new RelativityRsapiClient(endpointType, hostname, username, password);
                break;
            case REST_V1:
                relativityRestClient = new Relativity12RestV1Client(endpointType, hostname, username, password);
                break;
            case REST_SERVER_2021:
                relativityRestClient = new Relativity11RestV1Client(endpointType, hostname, username, password);
                break;
            default:
                throw new IllegalArgumentException("Unsupported REST type " + restVersion);
        }
        return relativityRestClient;
    }

    /**
     * Escapes text for use inside a quoted query literal. escapeJava first backslash-escapes
     * backslashes, double quotes, control characters and non-ASCII characters, and then single
     * quotes get a backslash, so O'Brien becomes O\'Brien. Reversing the two steps would make
     * escapeJava double the backslash that was just added before the quote.
     */
    protected String encodeForQuery(String text) {
        String result = text;
        result = StringEscapeUtils.escapeJava(result);
        result = result.replace("'", "\\'");
        return result;
    }

    /**
     * Only stores the connection settings and builds the client objects; no request is sent here.
     * The credentials are kept and re-encoded on every call.
     */
    public RelativityClient(EndpointType endpointType, String hostname, String username, String password) {
        this.endpointType = endpointType;
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        // Any endpoint type other than HTTP, including null, gives an https URL; the hostname is
        // appended as given, so it may also carry a port or a path prefix.
        if (endpointType == EndpointType.HTTP) {
            this.relativityUrl = "http://";
        } else {
            this.relativityUrl = "https://";
        }
        this.relativityUrl += hostname;
        this.folderPathArtifactIds = new ConcurrentHashMap<>();

        // By default Jersey rejects some requests it considers non-compliant, such as a DELETE
        // that carries an entity. Turning that check off lets the DELETE-with-body branch of
        // callApi send its payload.
        ClientConfig clientConfig = new ClientConfig();
        // suppress HTTP compliance validation in the Jersey client
        clientConfig.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);
        client = ClientBuilder.newClient(clientConfig);
        keyLocks = new ConcurrentHashMap<>();
        gson = new GsonBuilder().registerTypeAdapter(EligibleSearchResult.class, new EligibleSearchResultDeserializer()).create();
    }

    /**
     * Each abstract member below is implemented by every concrete subclass that getInstance can
     * return.
     */
    public abstract String getProperty(String objectType, String propertyId) throws IOException;
    public abstract String getFieldId(String objectType, String propertyName) throws IOException;
    public abstract String getFieldName(String objectType, String fieldId, boolean isDisplayName) throws IOException;
    public abstract String getVersion() throws IOException;

    /**
     * Sends a request with a JSON body to the relativityUrl + "/" + location address and decodes a
     * successful response as entityType. Only POST, PUT and DELETE are accepted. Every failure
     * reaches the caller as an IOException, and server-described errors arrive as the
     * RelativityRestException subclass.
     */
    protected <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, GenericType<ResponseType> entityType) throws IOException {

        // Only the method and URL are logged; the body and credentials are not.
        LOGGER.info(method + " " + this.relativityUrl + "/" + location);

        Response response = null;
        try {
            WebTarget webTarget = this.client.target(this.relativityUrl + "/" + location);
            // The header value is Base64 of "username:password", encoded with the platform default
            // charset and rebuilt on every call from the current fields.
            String basicAuthCredentials = Base64.getEncoder().encodeToString(( this.username + ":" + this.password).getBytes());

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization","Basic " + basicAuthCredentials).header("x-csrf-header","");

            // The method name is matched exactly and is case-sensitive, so "post" hits the default
            // branch; its NotImplementedException is caught below and rethrown as an IOException.
            switch(method) {
                case "POST":
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                case "DELETE":
                    // A DELETE that carries an entity must go through method(); it depends on the
                    // compliance setting made in the constructor.
                    response = invocationBuilder.method("DELETE",Entity.json(requestData));
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API with body");
            }

            // These NotAuthorizedExceptions are not RelativityRestException, so the general catch
            // below turns them into a plain IOException with the same message.
            if (response.getStatus() == 401) {
                throw new NotAuthorizedException("Cannot connect to Relativity with supplied credentials");
            } else if (response.getStatus() == 403) {
                throw new NotAuthorizedException("User does not have permissions to perform operation in Relativity");
            }

            // Only 200, 201 and 202 count as success; for example, 204 or 404 both take the error
            // path.
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                // The body is buffered and read as text so that it can be logged and then parsed.
                // A body that is not JSON makes readValue throw, and that error surfaces as an
                // IOException carrying the parser's message.
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                ObjectMapper mapper = new ObjectMapper();
                RelativityError relativityError = mapper.readValue(stringResponse, RelativityError.class);
                // A non-empty server message keeps the structured error for callers. Otherwise the
                // status and raw body are used, for example "HTTP/500 <body>".
                if (relativityError != null && relativityError.getMessage() != null && relativityError.getMessage().length() > 0) {
                    throw new RelativityRestException(relativityError);
                } else {
                    throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
                }
            }

            ResponseType responseData = response.readEntity(entityType);

            return responseData;

        } catch (RelativityRestException e) {
            // This is rethrown unchanged so that callers can inspect getRelativityError; the
            // general catch below would flatten it.
            throw e;
        } catch (Exception e) {
            // Every other failure, including the IOException thrown just above, is logged and
            // rewrapped. Only its message carries over, and the original exception is not attached
            // as the cause.
            LOGGER.error("Cannot query Relativity API, " + e.getMessage());
            throw new IOException(e.getMessage());
        } finally {
            // The response is closed on every path; on success readEntity has already consumed the
            // body.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Same contract as the body overload but for bodiless requests: only GET and DELETE are
     * accepted, and status handling is identical.
     */
    protected <ResponseType, RequestType> ResponseType callApi(String location, String method, GenericType<ResponseType> entityType) throws IOException {

        LOGGER.info(method + " " + this.relativityUrl + "/" + location);

        Response response = null;
        try {
            WebTarget webTarget = this.client.target(this.relativityUrl + "/" + location);
            String basicAuthCredentials = Base64.getEncoder().encodeToString((this.username + ":" + this.password).getBytes());

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization","Basic " + basicAuthCredentials).header("x-csrf-header","");

            switch(method) {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API without body");
            }

            if (response.getStatus() == 401) {
                throw new NotAuthorizedException("Cannot connect to Relativity with supplied credentials");
            } else if (response.getStatus() == 403) {
                throw new NotAuthorizedException("User does not have permissions to perform operation in Relativity");
            }

            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
                LOGGER.error(this.relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                ObjectMapper mapper = new ObjectMapper();
                RelativityError relativityError = mapper.readValue(stringResponse, RelativityError.class);
                if (relativityError != null && relativityError.getMessage() != null && relativityError.getMessage().length() > 0) {
                    throw new RelativityRestException(relativityError);
                } else {
                    throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
                }
            }

            ResponseType responseData = response.readEntity(entityType);

            return responseData;

        } catch (RelativityRestException e) {
            throw e;
        } catch (Exception e) {
            // Unlike the body overload, this logs the full exception with its stack trace.
            LOGGER.error("Cannot query Relativity API", e);
            throw new IOException(e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public abstract long getWorkspaceArtifactId(String workspaceName) throws IOException;
    public abstract String getWorkspaceName(Long relativityWorkspaceArtifactId) throws IOException;

    /**
     * Builds the cache key as the workspace id, "/", and the path segments joined by "/".
     * Workspace 1234 with [A, B] gives "1234/A/B", and with an empty list gives "1234/".
     */
    private String getFolderKey(long workspaceArtifactId, List<String> folderPath) {
        StringBuilder key = new StringBuilder();
        key.append(workspaceArtifactId);
        key.append("/");
        key.append(String.join("/", folderPath));
        return key.toString();
    }

    /**
     * The primitive root id is boxed into the Long overload, where 0 means use the workspace root.
     */
    public long getFolderArtifactIdId(long workspaceArtifactId, long rootFolderArtifactId, String path, boolean createIfNotExists) throws IOException {
        // Leading and trailing slashes or backslashes are removed, and the rest is split on either
        // character. StringUtils.split drops empty tokens, so "\\A//B\\" yields [A, B]. An empty
        // or separator-only path yields no segments and resolves to the root folder itself.
        path = StringUtils.strip(path, "\\/");
        String [] splits = StringUtils.split(path, "\\/");
        return getFolderArtifactIdId(workspaceArtifactId, rootFolderArtifactId, Arrays.asList(splits), createIfNotExists);
    }

    /**
     * Reads a display string for propertyName from a decoded JSON object. The lookup order is: a
     * String "Value", then the "Name" of a map-valued "Value", then the property's own "Name",
     * then the property itself if it is a string. For example,
     * {"Status":{"Value":{"Name":"Active"}}} gives "Active", {"Status":{"Name":"x"}} gives "x" and
     * {"Status":"y"} gives "y". A "Value" that is a number falls through to the property's own
     * "Name".
     */
    protected String getProperty(String propertyName, Map<String, Object> responseJson) throws IOException {
        Object propertyJson = responseJson.get(propertyName);
        if (propertyJson instanceof Map) {
            Object value = ((Map<?,?>) propertyJson).get("Value");
            Object name = null;
            if (value != null) {
                if (value instanceof String) {
                    return value.toString();
                } else if (value instanceof Map) {
                    name = ((Map<?, ?>) value).get("Name");
                }
            }
            if (name == null) {
                name = ((Map<?,?>) propertyJson).get("Name");
            }
            if (name != null && name instanceof String) {
                return name.toString();
            }
        } else if (propertyJson instanceof String) {
            return (String) propertyJson;
        }
        // A missing property renders as "null" in the message.
        throw new IOException("Cannot extract value from " + gson.toJson(propertyJson));
    }

    /**
     * Returns the id of the child folder folderRelativeName under parentArtifactId and creates it
     * if allowed. It throws an IOException if interrupted while waiting for the key's permit.
     */
    private Long getExistingOrCreateFolder(long workspaceArtifactId, String folderKey,
            String folderRelativeName, long parentArtifactId, boolean createIfNotExists) throws IOException {
        // A fresh semaphore is offered for the key. putIfAbsent returns the one already stored if
        // another thread got there first, so all threads working on one key share a single
        // instance and the spare is discarded.
        Semaphore newSemaphore = new Semaphore(1);
        Semaphore folderSemaphore = keyLocks.putIfAbsent(folderKey, newSemaphore);
        if(folderSemaphore == null) {
            folderSemaphore = newSemaphore;
        }
        try {
            // Blocks until the current holder of this key releases its permit. On interruption the
            // interrupt flag is restored before converting to IOException, so callers can still
            // see it.
            folderSemaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.error("Cannot wait for semaphore", e);
            Thread.currentThread().interrupt();
            throw new IOException("Cannot wait for semaphore", e);
        }
        try {
            // The cache is checked again under the permit: a thread that waited finds the id
            // stored by the previous holder and makes no REST call.
            Long artifactId = folderPathArtifactIds.get(folderKey);
            if (artifactId == null) {
                Map<String,Object> payload = new HashMap<>();
                payload.put("workspaceArtifactID", workspaceArtifactId);
                payload.put("parentId", parentArtifactId);
                // Lists the direct children of the parent and takes the first one whose name
                // equals the segment exactly; the match is case-sensitive.
                List<Folder> folders = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetChildrenAsync", "POST", payload, new GenericType<List<Folder>>(){});
                for(Folder folder : folders) {
                    if(folder.getName().equals(folderRelativeName)) {
                        artifactId = folder.getArtifactId();
                        folderPathArtifactIds.put(folderKey, artifactId);
                        LOGGER.info("Got sub-folder " + folderRelativeName + " (" + artifactId + ") from REST");
                        break;
                    }
                }
                if(artifactId == null) {
                    // When the folder is absent and creation is not allowed, the walk stops here
                    // with an IOException naming the segment and its key.
                    if(!createIfNotExists) {
                        throw new IOException("Folder " + folderRelativeName + " under " + folderKey);
                    }
                    // Create the subfolder
                    payload = new HashMap<>();
                    payload.put("workspaceArtifactID", workspaceArtifactId);
                    Map<String,Object> model = new HashMap<>();
                    payload.put("model", model);
                    LOGGER.info("Creating subfolder " + folderRelativeName);
                    model.put("name", folderRelativeName);
                    Map<String,Object> parentFolderFilter = new HashMap<>();
                    parentFolderFilter.put("artifactId", parentArtifactId);
                    model.put("parentFolder",parentFolderFilter);
                    // The create call's response body is decoded directly as the new folder's
                    // artifact id and cached, so later lookups of this key skip both REST calls.
                    artifactId = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/CreateSingleAsync", "POST", payload, new GenericType<Long>() {
                    });
                    folderPathArtifactIds.put(folderKey, artifactId);
                    LOGGER.info("Created sub-folder " + folderKey + " (" + artifactId + ")");
                }
            }
            // The permit is released both on success and before an exception is rethrown.
            folderSemaphore.release();
            return artifactId;
        } catch (IOException | RuntimeException e) {
            if(folderSemaphore != null) {
                folderSemaphore.release();
            }
            throw e;
        }
    }

    /**
     * With no root id the walk starts from the workspace root folder.
     */
    public long getFolderArtifactIdId(long workspaceArtifactId, List<String> folderPath, boolean createIfNotExists) throws IOException {
        return getFolderArtifactIdId(workspaceArtifactId, null, folderPath, createIfNotExists);
    }

    /**
     * Resolves folderPath segment by segment and returns the id of the last one. Example:
     * workspace 1234, no root, path [A, B]. The root id comes from key "1234/" or from
     * GetWorkspaceRootAsync. A is then resolved under the root with key "1234/A", and B under A's
     * id with key "1234/A/B", and B's id is returned.
     */
    public long getFolderArtifactIdId(long workspaceArtifactId, Long rootFolderArtifactId, List<String> folderPath, boolean createIfNotExists) throws IOException {
        long parentFolderId = 0;
        Map<String,Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        // A root id of 0 is treated the same as null.
        if(rootFolderArtifactId != null && rootFolderArtifactId != 0) {
            parentFolderId = rootFolderArtifactId;
        } else {
            String rootFolderKey = getFolderKey(workspaceArtifactId, new ArrayList<>());
            rootFolderArtifactId = folderPathArtifactIds.get(rootFolderKey);
            if(rootFolderArtifactId != null) {
                parentFolderId = rootFolderArtifactId;
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Got root folder (" + parentFolderId + ") from cache");
                }
            } else {
                // The payload holds only the workspace id and is used only for this root request.
                Folder rootFolder = callApi("/relativity.rest/api/Relativity.Services.Folder.IFolderModule/Folder%20Manager/GetWorkspaceRootAsync", "POST", payload, new GenericType<Folder>() {});
                parentFolderId = rootFolder.getArtifactId();
                LOGGER.info("Got root folder (" + parentFolderId + ") from REST");
                folderPathArtifactIds.put(rootFolderKey, rootFolder.getArtifactId());
            }
        }
        // Each segment is looked up under the id from the previous step, and its key covers the
        // path prefix up to and including that segment.
        for(int i=0; i<folderPath.size(); i++) {
            String requiredSubfolderName = folderPath.get(i);
            String subFolderKey = getFolderKey(workspaceArtifactId, folderPath.subList(0, i+1));
            parentFolderId = getExistingOrCreateFolder(workspaceArtifactId,
                    subFolderKey, requiredSubfolderName, parentFolderId, createIfNotExists);
        }
        return parentFolderId;
    }

    public abstract List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException;

    public abstract List<EligibleObject> queryEligibleScripts(long workspaceArtifactId) throws IOException;
    public abstract List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException;
    public abstract List<EligibleObject> queryEligibleApplications(long workspaceArtifactId) throws IOException;
    public abstract Long importLibraryScript(Long workspaceArtifactId, Long applicationArtifactId, Long scriptArtifactId) throws IOException;
    public abstract List<EligibleObject> queryEligibleClients(RelativityIdentifierType identifierType, String searchText) throws IOException;
    public abstract List<EligibleObject> queryEligibleGroupClients() throws IOException;
    public abstract List<EligibleObject> queryEligibleGroups(Long clientArtifactId) throws IOException;
    public abstract List<EligibleObject> queryEligibleMattersNoWorkspace(RelativityIdentifierType identifierType, String searchText) throws IOException;
    public abstract List<EligibleObject> queryEligibleMatters(RelativityIdentifierType identifierType, String searchText) throws IOException;
    public abstract List<EligibleObject> queryEligibleWorkspaces(RelativityIdentifierType identifierType, String searchText) throws IOException;
    public abstract List<EligibleObject> queryEligibleWorkspaceTemplates(RelativityIdentifierType identifierType, String searchText) throws IOException;
    public abstract List<EligibleObject> queryEligibleResourcePools() throws IOException;
    public abstract List<EligibleObject> queryEligibleSQLServers(long workspaceArtifactId) throws IOException;
    public abstract List<EligibleObject> queryEligibleFileRepositories(long workspaceArtifactId) throws IOException;
    public abstract List<EligibleObject> queryEligibleCacheLocations(long workspaceArtifactId) throws IOException;
    public abstract List<EligibleObject> queryEligibleStatusesWorkspaces() throws IOException;
    public abstract List<EligibleObject> queryEligibleSqlLanguages() throws IOException;
    public abstract List<EligibleObject> queryEligibleStatusesClients() throws IOException;
    public abstract List<EligibleObject> queryEligibleStatusesMatters() throws IOException;
    public abstract String queryDefaultDownloadHandlerUrl() throws IOException;

    public abstract Map<String,Object> createRelativityWorkspace(String workspaceName, long workspaceTemplateArtifactId,
                                                                 long clientArtifactId, long sqlServerArtifactId, long fileRepositoryArtifactId,
                                                                 long cacheLocationArtifactId, long resourcePoolArtifactId, long statusArtifactId, long sqlLanguageArtifactId) throws IOException;

    public abstract long uploadCustomScript(long workspaceArtifactId, String scriptPath) throws IOException;

    public abstract String queueScript(long workspaceArtifactId, long scriptArtifactId, Map<String, Object> inputParameters) throws IOException;

    public abstract RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String jobId) throws IOException;

    public abstract String exportScript(long workspaceArtifactId, String outputType, RelativityScriptExportType scriptExportType, String scriptDownloadPath) throws IOException;
    public abstract Long createClient(String clientName, String clientNumber, String statusName, String typeName, Long parentArtifactId) throws IOException;
    public abstract Long createGroup(String groupName, Long clientArtifactId, String emailDomain, String uniqueGroupName) throws IOException;
    public abstract Long createMatter(String matterName, String matterNumber, String statusArtifactId, String typeArtifactId, Long clientArtifactId, Long resourcePoolArtifactId) throws IOException;

    public abstract void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException;

    public abstract void runDtSearchIndexAction(Long workspaceArtifactId, Long dtSearchIndexArtifactId, RelativityDtSearchIndexAction indexAction) throws IOException;

    public abstract List<EligibleObject> getDtSearchIndexes(Long workspaceArtifactId) throws IOException;
    public abstract void updateDtSearchIndex(Long workspaceArtifactId, Long dtSearchIndexArtifactId, String indexName) throws IOException;

    public abstract IndexBuildProgress getIndexBuildProgress(Long workspaceArtifactId, Long dtSearchIndexArtifactId) throws IOException;

    public abstract String getScriptStatus(Long workspaceArtifactId, String outputType) throws IOException;
    public abstract WorkspaceGroups getWorkspaceGroups(Long relativityWorkspaceArtifactId) throws IOException;
    public abstract void setWorkspaceGroups(Long relativityWorkspaceArtifactId, WorkspaceGroups workspaceGroups) throws IOException;
    public abstract List<RelativityBasicUser> queryUsers() throws IOException;
    public abstract RelativityUser getRelativityUserProperties(Long userArtifactId) throws IOException;
    public abstract RelativityUser createUser(RelativityUser user) throws IOException;
    public abstract void deleteUser(Long userArtifactId) throws IOException;
    public abstract void enableUser(RelativityUser user) throws IOException;
    public abstract void disableUser(RelativityUser user) throws IOException;
    public abstract void addUsersToGroup(Long groupArtifactId, List<RelativityBasicUser> users) throws IOException;
    public abstract void removeUsersFromGroup(Long groupArtifactId, List<RelativityBasicUser> users) throws IOException;
    public abstract List<EligibleObject> queryGroupMembers(Long groupArtifactId) throws IOException;
}
