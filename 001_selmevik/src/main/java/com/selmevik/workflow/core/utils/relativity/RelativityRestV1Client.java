/*
 * Implements the client's workspace, script, dtSearch index, group and user operations over the
 * server's REST endpoints. Each method builds its request body as nested maps, sends it through
 * the inherited callApi, and reads the reply with Gson, either into a generic JSON tree or into a
 * model class. Listing methods share one paging loop: they request pages with a 1-based start and
 * PAGE_SIZE length, move start forward by the count received, and stop once the running total
 * reaches the reported TotalCount. Several operations rely on call order: a script run is queued
 * by ID and later read by the returned run job ID, a dtSearch index update reads the current index
 * before writing, and group changes send back the LastModified value from getWorkspaceGroups.
 */
package com.selmevik.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.restv1.DtSearchIndex;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleResult;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleSearchResult;
import com.selmevik.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityFieldValue;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityScriptParameter;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.SearchResult;
import com.selmevik.workflow.core.execution.options.relativity.restv1.Workspace;
import com.selmevik.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.selmevik.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

/**
 * Supplies the REST operations used by the concrete endpoint clients. It relies on callApi, gson
 * and encodeForQuery inherited from RelativityClient, and holds no per-instance state of its own
 * beyond what the superclass keeps.
 */
