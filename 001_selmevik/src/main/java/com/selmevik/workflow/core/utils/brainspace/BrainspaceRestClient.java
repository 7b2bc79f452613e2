/*
 * Wraps one JAX-RS client, built once in the constructor and reused for every call. Each public
 * method builds a path under apiUrl and sends it through callText, which adds the key header and
 * turns non-2xx statuses and transport failures into IOException. The body is then parsed with
 * Gson into BrainspaceObject, tag definitions or raw maps. Lookups by identifier fetch the whole
 * list, filter it locally with match and then require exactly one hit.
 */
package com.selmevik.workflow.core.utils.brainspace;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceIdentifierType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client of the Brainspace REST API (JSON, key in the X-API-Key header) for datasets, groups,
 * builds and choice tags. With a certificate fingerprint, a server certificate with that
 * fingerprint is trusted as well as those the JVM trusts.
 */
public class BrainspaceRestClient {
    /**
     * Gson type tokens keep the generic list types at runtime; DATASET_LIST is reused for groups
     * and notebooks, since each of those is read as an id and a name.
     */
    private static final Type DATASET_LIST = new TypeToken<List<BrainspaceObject>>() {}.getType();
    private static final Type DOCUMENT_LIST = new TypeToken<List<Map<String, Object>>>() {}.getType();
    private static final Type TAG_LIST = new TypeToken<List<BrainspaceTagDefinition>>() {}.getType();

    private final String apiUrl;
    private final String apiKey;
    private final Client client;
    private final Gson gson = new Gson();