public abstract class RelativityRestV1Client extends RelativityClient {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestV1Client.class);

    /**
     * Page length sent as "length" by every paged query here. Because the loops move start by the
     * number of objects actually returned, a server that caps pages below this value is still
     * walked to the end. The field is static and shared by all instances.
     */
    private static int PAGE_SIZE = 10000;


    /**
     * Passes the endpoint type, host and credentials straight to RelativityClient. No request is
     * made at construction.
     */
    protected RelativityRestV1Client(EndpointType endpointType, String hostname, String username, String password) {
        super(endpointType, hostname, username, password);
    }


    /**
     * Turns an identifier type and value into a query condition string for the paged listing
     * methods. The value goes through encodeForQuery before it is wrapped in single quotes. For
     * example, NAME gives "'Name' == '<encoded value>'", and NAME_LIKE gives the same shape with
     * LIKE. A null type, a null value or any other constant yields null, which callers send as "no
     * condition", so the listing returns everything of that type.
     */
    protected String getConditionFromIdentifier(RelativityIdentifierType identifierType, String identifier) {
        if (identifierType == null || identifier == null)
            return null;
        switch (identifierType) {
            case ARTIFACT_ID:
                return "'ArtifactId' == '" + encodeForQuery(identifier) + "'";
            case NAME:
                return "'Name' == '" + encodeForQuery(identifier) + "'";
            case NAME_LIKE:
                return "'Name' LIKE '" + encodeForQuery(identifier) + "'";
            default:
                return null;
        }
    }

    /**
     * Posts one page of an object query for a numeric artifact type and returns the raw JSON text.
     * The body has the shape {"request": {"ObjectType": {"ArtifactTypeID": n}, "Fields": [{"Name":
     * "Name"}], "Condition": c}, "start": s, "length": l}. Only the Name field is requested, which
     * is why every caller reads the object's name from FieldValues index 0.
     */
    protected String queryObjectManager(long objectArtifactTypeId, Long workspaceArtifactId, String condition, int start, int length) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> request = new HashMap<>();
        payload.put("request", request);

        Map<String, Object> objectType = new HashMap<>();
        request.put("ObjectType", objectType);
        objectType.put("ArtifactTypeID", objectArtifactTypeId);

        List<Object> fields = new ArrayList<>();
        request.put("Fields", fields);
        Map<String, Object> field = new HashMap<>();
        fields.add(field);
        field.put("Name", "Name");

        // Puts the Condition key in first so it exists in the request map whether or not a
        // condition is given; a non-null condition then replaces it.
        request.put("Condition", null);
        if (condition != null)
            request.put("Condition", condition);

        payload.put("start", start);
        payload.put("length", length);

        // A null workspace ID becomes -1 in the path, so one method can query both inside a
        // workspace and at the instance level. For example, null gives
        // ".../workspace/-1/object/query" and 1234 gives ".../workspace/1234/object/query".
        String workspaceArtifactIdString = workspaceArtifactId == null ? "-1" : ("" + workspaceArtifactId);

        return callApi("/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactIdString + "/object/query", "POST", payload, new GenericType<String>() {
        });
    }

    /**
     * Fetches the whole workspace record as a map and returns one named entry from it, converted
     * by the inherited two-argument getProperty overload.
     */
    @Override
    public String getProperty(String propertyName, String workspaceArtifactId) throws IOException {
        Map<String, Object> responseJson = callApi("/Relativity.REST/API/relativity-environment/v1/workspace/" + workspaceArtifactId, "GET", new GenericType<Map<String, Object>>() {
        });
        // Checks the name against the keys actually returned. An unknown name therefore fails with
        // a message that lists every available key, rather than returning null.
        if (!responseJson.containsKey(propertyName)) {
            throw new IOException("Invalid property name " + propertyName + ", use one of " + String.join(", ", responseJson.keySet()));
        }
        return getProperty(propertyName, responseJson);
    }

    @Override
    public String getFieldId(String name, String workspaceArtifactId) throws IOException {
        throw new IOException("Cannot get ArtifactId for the field with named " + name + ": Method not implemented");
    }

    /**
     * Reads a field definition in the given workspace and returns its name from the nested
     * ObjectIdentifier object. When isIdentifier is true it also requires the IsIdentifier flag to
     * be true, and throws an IOException naming both the field and its ID otherwise.
     */
    @Override
    public String getFieldName(String id, String workspaceArtifactId, boolean isIdentifier) throws IOException {
        String responseJsonString = callApi("/Relativity.REST/api/Relativity-Object-Model/v1/workspaces/" + workspaceArtifactId + "/fields/" + id, "GET", new GenericType<String>() {
        });
        Map responseJson = SerializationUtils.fromJson(responseJsonString, Map.class);
        // The name is not a top-level property of the reply; it sits inside the ObjectIdentifier
        // map.
        Map<String, Object> objectIdentifier = (Map<String, Object>) responseJson.get("ObjectIdentifier");
        String fieldName = (String) objectIdentifier.get("Name");
        if (isIdentifier) {
            boolean fieldIsIdentifier = (Boolean) responseJson.get("IsIdentifier");
            if (!fieldIsIdentifier)
                throw new IOException("Field " + fieldName + " with artifact ID " + id + " is not an identifier field");
        }
        return fieldName;
    }

    /**
     * Asks the instance-details service for its version through a POST with an empty body. Any
     * exception, including parse errors, is logged as a warning and turned into the string
     * "Unknown", so callers never see a failure from this method.
     */
    @Override
    public String getVersion() throws IOException {
        try {
            String version = callApi("/relativity.rest/api/Relativity.Services.InstanceDetails.IInstanceDetailsModule/InstanceDetailsService/GetRelativityVersionAsync", "POST", new HashMap(), new GenericType<String>() {
            });
            // The reply is a JSON string literal, so Gson decodes it to strip the surrounding
            // quotes and undo any escapes.
            return gson.fromJson(version, String.class);
        } catch (Exception e) {
            LOGGER.warn("Cannot get service version", e);
            return "Unknown";
        }
    }

    /**
     * Resolves a workspace name to its artifact ID through an exact-match query on artifact type 8
     * at instance level. The name must match exactly one result: zero or several matches throw an
     * IOException, so an ambiguous name is never resolved silently.
     */
    @Override
    public long getWorkspaceArtifactId(String workspaceName) throws IOException {
        String response = queryObjectManager(8, null, "'Name' == '" + encodeForQuery(workspaceName) + "'", 1, PAGE_SIZE);
        SearchResult searchResult = gson.fromJson(response, SearchResult.class);
        if (searchResult.getTotalCount() == 0) {
            throw new IOException("No workspaces match the name provided");
        } else if (searchResult.getTotalCount() > 1) {
            throw new IOException("More than 1 workspace matches the name provided");
        } else {
            RelativityObject workspace = searchResult.getObjects().get(0);
            // Walks the returned field values only to log the matched name. The field name is
            // compared ignoring case, so a field named NAME or name is both logged.
            for (RelativityFieldValue relativityFieldValue : workspace.fieldValues) {
                if (relativityFieldValue.getField().getName().equalsIgnoreCase("name")) {
                    LOGGER.info("Matched workspace: " + relativityFieldValue.getValue());
                }
            }
            return workspace.artifactID;
        }
    }

    /**
     * Reads the workspace record by ID and returns its Name after logging it. The reply is parsed
     * into the Workspace model, so only the fields that model declares are used.
     */
    @Override
    public String getWorkspaceName(Long workspaceArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        String response = callApi("/Relativity.REST/API/relativity-environment/v1/workspace/" + workspaceArtifactId,
                "GET",
                new GenericType<String>() {
                });
        Workspace workspace = gson.fromJson(response, Workspace.class);
        LOGGER.info("Matched workspace: " + workspace.getName());
        return workspace.getName();
    }

    @Override
    public List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException {
        throw new IOException("Not Implemented");
    }

    /**
     * Lists every object of type 28 in the given workspace as name and artifact ID pairs. It uses
     * the shared paging loop. For example, with TotalCount 25000 it makes three requests, at start
     * 1, 10001 and 20001, and stops once the running total reaches 25000. An empty result with
     * TotalCount 0 stops after one request and returns an empty list.
     */
    @Override
    public List<EligibleObject> queryEligibleScripts(long workspaceArtifactId) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(28, workspaceArtifactId, null, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            // TotalCount is read from every page; the loop compares against the value from the
            // latest page.
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                // FieldValues index 0 holds the Name value because queryObjectManager requests
                // only that one field.
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            // Uses greater-than-or-equal so the loop also ends if more objects arrive than were
            // counted.
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            // Moves start by the objects actually received, not by PAGE_SIZE, so short pages do
            // not skip entries.
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Same paging loop as queryEligibleScripts, but over artifact type 1000011 inside the given
     * workspace. Each entry carries the Name value and the ArtifactID of one object.
     */
    @Override
    public List<EligibleObject> queryEligibleApplications(long workspaceArtifactId) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(1000011, workspaceArtifactId, null, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Same paging loop over artifact type 28, but at instance level: the null workspace ID makes
     * queryObjectManager use -1 in the path.
     */
    @Override
    public List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(28, null, null, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Imports a library script into a workspace and returns the new script's artifact ID, parsed
     * from the bare numeric reply. When an application ID is given, the request lists it as the
     * only entry of RelativityApplications; otherwise that key is sent as null.
     */
    @Override
    public Long importLibraryScript(Long workspaceArtifactId, Long libraryScriptArtifactId, Long applicationArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> scriptImportRequest = new HashMap<>();
        payload.put("ScriptImportRequest", scriptImportRequest);

        Map<String, Object> libraryScript = new HashMap<>();
        scriptImportRequest.put("LibraryScript", libraryScript);
        libraryScript.put("ArtifactID", libraryScriptArtifactId);

        // Sets the key to null first so it exists in the request even when no application is
        // given.
        scriptImportRequest.put("RelativityApplications", null);
        if (applicationArtifactId != null) {
            List<Object> applications = new ArrayList<>();
            Map<String, Object> relativityApplications = new HashMap<>();
            scriptImportRequest.put("RelativityApplications", applications);

            relativityApplications.put("ArtifactID", applicationArtifactId);
            applications.add(relativityApplications);
        }
        String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/import", "POST", payload, new GenericType<String>() {
        });
        return Long.parseLong(response);
    }

    /**
     * Lists instance-level objects of type 5 with the shared paging loop. The optional filter
     * comes from getConditionFromIdentifier; a null type or value returns all of them.
     */
    @Override
    public List<EligibleObject> queryEligibleClients(RelativityIdentifierType identifierType, String identifier) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(5, null, getConditionFromIdentifier(identifierType, identifier), start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Lists instance-level objects of type 8, optionally filtered by name or ID through
     * getConditionFromIdentifier. It is the multi-result counterpart of getWorkspaceArtifactId,
     * which demands a single exact match.
     */
    @Override
    public List<EligibleObject> queryEligibleWorkspaces(RelativityIdentifierType identifierType, String identifier) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(8, null, getConditionFromIdentifier(identifierType, identifier), start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Lists instance-level objects of type 3 with the shared paging loop. When a client ID is
     * given, only those whose Client field equals it are returned.
     */
    @Override
    public List<EligibleObject> queryEligibleGroups(Long clientArtifactID) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            // The client ID is compared as a bare number, unquoted, unlike the quoted values built
            // by getConditionFromIdentifier. For example, 1234 gives "'Client' == 1234". A null ID
            // sends no condition at all.
            String condition = clientArtifactID != null ? "'Client' == " + clientArtifactID : null;
            String response = queryObjectManager(3, null, condition, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Lists instance-level objects of type 6 with the shared paging loop, filtered by
     * getConditionFromIdentifier when a type and value are given.
     */
    @Override
    public List<EligibleObject> queryEligibleMattersNoWorkspace(RelativityIdentifierType identifierType, String identifier) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        int start = 1;
        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(6, null, getConditionFromIdentifier(identifierType, identifier), start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Pages through the dedicated eligible-clients endpoint of the groups service, not the object
     * query. Its request body has the same shape as queryObjectManager's, with type 5, a Name
     * field and no condition, and it is rebuilt for every page.
     */
    @Override
    public List<EligibleObject> queryEligibleGroupClients() throws IOException {
        int start = 1;
        int receivedResults = 0;
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        while (true) {
            Map<String, Object> payload = new HashMap<>();
            Map<String, Object> request = new HashMap<>();
            payload.put("request", request);

            Map<String, Object> objectType = new HashMap<>();
            request.put("ObjectType", objectType);
            objectType.put("ArtifactTypeID", 5);

            List<Object> fields = new ArrayList<>();
            request.put("Fields", fields);
            Map<String, Object> field = new HashMap<>();
            fields.add(field);
            field.put("Name", "Name");

            request.put("Condition", null);

            payload.put("start", start);
            payload.put("length", PAGE_SIZE);

            // This endpoint replies with a Values array of plain values, not FieldValues objects,
            // so the name is read directly from Values index 0.
            String response = callApi("/Relativity.Rest/API/Relativity.Groups/workspace/-1/Groups/query-eligible-clients", "POST", payload, new GenericType<String>() {
            });
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("Values");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Pages through the eligible-matters endpoint, sending a Fields list and an optional condition
     * but no ObjectType. The reply is parsed into EligibleSearchResult, whose FieldValues is a map
     * keyed by field name.
     */
    @Override
    public List<EligibleObject> queryEligibleMatters(RelativityIdentifierType identifierType, String identifier) throws IOException {
        int start = 1;
        int receivedResults = 0;
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        while (true) {
            Map<String, Object> payload = new HashMap<>();
            Map<String, Object> request = new HashMap<>();
            payload.put("request", request);

            List<Object> fields = new ArrayList<>();
            request.put("Fields", fields);
            Map<String, Object> field = new HashMap<>();
            fields.add(field);
            field.put("Name", "Name");

            // Uses the same identifier condition as the object-query listings, so NAME_LIKE
            // filtering works here as well.
            request.put("Condition", getConditionFromIdentifier(identifierType, identifier));

            payload.put("start", start);
            payload.put("length", PAGE_SIZE);

            String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/query-eligible-matters", "POST", payload, new GenericType<String>() {
            });
            EligibleSearchResult results = gson.fromJson(response, EligibleSearchResult.class);
            long resultsTotalCount = results.getTotalCount();
            for (EligibleResult result : results.getResults()) {
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setArtifactId(result.getArtifactId());
                eligibleObject.setName(result.getFieldValues().get("Name"));
                eligibleObjects.add(eligibleObject);
            }
            // ResultCount from the reply drives both the running total and the next start offset.
            receivedResults += results.getResultCount();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += results.getResultCount();
        }
        return eligibleObjects;
    }

    /**
     * Pages through the eligible-templates endpoint in the same way as queryEligibleMatters,
     * reading each template's Name from the FieldValues map. The running total is taken from the
     * size of the Results list.
     */
    @Override
    public List<EligibleObject> queryEligibleWorkspaceTemplates(RelativityIdentifierType identifierType, String identifier) throws IOException {
        int start = 1;
        int receivedResults = 0;
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        while (true) {
            Map<String, Object> payload = new HashMap<>();
            Map<String, Object> request = new HashMap<>();
            payload.put("request", request);

            List<Object> fields = new ArrayList<>();
            request.put("Fields", fields);
            Map<String, Object> field = new HashMap<>();
            fields.add(field);
            field.put("Name", "Name");

            request.put("Condition", getConditionFromIdentifier(identifierType, identifier));

            payload.put("start", start);
            payload.put("length", PAGE_SIZE);

            String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/query-eligible-templates", "POST", payload, new GenericType<String>() {
            });
            EligibleSearchResult results = gson.fromJson(response, EligibleSearchResult.class);
            for (EligibleResult result : results.getResults()) {
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setArtifactId(result.getArtifactId());
                eligibleObject.setName(result.getFieldValues().get("Name"));
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += results.getResults().size();
            if (receivedResults >= results.getTotalCount()) {
                break;
            }
            start += results.getResultCount();
        }
        return eligibleObjects;
    }

    /**
     * Fetches all eligible resource pools in one unpaged GET. An empty array is treated as an
     * error, so callers always receive at least one entry or an IOException.
     */
    @Override
    public List<EligibleObject> queryEligibleResourcePools() throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No resource pools available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Lists the SQL servers available to one resource pool, usually one chosen from
     * queryEligibleResourcePools. An empty list is reported as an IOException.
     */
    @Override
    public List<EligibleObject> queryEligibleSQLServers(long resourcePoolArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools/" + resourcePoolArtifactId + "/eligible-sql-servers", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No SQL servers available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Lists file repositories for the given resource pool. Like the other resource-pool lookups it
     * fails on an empty result instead of returning an empty list.
     */
    @Override
    public List<EligibleObject> queryEligibleFileRepositories(long resourcePoolArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools/" + resourcePoolArtifactId + "/eligible-file-repositories", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No file repositories available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Lists cache locations for the given resource pool. An empty array raises an IOException.
     */
    @Override
    public List<EligibleObject> queryEligibleCacheLocations(long resourcePoolArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-resource-pools/" + resourcePoolArtifactId + "/eligible-cache-locations", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No cache locations available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Lists the statuses a workspace can be given. An empty array raises an IOException.
     */
    @Override
    public List<EligibleObject> queryEligibleStatusesWorkspaces() throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-statuses", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No statuses available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Reads SQL full-text languages from the Languages array of the reply object. Unlike the other
     * eligible lookups, an empty array is returned as an empty list rather than raising an error.
     */
    @Override
    public List<EligibleObject> queryEligibleSqlLanguages() throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/eligible-sql-full-text-languages", "GET", new GenericType<String>() {
        });
        // Parsing into a raw Map makes Gson return JSON numbers as Double. The ID is therefore
        // read through its string form and truncated to long; for example, a Double of 7.0 gives
        // 7.
        Map responseMap = gson.fromJson(response, Map.class);
        ArrayList<Map<String, Object>> languages = (ArrayList<Map<String, Object>>) responseMap.get("Languages");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        languages.forEach(ele -> {
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId((long) Double.parseDouble(ele.get("ID").toString()));
            eligibleObject.setName((String) ele.get("Name"));
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Lists the statuses a client can be given, from the identity service at instance level
     * (workspace -1). An empty array raises an IOException.
     */
    @Override
    public List<EligibleObject> queryEligibleStatusesClients() throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-identity/v1/workspaces/-1/clients/eligible-statuses", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No statuses available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Lists the statuses a matter can be given at instance level. An empty array raises an
     * IOException.
     */
    @Override
    public List<EligibleObject> queryEligibleStatusesMatters() throws IOException {
        String response = callApi("/Relativity.rest/api/relativity-environment/v1/workspaces/-1/matters/eligible-statuses", "GET", new GenericType<String>() {
        });
        JsonArray array = gson.fromJson(response, JsonArray.class);
        if (array.size() == 0)
            throw new IOException("No statuses available");
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        array.forEach(ele -> {
            JsonObject object = ele.getAsJsonObject();
            EligibleObject eligibleObject = new EligibleObject();
            eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
            eligibleObject.setName(object.get("Name").getAsString());
            eligibleObjects.add(eligibleObject);
        });
        return eligibleObjects;
    }

    /**
     * Returns the server's default download handler URL. The reply arrives as a JSON string, so
     * every double-quote character is removed; for example, "\"abc\"" becomes "abc". A null reply
     * is passed through unchanged.
     */
    @Override
    public String queryDefaultDownloadHandlerUrl() throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/default-download-handler-url", "GET", new GenericType<String>() {
        });
        if (response != null)
            response = response.replace("\"", "");
        return response;
    }

    /**
     * Creates a workspace from previously looked-up artifact IDs and returns a map with
     * "artifactId" and "name", both as strings. It makes two requests in order: it first fetches
     * the default download handler URL, then posts the workspace request that includes it.
     */
    @Override
    public Map<String, Object> createRelativityWorkspace(String workspaceName, long matterArtifactId, long templateArtifactId, long resourcePoolArtifactId, long fileRepositoryArtifactId, long sqlServerArtifactId, long cacheLocationArtifactId, long workspaceStatusArtifactId, long sqlFullTextLanguage) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> workspaceRequest = new HashMap<>();

        // The download handler URL is fetched here, so a failure of that lookup aborts workspace
        // creation before anything is posted.
        workspaceRequest.put("DownloadHandlerUrl", queryDefaultDownloadHandlerUrl());
        workspaceRequest.put("Name", workspaceName);

        // Matter, template, resource pool, file repository, SQL server and cache location each use
        // the {"Secured": false, "Value": {"ArtifactID": id}} shape built by createRequestField.
        Map<String, Object> matter = createRequestField(matterArtifactId);
        workspaceRequest.put("Matter", matter);

        Map<String, Object> template = createRequestField(templateArtifactId);
        workspaceRequest.put("Template", template);

        Map<String, Object> resourcePool = createRequestField(resourcePoolArtifactId);
        workspaceRequest.put("ResourcePool", resourcePool);

        Map<String, Object> defaultFileRepository = createRequestField(fileRepositoryArtifactId);
        workspaceRequest.put("DefaultFileRepository", defaultFileRepository);

        Map<String, Object> sqlServer = createRequestField(sqlServerArtifactId);
        workspaceRequest.put("SqlServer", sqlServer);

        Map<String, Object> defaultCacheLocation = createRequestField(cacheLocationArtifactId);
        workspaceRequest.put("DefaultCacheLocation", defaultCacheLocation);

        // Status uses a flat {"ArtifactID": id} object, unlike the wrapped fields above.
        Map<String, Object> status = new HashMap<>();
        status.put("ArtifactID", workspaceStatusArtifactId);
        workspaceRequest.put("Status", status);

        // The full-text language is sent as a plain number, not wrapped.
        workspaceRequest.put("SqlFullTextLanguage", sqlFullTextLanguage);

        payload.put("workspaceRequest", workspaceRequest);

        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspace", "POST", payload, new GenericType<String>() {
        });

        // Reads ArtifactID with getAsString, so the numeric ID is returned in the map as text.
        JsonObject workspace = gson.fromJson(response, JsonObject.class);
        Map<String, Object> workspaceMap = new HashMap<>();
        workspaceMap.put("artifactId", workspace.get("ArtifactID").getAsString());
        workspaceMap.put("name", workspace.get("Name").getAsString());
        return workspaceMap;
    }

    /**
     * Creates a script in the workspace from raw script code, with no linked applications. It
     * returns the new script's artifact ID, parsed from the bare numeric reply; a non-numeric
     * reply fails with NumberFormatException.
     */
    @Override
    public long uploadCustomScript(long workspaceArtifactId, String scriptCode) throws IOException {
        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> scriptRequest = new HashMap<>();
        payload.put("ScriptRequest", scriptRequest);

        scriptRequest.put("RelativityApplications", null);
        scriptRequest.put("ScriptBody", scriptCode);

        String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts", "POST", payload, new GenericType<String>() {
        });
        return Long.parseLong(response);
    }

    /**
     * Starts a run of the given script and returns its run job ID, which readScriptOutput,
     * getScriptStatus and exportScript take. On failure it rewrites the error message so each line
     * naming a script parameter also shows that parameter's display value.
     */
    @Override
    public String queueScript(long workspaceArtifactId, long scriptId, Map<String, Object> parameters) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        // Inputs defaults to an empty list, so an empty parameter map still sends the key.
        payload.put("Inputs", new ArrayList<>());
        if (parameters.size() > 0) {
            payload.put("Inputs", buildScriptParameters(parameters));
        }
        // The time zone offset is always sent as 0.
        payload.put("TimeZoneOffset", 0);
        try {
            String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptId + "/run", "POST", payload, new GenericType<String>() {
            });
            JsonObject responseObject = gson.fromJson(response, JsonObject.class);
            return responseObject.get("RunJobID").getAsString();
        } catch (IOException e) {
            String message = e.getMessage();
            // A message with a single line is rethrown unchanged. Multi-line messages trigger an
            // extra request for the script's parameters, and a failure of that request replaces
            // the original error.
            String[] invalidInputs = message.split("\r\n");
            if (invalidInputs.length > 1) {
                List<RelativityScriptParameter> existingParameters = getRelativityScriptParameters(workspaceArtifactId, scriptId);
                for (int i = 0; i < invalidInputs.length; i++) {
                    String invalidField = invalidInputs[i];
                    // Lines starting with this prefix are left untouched and are not matched
                    // against parameters.
                    if (invalidField.startsWith("Cannot query Relativity API"))
                        continue;
                    for (RelativityScriptParameter parameter : existingParameters) {
                        // A line matches a parameter when it contains the identifier in single
                        // quotes. For example, a line containing 'Custodian' gets a space and that
                        // parameter's toDisplayValue() appended. A line mentioning several
                        // identifiers gets each of their display values in turn.
                        if (invalidField.contains("'" + parameter.getIdentifier() + "'")) {
                            invalidInputs[i] = invalidInputs[i] + " " + parameter.toDisplayValue();
                        }
                    }
                }
                message = String.join("\r\n", invalidInputs);
            }
            // The new exception carries the rewritten text as its message.
            throw new IOException(message);
        }
    }

    /**
     * Fetches the script's parameter definitions as an array and returns them as a fixed-size
     * list; queueScript uses it to annotate errors.
     */
    protected List<RelativityScriptParameter> getRelativityScriptParameters(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptArtifactId + "/parameters", "GET", new GenericType<String>() {
        });
        RelativityScriptParameter[] parameters = gson.fromJson(response, RelativityScriptParameter[].class);
        return Arrays.asList(parameters);
    }

    /**
     * Converts a map of identifier to value into the list of {"Identifier": key, "Value": value}
     * objects used as script inputs. The order follows the map's iteration order.
     */
    protected List<Object> buildScriptParameters(Map<String, Object> values) {
        List<Object> parameterValues = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Map<String, Object> parameter = new HashMap<>();
            parameter.put("Identifier", entry.getKey());
            parameter.put("Value", entry.getValue());
            parameterValues.add(parameter);
        }
        return parameterValues;
    }

    /**
     * Reads the result of a script run with two requests: first the run job record for Status and
     * ErrorMessage, then the exported results of the run's first action. The second reply is
     * stored as raw text, unparsed.
     */
    @Override
    public RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String runJobId) throws IOException {
        RelativityScriptDetails details = new RelativityScriptDetails();
        String scriptDetails = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId, "GET", new GenericType<String>() {
        });
        JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
        details.setStatus(scriptInfo.get("Status").getAsString());
        // A JSON null ErrorMessage becomes a Java null, not the text "null".
        details.setErrorMessage(scriptInfo.get("ErrorMessage").isJsonNull() ? null : scriptInfo.get("ErrorMessage").getAsString());

        // The export request asks for all columns through the "*" column name, with no condition
        // and no sorting.
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> actionExportRequest = new HashMap<>();
        payload.put("ActionExportRequest", actionExportRequest);

        Map<String, Object> queryRequest = new HashMap<>();
        actionExportRequest.put("QueryRequest", queryRequest);

        queryRequest.put("Condition", null);
        queryRequest.put("Sorts", null);
        List<String> cNames = new ArrayList<>();
        cNames.add("*");
        queryRequest.put("ColumnNames", cNames);

        // The results are taken from action index 0 only.
        String response = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId + "/actions/0/export-results", "POST", payload, new GenericType<String>() {});
        details.setResponseOutput(response);
        return details;
    }

    /**
     * Downloads a script run report as bytes and writes them to exportLocation, returning the
     * file's absolute path. The file type sent is the enum constant's name, for example the name
     * of whichever RelativityScriptExportType value is passed.
     */
    @Override
    public String exportScript(long workspaceArtifactId, String runJobId, RelativityScriptExportType exportType, String exportLocation) throws IOException {
        Path exportPath = Paths.get(exportLocation);
        // make sure the full hierarchy exists for this file
        Path parentFolderPath = exportPath.getParent();
        // Creates any missing parent folders before the request, so a nested target path works on
        // first use.
        if (!Files.exists(parentFolderPath)) {
            Files.createDirectories(parentFolderPath);
        }
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> scriptRequest = new HashMap<>();
        payload.put("ScriptExportRequest", scriptRequest);

        scriptRequest.put("FileType", exportType.name());
        byte[] readResponse = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId + "/export-report", "POST", payload, new GenericType<byte[]>() {
        });
        // FileOutputStream truncates an existing file, so a repeated export overwrites the
        // previous report.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(exportPath.toFile()))) {
            outputStream.write(readResponse);
        }
        return exportPath.toAbsolutePath().toString();
    }

    /**
     * Creates a client at instance level and returns its ArtifactID from the reply object. The
     * status is sent as a flat {"ArtifactID": id} object inside clientRequest.
     */
    @Override
    public Long createClient(String clientName, String clientNumber, String keywords, String notes, Long statusArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> clientRequest = new HashMap<>();
        payload.put("clientRequest", clientRequest);

        clientRequest.put("Name", clientName);
        clientRequest.put("Number", clientNumber);
        clientRequest.put("Keywords", keywords);
        clientRequest.put("Notes", notes);
        Map<String, Object> status = new HashMap<>();
        clientRequest.put("Status", status);
        status.put("ArtifactID", statusArtifactId);

        String response = callApi("/Relativity.Rest/API/relativity-identity/v1/workspaces/-1/clients", "POST", payload, new GenericType<String>() {
        });
        JsonObject responseObject = gson.fromJson(response, JsonObject.class);
        return responseObject.get("ArtifactID").getAsLong();
    }

    /**
     * Creates a group tied to a client and returns its ArtifactID from the reply object. The
     * client reference is wrapped as {"Value": {"ArtifactID": id}} without a Secured flag.
     */
    @Override
    public Long createGroup(String groupName, Long clientArtifactId, String keywords, String notes) throws IOException {
        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> groupRequest = new HashMap<>();
        payload.put("groupRequest", groupRequest);

        groupRequest.put("Name", groupName);
        groupRequest.put("Keywords", keywords);
        groupRequest.put("Notes", notes);

        Map<String, Object> client = new HashMap<>();
        groupRequest.put("Client", client);
        Map<String, Object> clientSecured = new HashMap<>();
        client.put("Value", clientSecured);
        clientSecured.put("ArtifactID", clientArtifactId);


        String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/", "POST", payload, new GenericType<String>() {
        });

        JsonObject responseObject = gson.fromJson(response, JsonObject.class);
        return responseObject.get("ArtifactID").getAsLong();
    }

    /**
     * Creates a matter under a client and returns its artifact ID, parsed from the bare numeric
     * reply. Status is sent with Secured false and a nested Value, while Client has only the
     * nested Value.
     */
    @Override
    public Long createMatter(String matterName, String matterNumber, String keywords, String notes, Long clientArtifactId, Long statusArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> matterRequest = new HashMap<>();
        payload.put("MatterRequest", matterRequest);

        matterRequest.put("Name", matterName);
        matterRequest.put("Number", matterNumber);
        matterRequest.put("Keywords", keywords);
        matterRequest.put("Notes", notes);

        Map<String, Object> status = new HashMap<>();
        matterRequest.put("Status", status);
        status.put("Secured", false);

        Map<String, Object> statusSecured = new HashMap<>();
        status.put("Value", statusSecured);
        statusSecured.put("ArtifactID", statusArtifactId);

        Map<String, Object> client = new HashMap<>();
        matterRequest.put("Client", client);

        Map<String, Object> clientSecured = new HashMap<>();
        client.put("Value", clientSecured);
        clientSecured.put("ArtifactID", clientArtifactId);

        String response = callApi("/Relativity.Rest/API/relativity-environment/v1/workspaces/-1/matters", "POST", payload, new GenericType<String>() {
        });
        LOGGER.error("Response: " + response);
        // The whole reply body must be a number; any other text fails with NumberFormatException
        // after the reply has been logged.
        return Long.parseLong(response);
    }

    /**
     * Builds the {"Secured": false, "Value": {"ArtifactID": id}} reference used by
     * createRelativityWorkspace. For example, 42 gives {"Secured": false, "Value": {"ArtifactID":
     * 42}}.
     */
    private Map<String, Object> createRequestField(long artifactId) {
        Map<String, Object> requestField = new HashMap<>();
        requestField.put("Secured", false);
        Map<String, Object> artifact = new HashMap<>();
        artifact.put("ArtifactID", artifactId);
        requestField.put("Value", artifact);
        return requestField;
    }

    /**
     * Deletes a script from the workspace; the reply is ignored.
     */
    @Override
    public void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
        callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/" + scriptArtifactId, "DELETE", new GenericType<String>() {
        });
    }

    /**
     * Runs one dtSearch index operation by posting to a path chosen from the action.
     */
    @Override
    public void runDtSearchIndexAction(Long workspaceArtifactId, Long searchProviderArtifactId, RelativityDtSearchIndexAction action) throws IOException {
        String dtSearchUrlSuffix = "";
        Map<String, Object> payload = new HashMap<>();
        // ACTIVATE and DEACTIVATE post an empty body; incremental build, compress and every other
        // constant send isActive true.
        switch (action) {
            case INCREMENTAL:
                payload.put("isActive", true);
                dtSearchUrlSuffix = "incremental-build-index";
                break;
            case ACTIVATE:
                dtSearchUrlSuffix = "activate-index";
                break;
            case COMPRESS:
                payload.put("isActive", true);
                dtSearchUrlSuffix = "compress-index";
                break;
            case DEACTIVATE:
                dtSearchUrlSuffix = "deactivate-index";
                break;
            // Any action not listed above, including one added later to the enum, runs a full
            // build.
            default:
                payload.put("isActive", true);
                dtSearchUrlSuffix = "full-build-index";
                break;
        }
        // For example, COMPRESS on workspace 10 and index 20 posts to
        // ".../workspaces/10/dtsearch-indexes/20/compress-index".
        String dtSearchUrl = "/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId + "/" + dtSearchUrlSuffix;
        callApi(dtSearchUrl, "POST", payload, new GenericType<String>() {
        });
    }

    /**
     * Lists artifact type 29 in the workspace with the shared paging loop, returning each entry's
     * Name and ArtifactID.
     */
    @Override
    public List<EligibleObject> getDtSearchIndexes(Long workspaceArtifactId) throws IOException {
        int start = 1;
        int receivedResults = 0;
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        while (true) {
            String response = queryObjectManager(29, workspaceArtifactId, null, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

    /**
     * Updates a dtSearch index from a JSON settings string. The string is parsed, combined with
     * the index's current state read from the server, and the combined object is sent with PUT
     * under dtSearchIndexRequest.
     */
    @Override
    public void updateDtSearchIndex(Long workspaceArtifactId, Long searchProviderArtifactId, String data) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        DtSearchIndex dtSearchIndexRequest = gson.fromJson(data, DtSearchIndex.class);
        // The current index is read before writing, so settings absent from data are taken from
        // the server's copy rather than sent empty.
        DtSearchIndex mergedDtSearchIndex = mergeDtSearchSettingWithOriginalIndex(workspaceArtifactId, searchProviderArtifactId, dtSearchIndexRequest);

        payload.put("dtSearchIndexRequest", mergedDtSearchIndex);

        String dtSearchUrl = "/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId;

        callApi(dtSearchUrl, "PUT", payload, new GenericType<String>() {
        });
    }

    /**
     * Reads the index as it is now, builds a new DtSearchIndex from it, and applies the requested
     * settings through DtSearchIndex.merge. The result is what updateDtSearchIndex sends.
     */
    private DtSearchIndex mergeDtSearchSettingWithOriginalIndex(Long workspaceArtifactId, Long dtSearchIndexArtifactId, DtSearchIndex updatedIndex) throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + dtSearchIndexArtifactId, "GET", new GenericType<String>() {
        });

        DtSearchIndex dtSearchIndex = gson.fromJson(response, DtSearchIndex.class);

        DtSearchIndex mergedSearchIndex = new DtSearchIndex(dtSearchIndex);
        mergedSearchIndex.merge(updatedIndex);
        return mergedSearchIndex;
    }


    /**
     * Returns the progress of the index's current job, parsed directly into IndexBuildProgress;
     * callers can poll this after runDtSearchIndexAction.
     */
    @Override
    public IndexBuildProgress getIndexBuildProgress(Long workspaceArtifactId, Long searchProviderArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/relativity-dtsearch/v1/workspaces/" + workspaceArtifactId + "/dtsearch-indexes/" + searchProviderArtifactId + "/index-job-progress", "GET", new GenericType<String>() {
        });
        return gson.fromJson(response, IndexBuildProgress.class);
    }

    /**
     * Reads only the Status of a script run job, the same record readScriptOutput reads first,
     * without exporting any results.
     */
    @Override
    public String getScriptStatus(Long workspaceArtifactId, String runJobId) throws IOException {
        String scriptDetails = callApi("/Relativity.Rest/api/relativity-extensibility/v1/workspaces/" + workspaceArtifactId + "/scripts/run-jobs/" + runJobId, "GET", new GenericType<String>() {
        });
        JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
        return scriptInfo.get("Status").getAsString();
    }

    /**
     * Reads which groups are enabled and disabled for a workspace into one list. Disabled groups
     * come first, flagged false, then enabled groups, flagged true. LastModified is kept so
     * setWorkspaceGroups can send it back.
     */
    @Override
    public WorkspaceGroups getWorkspaceGroups(Long workspaceArtifactId) throws IOException {
        WorkspaceGroups groups = new WorkspaceGroups();
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/GetWorkspaceGroupSelectorAsync", "POST", payload, new GenericType<String>() {
        });

        JsonObject obj = gson.fromJson(response, JsonObject.class);
        // This LastModified value is what setWorkspaceGroups sends back, so groups should be read
        // here before being changed and saved.
        String lastModified = obj.get("LastModified").getAsString();
        groups.setLastModified(lastModified);

        JsonArray disabledGroups = obj.getAsJsonArray("DisabledGroups");
        disabledGroups.forEach(item -> {
            JsonObject group = item.getAsJsonObject();
            Long artifactId = group.get("ArtifactID").getAsLong();
            String name = group.get("Name").getAsString();
            groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, false));
        });

        JsonArray enabledGroups = obj.getAsJsonArray("EnabledGroups");
        enabledGroups.forEach(item -> {
            JsonObject group = item.getAsJsonObject();
            Long artifactId = group.get("ArtifactID").getAsLong();
            String name = group.get("Name").getAsString();
            groups.getWorkspaceGroups().add(new WorkspaceGroup(name, artifactId, true));
        });

        return groups;
    }

    /**
     * Saves the enabled and disabled state of each group in the list, sending the LastModified
     * value from the earlier getWorkspaceGroups read.
     */
    @Override
    public void setWorkspaceGroups(Long workspaceArtifactId, WorkspaceGroups groups) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> groupSelector = new HashMap<>();
        payload.put("groupSelector", groupSelector);
        groupSelector.put("LastModified", groups.getLastModified());

        List<Map<String, Object>> disabledGroups = new ArrayList<>();
        List<Map<String, Object>> enabledGroups = new ArrayList<>();
        groupSelector.put("DisabledGroups", disabledGroups);
        groupSelector.put("EnabledGroups", enabledGroups);
        // Each group goes into exactly one of the two lists according to its enabled flag, sent as
        // just its ArtifactID.
        for (WorkspaceGroup workspaceGroup : groups.getWorkspaceGroups()) {
            Map<String, Object> artifactIdObject = new HashMap<>();
            artifactIdObject.put("ArtifactID", workspaceGroup.getArtifactId());
            if (workspaceGroup.getEnabled()) {
                enabledGroups.add(artifactIdObject);
            } else {
                disabledGroups.add(artifactIdObject);
            }
        }

        String response = callApi("/Relativity.REST/api/Relativity.Services.Permission.IPermissionModule/Permission%20Manager/AddRemoveWorkspaceGroupsAsync", "POST", payload, new GenericType<String>() {
        });
    }

    /**
     * Fetches every user in one unpaged GET and keeps each user's FullName, Email and ArtifactID.
     */
    @Override
    public List<RelativityBasicUser> queryUsers() throws IOException {

        String response = callApi("/Relativity.Rest/API/Relativity.Users/workspace/-1/users/retrieveall", "GET", new GenericType<String>() {
        });
        List<RelativityBasicUser> relativityBasicUserList = new ArrayList<>();

        JsonArray basicUsers = gson.fromJson(response, JsonArray.class);
        basicUsers.forEach(user -> {
            JsonObject obj = user.getAsJsonObject();
            RelativityBasicUser basicUser = new RelativityBasicUser();
            basicUser.setFullName(obj.get("FullName").getAsString());
            basicUser.setEmail(obj.get("Email").getAsString());
            basicUser.setArtifactId(obj.get("ArtifactID").getAsLong());
            relativityBasicUserList.add(basicUser);
        });

        return relativityBasicUserList;
    }

    /**
     * Fetches one user by artifact ID, parsed directly into RelativityUser.
     */
    @Override
    public RelativityUser getRelativityUserProperties(Long userId) throws IOException {
        String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userId, "GET", new GenericType<String>() {
        });
        return gson.fromJson(response, RelativityUser.class);
    }

    /**
     * Creates a user by sending the given object under UserRequest and returns the created user as
     * parsed from the reply.
     */
    @Override
    public RelativityUser createUser(RelativityUser relativityUser) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("UserRequest", relativityUser);
        String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users", "POST", payload, new GenericType<String>() {
        });
        return gson.fromJson(response, RelativityUser.class);
    }

    @Override
    public void deleteUser(Long userArtifactId) throws IOException {
        callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + userArtifactId, "DELETE", new GenericType<String>() {
        });
    }

    /**
     * Sends the given user object under UserRequest with PUT. This method sets no flag itself, so
     * the enabled state saved is whatever the passed object already holds.
     */
    @Override
    public void enableUser(RelativityUser relativityUser) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("UserRequest", relativityUser);
        String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + relativityUser.getArtifactId(), "PUT", payload, new GenericType<String>() {
        });
    }

    /**
     * Sends the same PUT as enableUser; the disabled state comes only from the object the caller
     * passes.
     */
    @Override
    public void disableUser(RelativityUser relativityUser) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("UserRequest", relativityUser);
        String response = callApi("/Relativity.REST/api/Relativity-Identity/v1/users/" + relativityUser.getArtifactId(), "PUT", payload, new GenericType<String>() {
        });
    }

    /**
     * Adds users to a group by posting their artifact IDs; only each user's ArtifactID is sent.
     */
    @Override
    public void addUsersToGroup(Long groupArtifactId, List<RelativityBasicUser> userObjects) throws IOException {
        // Send the group artifact ID and a list of users to add
        Map<String, Object> payload = new HashMap<>();
        List<Object> users = new ArrayList<>();
        payload.put("users", users);

        for (RelativityBasicUser user : userObjects) {
            Map<String, Object> userArtifactId = new HashMap<>();
            userArtifactId.put("ArtifactID", user.getArtifactId());
            users.add(userArtifactId);
        }

        callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/" + groupArtifactId + "/members", "POST", payload, new GenericType<String>() {
        });
    }

    /**
     * Removes users from a group with the same body shape as addUsersToGroup, sent with DELETE.
     */
    @Override
    public void removeUsersFromGroup(Long groupArtifactId, List<RelativityBasicUser> userObjects) throws IOException {
        // Send the group artifact ID and a list of users to remove
        Map<String, Object> payload = new HashMap<>();
        List<Object> users = new ArrayList<>();
        payload.put("users", users);

        for (RelativityBasicUser user : userObjects) {
            Map<String, Object> userArtifactId = new HashMap<>();
            userArtifactId.put("ArtifactID", user.getArtifactId());
            users.add(userArtifactId);
        }

        callApi("/Relativity.REST/api/Relativity-Identity/v1/groups/" + groupArtifactId + "/members", "DELETE", payload, new GenericType<String>() {
        });
    }

    /**
     * Pages through a group's members, requesting only the E-mail Address field. Each member's
     * name in the result therefore holds that address, read from Values index 0.
     */
    @Override
    public List<EligibleObject> queryGroupMembers(Long groupArtifactId) throws IOException {
        List<EligibleObject> eligibleObjects = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> request = new HashMap<>();
        payload.put("request", request);

        List<Object> fields = new ArrayList<>();
        request.put("Fields", fields);
        Map<String, Object> field = new HashMap<>();
        fields.add(field);
        field.put("Name", "E-mail Address");

        request.put("Condition", null);
        // The payload map is built once and reused for every page; only start changes between
        // requests.
        payload.put("length", PAGE_SIZE);

        int start = 1;
        int receivedResults = 0;

        while (true) {

            payload.put("start", start);

            String response = callApi("Relativity.REST/api/Relativity-Identity/v1/groups/" + groupArtifactId + "/query-members", "POST", payload, new GenericType<String>() {
            });
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("Values");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(fieldValuesArray.get(0).getAsString());
                eligibleObject.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                eligibleObjects.add(eligibleObject);
            }
            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }
            start += objectsArray.size();
        }
        return eligibleObjects;
    }

}