    public BrainspaceRestClient(String apiUrl, String apiKey, String certificateFingerprint) throws IOException {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        ClientBuilder clientBuilder = ClientBuilder.newBuilder();
        // A null, empty or whitespace-only fingerprint counts as none and leaves the builder's
        // default SSL setup.
        if (certificateFingerprint != null && certificateFingerprint.trim().length() > 0) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers and a null random source leave those parts to the JVM
                // defaults; only the trust manager, built from the trimmed fingerprint, is custom.
                sslContext.init(null, new TrustManager[] {DropwizardRestClientFactory.getTrustManager(Set.of(certificateFingerprint.trim()))}, null);
                clientBuilder.sslContext(sslContext);
            } catch (GeneralSecurityException e) {
                // Algorithm and initialisation errors are rethrown as IOException, so the
                // constructor has one checked failure type.
                throw new IOException(e);
            }
        }
        client = clientBuilder.build();
    }

    public String getVersion() throws IOException {
        // The body must be a JSON object with a "version" member.
        return call("/version", "GET", null).get("version").getAsString();
    }

    public BrainspaceObject getDataset(BrainspaceIdentifierType identifierType, String identifier) throws IOException, BrainspaceDatasetDoesNotExistException {
        List<BrainspaceObject> matches = match(gson.fromJson(callText("/datasets", "GET", null), DATASET_LIST), identifierType, identifier);
        // Zero matches and several matches both fail; for example, a NAME_REGEX of "Test.*" that
        // fits two datasets gives the message "2 datasets match Test.*".
        if (matches.size() != 1) {
            throw new BrainspaceDatasetDoesNotExistException(matches.size() + " datasets match " + identifier);
        }
        return matches.get(0);
    }

    public BrainspaceObject getGroup(BrainspaceIdentifierType identifierType, String identifier) throws IOException, BrainspaceGroupDoesNotExistException {
        // Groups use the same list shape and the same matching rules as datasets.
        List<BrainspaceObject> matches = match(gson.fromJson(callText("/groups", "GET", null), DATASET_LIST), identifierType, identifier);
        if (matches.size() != 1) {
            throw new BrainspaceGroupDoesNotExistException(matches.size() + " groups match " + identifier);
        }
        return matches.get(0);
    }

    /**
     * Clones the source dataset under the new name, optionally with its groups, and adds it to the
     * group when one is given.
     */
    public BrainspaceObject cloneDataset(String name, BrainspaceObject sourceDataset, boolean copyGroups, BrainspaceObject group) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("name", name);
        request.put("copyGroups", copyGroups);
        // groupId is sent only when a group is given, while copyGroups is always sent.
        if (group != null) {
            request.put("groupId", group.getId());
        }
        return gson.fromJson(callText("/datasets/" + sourceDataset.getId() + "/clone", "POST", request), BrainspaceObject.class);
    }

    /**
     * The dataset's state, such as CREATED, BUILDING, COMPLETED or FAILED.
     */
    public String getDatasetBuildState(Integer datasetId) throws IOException {
        // Reads the "status" member of the JSON object returned for the dataset.
        return call("/datasets/" + datasetId + "/status", "GET", null).get("status").getAsString();
    }

    public void submitDataset(Integer datasetId) throws IOException {
        // An empty map rather than null is passed, so the POST carries the JSON body "{}"; with
        // null, callText would send no entity at all.
        callText("/datasets/" + datasetId + "/build", "POST", new HashMap<>());
    }

    /**
     * The dataset's choice tags (single and multiple choice).
     */
    public List<BrainspaceTagDefinition> getAllChoiceTags(Integer datasetId) throws IOException {
        List<BrainspaceTagDefinition> tags = gson.fromJson(callText("/datasets/" + datasetId + "/tags", "GET", null), TAG_LIST);
        // Keeps only tags whose type ends in "CHOICE", so SINGLE_CHOICE and MULTI_CHOICE pass, and
        // tags with a null type are dropped.
        return tags.stream().filter(tag -> tag.getTagType() != null && tag.getTagType().endsWith("CHOICE")).collect(Collectors.toList());
    }

    public BrainspaceTagDefinition createSingleChoiceTag(Integer datasetId, String name, Set<String> choices) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("name", name);
        request.put("tagType", "SINGLE_CHOICE");
        // Each new choice has only its value set; Gson leaves out its null id, so only the value
        // goes into the request.
        request.put("choices", choices.stream().map(BrainspaceTagChoice::new).collect(Collectors.toList()));
        return gson.fromJson(callText("/datasets/" + datasetId + "/tags", "POST", request), BrainspaceTagDefinition.class);
    }

    /**
     * Adds the new choices to the tag and returns the tag as updated.
     */
    public BrainspaceTagDefinition updateTag(Integer datasetId, BrainspaceTagDefinition tag, Set<String> newChoices) throws IOException {
        // The existing choices are copied first, so they are sent again with their ids, and the
        // new values are appended without ids. A new value equal to an existing one is not
        // filtered out.
        List<BrainspaceTagChoice> choices = new ArrayList<>(tag.getChoices());
        newChoices.forEach(choice -> choices.add(new BrainspaceTagChoice(choice)));
        Map<String, Object> request = new HashMap<>();
        request.put("name", tag.getName());
        request.put("tagType", tag.getTagType());
        request.put("choices", choices);
        // Sends the name, the type and the full merged choice list to the tag's own path with PUT.
        return gson.fromJson(callText("/datasets/" + datasetId + "/tags/" + tag.getId(), "PUT", request), BrainspaceTagDefinition.class);
    }

    /**
     * Sets the choice on the document whose key is the Nuix item GUID.
     */
    public void tagItem(Integer datasetId, String documentKey, Long choiceId) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("choiceId", choiceId);
        // The document key is placed in the path as given, without any encoding.
        callText("/datasets/" + datasetId + "/documents/" + documentKey + "/tags", "POST", request);
    }

    /**
     * Adds the documents to the dataset, or updates those whose key is already there. Each
     * document maps Brainspace field names to values.
     */
    public void importDocuments(Integer datasetId, List<Map<String, Object>> documents) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("documents", documents);
        // All documents go in one request, with no batching or size limit applied here.
        callText("/datasets/" + datasetId + "/documents", "POST", request);
    }

    public BrainspaceObject getNotebook(Integer datasetId, BrainspaceIdentifierType identifierType, String identifier) throws IOException {
        List<BrainspaceObject> matches = match(gson.fromJson(callText("/datasets/" + datasetId + "/notebooks", "GET", null), DATASET_LIST), identifierType, identifier);
        if (matches.size() != 1) {
            // Unlike datasets and groups, a missing or ambiguous notebook is reported as a plain
            // IOException.
            throw new IOException(matches.size() + " notebooks match " + identifier);
        }
        return matches.get(0);
    }

    /**
     * The documents of the dataset, or of one of its notebooks when notebookId is set, each with
     * its "key", the requested "fields", its "tags" (tag name to choice values) and its
     * "classifierScores" (classifier name to score).
     */
    public List<Map<String, Object>> getDocuments(Integer datasetId, Integer notebookId, List<String> fieldNames) throws IOException {
        Map<String, Object> request = new HashMap<>();
        request.put("fields", fieldNames);
        request.put("includeTags", true);
        request.put("includeClassifierScores", true);
        // For example, dataset 5 with notebook 9 gives /datasets/5/notebooks/9/documents/search,
        // and a null notebookId gives /datasets/5/documents/search.
        String path = "/datasets/" + datasetId + (notebookId == null ? "" : "/notebooks/" + notebookId) + "/documents/search";
        // The values are parsed into Gson's untyped forms, so JSON numbers arrive as Double and
        // nested objects arrive as maps.
        return gson.fromJson(callText(path, "POST", request), DOCUMENT_LIST);
    }

    private static List<BrainspaceObject> match(List<BrainspaceObject> objects, BrainspaceIdentifierType identifierType, String identifier) {
        List<BrainspaceObject> matches = new ArrayList<>();
        // The pattern is compiled once, before the loop, and only for NAME_REGEX; an invalid
        // pattern throws PatternSyntaxException before any object is checked.
        Pattern pattern = identifierType == BrainspaceIdentifierType.NAME_REGEX ? Pattern.compile(identifier) : null;
        for (BrainspaceObject object : objects) {
            boolean matched;
            switch (identifierType) {
                case ID:
                    // Compares text: the trimmed identifier against the decimal form of the id. So
                    // " 42 " matches id 42 but "042" does not, and a null id becomes "null".
                    matched = String.valueOf(object.getId()).equals(identifier.trim());
                    break;
                case NAME:
                    // Exact, case-sensitive comparison, and the identifier is not trimmed here.
                    matched = identifier.equals(object.getName());
                    break;
                default:
                    // Uses the pattern compiled above, which is set only for NAME_REGEX. matches()
                    // needs the whole name to fit, so "Test" does not match "Test set".
                    matched = object.getName() != null && pattern.matcher(object.getName()).matches();
            }
            if (matched) {
                matches.add(object);
            }
        }
        return matches;
    }

    private JsonObject call(String path, String method, Object request) throws IOException {
        // Used where the body is a single JSON object whose members are read one by one.
        return gson.fromJson(callText(path, method, request), JsonObject.class);
    }

    /**
     * Sends the request and returns the body; any status other than 2xx is an IOException with the
     * status and body.
     */
    private String callText(String path, String method, Object request) throws IOException {
        try {
            // The path is appended to apiUrl as plain text; for example, apiUrl ".../api" with
            // "/version" gives ".../api/version".
            Invocation.Builder builder = client.target(apiUrl + path).request(MediaType.APPLICATION_JSON).header("X-API-Key", apiKey);
            // Without a request object the method is sent with no body, as every GET here is.
            Response response = request == null ? builder.method(method)
                    : builder.method(method, Entity.entity(gson.toJson(request), MediaType.APPLICATION_JSON));
            // The body is read before the status is checked, so an error message can include it.
            String body = response.readEntity(String.class);
            // Integer division keeps 200 to 299: 204 / 100 is 2, while 404 / 100 is 4 and fails.
            if (response.getStatus() / 100 != 2) {
                throw new IOException("HTTP/" + response.getStatus() + " " + body);
            }
            return body;
        } catch (javax.ws.rs.ProcessingException e) {
            // Connection and TLS failures arrive as ProcessingException; the text of the cause,
            // when there is one, becomes the message.
            throw new IOException(e.getCause() != null ? e.getCause().toString() : e.toString(), e);
        }
    }
}
