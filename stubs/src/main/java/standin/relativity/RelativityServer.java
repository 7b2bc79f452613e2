/*
 * Imitates the server's HTTP interfaces from memory. handle checks Basic credentials, folds the
 * path to lower case and, holding the server's lock, passes it to route. route matches the method
 * and path against regexes and dispatches to helpers. Those helpers read and change one map of
 * Artifact records keyed by id, each with a loose property map. Long-running work, such as index
 * builds and script runs, does not advance over time: it moves one step each time its progress is
 * read.
 */
package standin.relativity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Stand-in (replacement) for a Relativity server, for the workflow core's Relativity operations and
 * for the RelativityClient.exe replacement ({@link RelativityClientExe}). Plain HTTP; the REST v1,
 * REST Server 2021 and RSAPI calls the code makes, matched case-insensitively, answered from the
 * state kept in memory: instance version, workspaces (a template to clone from), resource pools,
 * statuses, folders, clients, matters, groups and members, workspace group access, users, library and
 * workspace scripts with run jobs, applications, dtSearch indexes with builds, fields and documents.
 * Loaded natives and images are copied into the data folder.
 *
 * <pre>java -cp 'dist/lib/*' standin.relativity.RelativityServer PORT DATA_FOLDER [USER PASSWORD]</pre>
 */
public class RelativityServer {

    public static final int WORKSPACE = 8, CLIENT = 5, MATTER = 6, GROUP = 3, SCRIPT = 28, APPLICATION = 1000011,
            DTSEARCH = 29, FOLDER = 9, FIELD = 14, DOCUMENT = 10, USER = 2, STATUS = 7, POOL = 1000012,
            SQL_SERVER = 1000013, FILE_REPOSITORY = 1000014, CACHE_LOCATION = 1000015, RUN_JOB = 1000016;

    /** An artifact: its id, type, workspace (-1 for the instance), name and other properties. */
    public static class Artifact {
        public long id;
        int type;
        public long workspace;
        public String name;
        Map<String, Object> props = new LinkedHashMap<>();

        public Object get(String key) {
            return props.get(key);
        }

        long number(String key) {
            Object value = props.get(key);
            return value == null ? 0 : ((Number) value).longValue();
        }
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Every version call answers with this same fixed string, while a real instance reports the
     * version it actually has installed.
     */
    final String version = "12.3.857.3";
    final String username;
    final String password;
    final Path data;
    final AtomicLong ids = new AtomicLong(1015000);
    final Map<Long, Artifact> artifacts = new LinkedHashMap<>();
    final Gson gson = new GsonBuilder().serializeNulls().create();
    HttpServer server;

    public RelativityServer(Path data, String username, String password) {
        this.data = data;
        this.username = username;
        this.password = password;
        // What an installed instance has before anyone uses it: a template workspace with its fields,
        // folder root, dtSearch index and application; one resource pool; statuses; the admin user;
        // a library script.
        for (String status : List.of("Active", "Inactive")) {
            add(STATUS, -1, status).props.put("kind", "workspace");
            add(STATUS, -1, status).props.put("kind", "client");
            add(STATUS, -1, status).props.put("kind", "matter");
        }
        Artifact pool = add(POOL, -1, "Default");
        add(SQL_SERVER, -1, "SQL01").props.put("pool", pool.id);
        add(FILE_REPOSITORY, -1, "\\\\files\\repository").props.put("pool", pool.id);
        add(CACHE_LOCATION, -1, "\\\\files\\cache").props.put("pool", pool.id);
        Artifact client = add(CLIENT, -1, "Relativity Template");
        Artifact matter = add(MATTER, -1, "Relativity Template");
        matter.props.put("Client", client.id);
        Artifact admins = add(GROUP, -1, "System Administrators");
        admins.props.put("Client", client.id);
        Artifact admin = newUser(username, "Relativity", "Admin", client.id);
        members(admins).add(admin.id);
        Artifact template = newWorkspace("New Case Template", matter.id);
        template.props.put("template", true);
        for (String field : List.of("Control Number", "Extracted Text", "File Name", "Custodian", "Group Identifier")) {
            add(FIELD, template.id, field).props.put("IsIdentifier", field.equals("Control Number"));
        }
        add(DTSEARCH, template.id, "All Documents dtSearch").props.put("Active", true);
        add(APPLICATION, template.id, "Imaging");
        Artifact script = add(SCRIPT, -1, "Document Count");
        script.props.put("Description", "Counts the workspace's documents, or those with a value in the field given");
        script.props.put("Input", "Field");
    }

    synchronized Artifact add(int type, long workspace, String name) {
        Artifact artifact = new Artifact();
        artifact.id = ids.incrementAndGet();
        artifact.type = type;
        artifact.workspace = workspace;
        artifact.name = name;
        artifacts.put(artifact.id, artifact);
        return artifact;
    }

    Artifact newUser(String email, String firstName, String lastName, long client) {
        Artifact user = add(USER, -1, lastName + ", " + firstName);
        user.props.put("EmailAddress", email);
        user.props.put("FirstName", firstName);
        user.props.put("LastName", lastName);
        user.props.put("Client", client);
        user.props.put("Type", "Internal");
        user.props.put("RelativityAccess", true);
        return user;
    }

    Artifact newWorkspace(String name, long matter) {
        Artifact workspace = add(WORKSPACE, -1, name);
        workspace.props.put("Matter", matter);
        workspace.props.put("Client", artifact(matter).get("Client"));
        workspace.props.put("Status", find(STATUS, -1, "Active").id);
        workspace.props.put("groups", new ArrayList<Long>());
        workspace.props.put("LastModified", Instant.now().toString());
        Artifact root = add(FOLDER, workspace.id, name);
        root.props.put("parent", 0L);
        workspace.props.put("root", root.id);
        return workspace;
    }

    @SuppressWarnings("unchecked")
    static List<Long> members(Artifact artifact) {
        return (List<Long>) artifact.props.computeIfAbsent("members", key -> new ArrayList<Long>());
    }

    public synchronized List<Artifact> all(int type, long workspace) {
        return artifacts.values().stream().filter(a -> a.type == type && a.workspace == workspace).collect(Collectors.toList());
    }

    /** The artifacts of a type in a workspace, or in every workspace for the instance (-1). */
    synchronized List<Artifact> within(int type, long workspace) {
        return artifacts.values().stream().filter(a -> a.type == type && (workspace == -1 || a.workspace == workspace)).collect(Collectors.toList());
    }

    public Artifact find(int type, long workspace, String name) {
        return all(type, workspace).stream().filter(a -> a.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    synchronized Artifact artifact(long id) {
        return artifacts.get(id);
    }

    Artifact artifact(long id, int type) throws Failure {
        Artifact artifact = artifact(id);
        if (artifact == null || artifact.type != type) {
            throw new Failure(404, "Artifact " + id + " does not exist or is not of the expected type");
        }
        return artifact;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: RelativityServer PORT DATA_FOLDER [USER PASSWORD]");
            System.exit(2);
        }
        Path data = Files.createDirectories(Paths.get(args[1]));
        RelativityServer relativity = new RelativityServer(data, args.length > 2 ? args[2] : "relativity.admin@example.com",
                args.length > 3 ? args[3] : "Test1234!");
        relativity.start(Integer.parseInt(args[0]));
        System.out.println("Relativity stand-in on http://localhost:" + args[0] + " (user " + relativity.username + "), data in " + data);
    }

    // ---- HTTP ----

    void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            // Only the single username and password given at startup authenticate, so users
            // created through the users endpoints can never sign in here, as they could on a real
            // instance.
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                throw new Failure(401, "Invalid credentials");
            }
            // The code asks for "//Relativity.Rest/...", which reads as a URI with an authority: put it back into the path.
            java.net.URI uri = exchange.getRequestURI();
            String path = ((uri.getAuthority() != null ? "/" + uri.getAuthority() : "") + uri.getPath()).toLowerCase().replaceAll("/+", "/").replaceAll("/$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            Object result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), request, exchange);
            }
            answer = result instanceof byte[] ? (byte[]) result : gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        } catch (Failure e) {
            status = e.status;
            answer = gson.toJson(Map.of("Message", e.getMessage(), "ErrorType", "Relativity.Services.Exceptions.ServiceException"))
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = gson.toJson(Map.of("Message", String.valueOf(e), "ErrorType", "System.Exception")).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    Matcher matcher;

    boolean is(String method, String wanted, String path, String regex) {
        matcher = Pattern.compile(regex).matcher(path);
        return method.equals(wanted) && matcher.matches();
    }

    long group(int group) {
        return Long.parseLong(matcher.group(group));
    }

    static final String REST = "/relativity\\.rest/api/", ENV = REST + "relativity-environment/v1/workspace",
            IDENTITY = REST + "relativity-identity/v1/", SCRIPTS = REST + "(?:relativity-extensibility/v1/workspaces|relativity\\.scripts/workspace)/(-?\\d+)/scripts",
            DTSEARCH_INDEX = REST + "(?:relativity-dtsearch/v1/workspaces|relativity\\.compute\\.dtsearchindexes/workspace)/(\\d+)/(?:dtsearch-indexes|dtsearchindexes)/(\\d+)";

    Object route(String m, String p, String query, JsonObject r, HttpExchange exchange) throws Exception {
        if (is(m, "POST", p, REST + "relativity\\.services\\.instancedetails\\.iinstancedetailsmodule/instancedetailsservice/getrelativityversionasync")) {
            return version;
        } else if (is(m, "GET", p, "/relativity\\.rest/rsapi")) {
            return Map.of("ServiceName", "Relativity REST API", "Version", version);
        } else if (is(m, "POST", p, REST + "(?:relativity\\.objectmanager/v1|relativity\\.objects)/workspace/(-?\\d+)/object/query")) {
            return objectQuery(group(1), r);
        } else if (is(m, "POST", p, REST + "relativity\\.services\\.folder\\.ifoldermodule/folder manager/(\\w+)")) {
            return folders(matcher.group(1), r);
        } else if (is(m, "GET", p, ENV + "/(\\d+)")) {
            return workspaceProperties(artifact(group(1), WORKSPACE));
        } else if (is(m, "GET", p, "/relativity\\.rest/relativity/workspace/(\\d+)")) {
            Artifact workspace = artifact(group(1), WORKSPACE);
            Map<String, Object> answer = workspaceProperties(workspace);
            answer.put("Artifact ID", workspace.id);
            answer.put("Relativity Text Identifier", workspace.name);
            return answer;
        } else if (is(m, "POST", p, "/relativity\\.rest/relativity/workspace/queryresult")) {
            Matcher condition = Pattern.compile("'Relativity Text Identifier' == '(.*)'", Pattern.CASE_INSENSITIVE).matcher(string(r, "condition"));
            String name = condition.matches() ? StringEscapeUtils.unescapeJava(condition.group(1)) : null;
            List<Map<String, Object>> results = all(WORKSPACE, -1).stream().filter(w -> name == null || w.name.equalsIgnoreCase(name))
                    .map(w -> Map.<String, Object>of("Artifact ID", w.id, "Relativity Text Identifier", w.name)).collect(Collectors.toList());
            return Map.of("TotalResultCount", results.size(), "ResultCount", results.size(), "Results", results);
        } else if (is(m, "GET", p, "/relativity\\.rest/workspace/(\\d+)/document")) {
            return documentPage(artifact(group(1), WORKSPACE), query, exchange);
        } else if (is(m, "GET", p, REST + "relativity-object-model/v1/workspaces/(\\d+)/fields/(\\d+)")) {
            Artifact field = artifact(group(2), FIELD);
            return Map.of("ObjectIdentifier", Map.of("ArtifactID", field.id, "Name", field.name), "IsIdentifier", field.get("IsIdentifier"));
        } else if (is(m, "POST", p, ENV + "/query-eligible-templates")) {
            List<Artifact> templates = conditioned(all(WORKSPACE, -1).stream().filter(w -> w.get("template") != null).collect(Collectors.toList()), r);
            List<Object> objects = templates.stream().map(t -> Map.of("ArtifactID", t.id, "Values", List.of(t.name))).collect(Collectors.toList());
            return Map.of("ResultCount", objects.size(), "TotalCount", objects.size(), "Fields", List.of(Map.of("Name", "Name")), "Objects", objects);
        } else if (is(m, "GET", p, ENV + "/eligible-resource-pools")) {
            return choices(all(POOL, -1));
        } else if (is(m, "GET", p, ENV + "/eligible-resource-pools/(\\d+)/eligible-(sql-servers|file-repositories|cache-locations)")) {
            int type = matcher.group(2).startsWith("sql") ? SQL_SERVER : matcher.group(2).startsWith("file") ? FILE_REPOSITORY : CACHE_LOCATION;
            long pool = group(1);
            return choices(all(type, -1).stream().filter(a -> a.number("pool") == pool).collect(Collectors.toList()));
        } else if (is(m, "GET", p, ENV + "/eligible-statuses")) {
            return statuses("workspace");
        } else if (is(m, "GET", p, ENV + "/eligible-sql-full-text-languages")) {
            return Map.of("Languages", List.of(Map.of("ID", 1033, "Name", "English")));
        } else if (is(m, "GET", p, ENV + "/default-download-handler-url")) {
            return "Relativity.Distributed";
        } else if (is(m, "POST", p, ENV)) {
            return createWorkspace(object(r, "workspaceRequest"));
        } else if (is(m, "GET", p, IDENTITY + "workspaces/-1/clients/eligible-statuses")
                || is(m, "POST", p, REST + "relativity\\.services\\.client\\.iclientmodule/client manager/getstatuschoicesforclientasync")) {
            return statuses("client");
        } else if (is(m, "POST", p, IDENTITY + "workspaces/-1/clients")) {
            return Map.of("ArtifactID", createClient(object(r, "clientRequest")));
        } else if (is(m, "POST", p, REST + "relativity\\.services\\.client\\.iclientmodule/client manager/createsingleasync")) {
            return createClient(object(r, "clientDTO"));
        } else if (is(m, "GET", p, REST + "relativity-environment/v1/workspaces/-1/matters/eligible-statuses")
                || is(m, "GET", p, REST + "relativity\\.matters/workspace/-1/availablestatuses")) {
            return statuses("matter");
        } else if (is(m, "POST", p, REST + "(?:relativity-environment/v1/workspaces|relativity\\.matters/workspace)/-1/matters")) {
            JsonObject request = object(r, "MatterRequest");
            unique(MATTER, -1, string(request, "Name"));
            Artifact client = artifact(id(request, "Client"), CLIENT);
            Artifact matter = add(MATTER, -1, string(request, "Name"));
            matter.props.put("Client", client.id);
            matter.props.put("Status", artifact(id(request, "Status"), STATUS).id);
            copy(request, matter, "Number", "Keywords", "Notes");
            return matter.id;
        } else if (is(m, "POST", p, IDENTITY + "groups")) {
            JsonObject request = object(r, "groupRequest");
            unique(GROUP, -1, string(request, "Name"));
            Artifact client = artifact(id(request, "Client"), CLIENT);
            Artifact group = add(GROUP, -1, string(request, "Name"));
            group.props.put("Client", client.id);
            copy(request, group, "Keywords", "Notes");
            return Map.of("ArtifactID", group.id, "Name", group.name);
        } else if (p.matches(SCRIPTS + ".*")) {
            return scripts(m, p, r);
        } else if (is(m, "POST", p, DTSEARCH_INDEX + "/([a-z-]+)")) {
            Artifact index = artifact(group(2), DTSEARCH);
            String action = matcher.group(3).replace("-", "");
            if (action.endsWith("buildindex")) {
                index.props.put("stage", 0);
                index.props.put("build", action.startsWith("full") ? "Full build" : "Incremental build");
            } else if (action.equals("compressindex")) {
                index.props.put("stage", 0);
                index.props.put("build", "Compress");
            } else if (action.equals("activateindex") || action.equals("deactivateindex")) {
                index.props.put("Active", action.equals("activateindex"));
            } else {
                throw new Failure(404, "Unknown dtSearch action " + action);
            }
            return "";
        } else if (is(m, "GET", p, DTSEARCH_INDEX + "/(?:index-job-progress|indexjobprogress)")) {
            return buildProgress(artifact(group(2), DTSEARCH));
        } else if (is(m, "POST", p, REST + "relativity\\.services\\.permission\\.ipermissionmodule/permission manager/getworkspacegroupselectorasync")) {
            Artifact workspace = artifact(id(r, "workspaceArtifactID"), WORKSPACE);
            List<Long> enabled = groups(workspace);
            List<Object> on = new ArrayList<>(), off = new ArrayList<>();
            for (Artifact group : all(GROUP, -1)) {
                (enabled.contains(group.id) ? on : off).add(Map.of("ArtifactID", group.id, "Name", group.name));
            }
            return Map.of("LastModified", workspace.get("LastModified"), "EnabledGroups", on, "DisabledGroups", off);
        } else if (is(m, "POST", p, REST + "relativity\\.services\\.permission\\.ipermissionmodule/permission manager/addremoveworkspacegroupsasync")) {
            Artifact workspace = artifact(id(r, "workspaceArtifactID"), WORKSPACE);
            JsonObject selector = object(r, "groupSelector");
            if (!workspace.get("LastModified").equals(string(selector, "LastModified"))) {
                throw new Failure(409, "The workspace's groups were changed since they were read");
            }
            List<Long> enabled = groups(workspace);
            for (JsonElement group : array(selector, "EnabledGroups")) {
                long id = artifact(id(group.getAsJsonObject(), null), GROUP).id;
                if (!enabled.contains(id)) {
                    enabled.add(id);
                }
            }
            for (JsonElement group : array(selector, "DisabledGroups")) {
                enabled.remove(artifact(id(group.getAsJsonObject(), null), GROUP).id);
            }
            workspace.props.put("LastModified", Instant.now().toString());
            return "";
        } else if (is(m, "GET", p, REST + "relativity\\.users/workspace/-1/users/retrieveall")) {
            return all(USER, -1).stream().map(u -> Map.of("ArtifactID", u.id, "FullName", u.name, "Email", u.get("EmailAddress")))
                    .collect(Collectors.toList());
        } else if (is(m, "POST", p, IDENTITY + "users")) {
            JsonObject request = object(r, "UserRequest");
            String email = string(request, "EmailAddress");
            if (all(USER, -1).stream().anyMatch(u -> email.equalsIgnoreCase((String) u.get("EmailAddress")))) {
                throw new Failure(400, "A user with the e-mail address " + email + " already exists");
            }
            Artifact user = newUser(email, string(request, "FirstName"), string(request, "LastName"), artifact(id(request, "Client"), CLIENT).id);
            updateUser(user, request);
            return user(user);
        } else if (is(m, "GET", p, IDENTITY + "users/(\\d+)")) {
            return user(artifact(group(1), USER));
        } else if (is(m, "PUT", p, IDENTITY + "users/(\\d+)")) {
            updateUser(artifact(group(1), USER), object(r, "UserRequest"));
            return "";
        } else if (is(m, "DELETE", p, IDENTITY + "users/(\\d+)")) {
            Artifact user = artifact(group(1), USER);
            artifacts.remove(user.id);
            all(GROUP, -1).forEach(g -> members(g).remove(user.id));
            return "";
        } else if (is(m, "POST", p, IDENTITY + "groups/(\\d+)/members") || is(m, "DELETE", p, IDENTITY + "groups/(\\d+)/members")) {
            List<Long> members = members(artifact(group(1), GROUP));
            for (JsonElement user : array(r, "users")) {
                long id = artifact(id(user.getAsJsonObject(), null), USER).id;
                members.remove(id);
                if (m.equals("POST")) {
                    members.add(id);
                }
            }
            return "";
        } else if (is(m, "POST", p, IDENTITY + "groups/(\\d+)/query-members")) {
            List<Object> objects = new ArrayList<>();
            for (long id : members(artifact(group(1), GROUP))) {
                objects.add(Map.of("ArtifactID", id, "Values", List.of(artifact(id).get("EmailAddress"))));
            }
            return page(objects, r);
        } else if (is(m, "POST", p, ".*/standin-loader/(documents|images)")) {
            return matcher.group(1).equals("documents") ? Loader.documents(this, r) : Loader.images(this, r);
        }
        throw new Failure(404, "No such endpoint: " + m + " " + p);
    }

    // ---- object queries ----

    Object objectQuery(long workspace, JsonObject body) throws Failure {
        JsonObject request = object(body, "request");
        JsonObject objectType = object(request, "ObjectType");
        JsonElement typeName = get(objectType, "Name");
        int type = typeName != null && typeName.getAsString().equalsIgnoreCase("Document") ? DOCUMENT : (int) number(objectType, "ArtifactTypeID");
        if (workspace != -1) {
            artifact(workspace, WORKSPACE);
        }
        List<Artifact> found = conditioned(all(type, workspace), request);
        List<String> fields = new ArrayList<>();
        array(request, "Fields").forEach(f -> fields.add(string(f.getAsJsonObject(), "Name")));
        List<Object> objects = new ArrayList<>();
        for (Artifact artifact : found) {
            List<Object> values = new ArrayList<>();
            for (String field : fields) {
                Object value = field.equalsIgnoreCase("Name") || field.equalsIgnoreCase("Relativity Text Identifier") || identifier(artifact, field)
                        ? artifact.name : artifact.get(field);
                Map<String, Object> fieldValue = new LinkedHashMap<>();
                fieldValue.put("Field", Map.of("Name", field));
                fieldValue.put("Value", value);
                values.add(fieldValue);
            }
            objects.add(Map.of("ArtifactID", artifact.id, "FieldValues", values));
        }
        return page(objects, body);
    }

    /** The name of the workspace's identifier field; the loader keeps its value as each document's name. */
    String identifierField(long workspace) {
        return all(FIELD, workspace).stream().filter(f -> Boolean.TRUE.equals(f.get("IsIdentifier"))).findFirst().orElseThrow().name;
    }

    /** Whether the field is the identifier field of the document's workspace, which keeps the document's name. */
    boolean identifier(Artifact document, String field) {
        return document.type == DOCUMENT && field.equalsIgnoreCase(identifierField(document.workspace));
    }

    /** One page of start (1-based) and length, with the counts the code reads. */
    Map<String, Object> page(List<Object> objects, JsonObject body) {
        int start = Math.max(1, (int) number(body, "start"));
        int length = get(body, "length") == null ? objects.size() : (int) number(body, "length");
        List<Object> rows = objects.subList(Math.min(start - 1, objects.size()), Math.min(start - 1 + length, objects.size()));
        return Map.of("TotalCount", objects.size(), "ResultCount", rows.size(), "Objects", rows);
    }

    static final Pattern CONDITION = Pattern.compile("'([^']+)'\\s*(==|LIKE)\\s*(?:'((?:\\\\.|[^'\\\\])*)'|(-?\\d+))", Pattern.CASE_INSENSITIVE);

    /** Filters by the request's Condition: 'Field' == 'text' / number, or 'Field' LIKE 'text' (contains). */
    List<Artifact> conditioned(List<Artifact> found, JsonObject request) throws Failure {
        JsonElement condition = get(request, "Condition");
        if (condition == null || condition.isJsonNull() || condition.getAsString().isBlank()) {
            return found;
        }
        Matcher parsed = CONDITION.matcher(condition.getAsString().trim());
        if (!parsed.matches()) {
            throw new Failure(400, "Cannot parse the condition " + condition.getAsString());
        }
        String field = parsed.group(1);
        boolean like = parsed.group(2).equalsIgnoreCase("LIKE");
        String wanted = parsed.group(3) != null ? StringEscapeUtils.unescapeJava(parsed.group(3)) : parsed.group(4);
        return found.stream().filter(a -> {
            Object value = field.equalsIgnoreCase("Name") ? a.name : field.equalsIgnoreCase("ArtifactId") ? a.id : a.get(field);
            String text = value == null ? "" : value.toString();
            return like ? text.toLowerCase().contains(wanted.toLowerCase()) : text.equalsIgnoreCase(wanted);
        }).collect(Collectors.toList());
    }

    // ---- folders ----

    Object folders(String call, JsonObject r) throws Failure {
        Artifact workspace = artifact(id(r, "workspaceArtifactID"), WORKSPACE);
        switch (call) {
            case "getworkspacerootasync":
                return folder(artifact(workspace.number("root")));
            case "getchildrenasync":
                long parent = id(r, "parentId");
                return all(FOLDER, workspace.id).stream().filter(f -> f.number("parent") == parent).map(this::folder).collect(Collectors.toList());
            case "createsingleasync":
                JsonObject model = object(r, "model");
                long parentId = id(object(model, "parentFolder"), "artifactId");
                artifact(parentId, FOLDER);
                String name = string(model, "name");
                if (all(FOLDER, workspace.id).stream().anyMatch(f -> f.number("parent") == parentId && f.name.equalsIgnoreCase(name))) {
                    throw new Failure(400, "A folder named " + name + " already exists in folder " + parentId);
                }
                Artifact folder = add(FOLDER, workspace.id, name);
                folder.props.put("parent", parentId);
                return folder.id;
            default:
                throw new Failure(404, "Unknown folder call " + call);
        }
    }

    Map<String, Object> folder(Artifact folder) {
        boolean children = all(FOLDER, folder.workspace).stream().anyMatch(f -> f.number("parent") == folder.id);
        return Map.of("ArtifactID", folder.id, "Name", folder.name, "HasChildren", children);
    }

    // ---- workspaces, clients ----

    Map<String, Object> workspaceProperties(Artifact workspace) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ArtifactID", workspace.id);
        answer.put("Name", workspace.name);
        for (String key : List.of("Matter", "Client", "Status", "ResourcePool", "SqlServer", "DefaultFileRepository", "DefaultCacheLocation")) {
            Artifact value = artifact(workspace.number(key));
            if (value != null) {
                answer.put(key, Map.of("Secured", false, "Value", Map.of("ArtifactID", value.id, "Name", value.name)));
            }
        }
        answer.put("DownloadHandlerUrl", workspace.props.getOrDefault("DownloadHandlerUrl", "Relativity.Distributed"));
        answer.put("SqlFullTextLanguage", Map.of("ID", 1033, "Name", "English"));
        answer.put("Keywords", workspace.props.getOrDefault("Keywords", ""));
        answer.put("Notes", workspace.props.getOrDefault("Notes", ""));
        answer.put("CreatedOn", workspace.props.getOrDefault("LastModified", ""));
        return answer;
    }

    Object createWorkspace(JsonObject request) throws Failure {
        String name = string(request, "Name");
        unique(WORKSPACE, -1, name);
        Artifact template = artifact(id(request, "Template"), WORKSPACE);
        Artifact workspace = newWorkspace(name, artifact(id(request, "Matter"), MATTER).id);
        workspace.props.put("Status", artifact(id(request, "Status"), STATUS).id);
        long pool = artifact(id(request, "ResourcePool"), POOL).id;
        workspace.props.put("ResourcePool", pool);
        for (Object[] key : new Object[][] {{"SqlServer", SQL_SERVER}, {"DefaultFileRepository", FILE_REPOSITORY}, {"DefaultCacheLocation", CACHE_LOCATION}}) {
            Artifact part = artifact(id(request, (String) key[0]), (Integer) key[1]);
            if (part.number("pool") != pool) {
                throw new Failure(400, key[0] + " " + part.name + " is not in the resource pool");
            }
            workspace.props.put((String) key[0], part.id);
        }
        workspace.props.put("DownloadHandlerUrl", string(request, "DownloadHandlerUrl"));
        workspace.props.put("Template", template.id);
        // A clone takes the template's fields, dtSearch indexes, applications and scripts.
        for (int type : new int[] {FIELD, DTSEARCH, APPLICATION, SCRIPT}) {
            // Documents and folders, and any template objects other than these four kinds, are not
            // copied into the clone, whereas a real template clone carries over more of the
            // template.
            for (Artifact artifact : all(type, template.id)) {
                add(type, workspace.id, artifact.name).props.putAll(artifact.props);
            }
        }
        return Map.of("ArtifactID", workspace.id, "Name", workspace.name);
    }

    long createClient(JsonObject request) throws Failure {
        unique(CLIENT, -1, string(request, "Name"));
        Artifact status = artifact(id(request, "Status"), STATUS);
        Artifact client = add(CLIENT, -1, string(request, "Name"));
        client.props.put("Status", status.id);
        copy(request, client, "Number", "Keywords", "Notes");
        return client.id;
    }

    List<Object> statuses(String kind) {
        return choices(all(STATUS, -1).stream().filter(s -> kind.equals(s.get("kind"))).collect(Collectors.toList()));
    }

    static List<Object> choices(List<Artifact> found) {
        return found.stream().map(a -> Map.of("ArtifactID", a.id, "Name", a.name)).collect(Collectors.toList());
    }

    void unique(int type, long workspace, String name) throws Failure {
        if (name == null || name.isBlank() || find(type, workspace, name) != null) {
            throw new Failure(400, "The name '" + name + "' is empty or already in use");
        }
    }

    @SuppressWarnings("unchecked")
    static List<Long> groups(Artifact workspace) {
        return (List<Long>) workspace.props.get("groups");
    }

    // ---- scripts ----

    Object scripts(String m, String p, JsonObject r) throws Failure {
        if (is(m, "POST", p, SCRIPTS + "/import")) {
            Artifact workspace = artifact(group(1), WORKSPACE);
            Artifact library = artifact(id(object(r, "ScriptImportRequest"), "LibraryScript"), SCRIPT);
            Artifact script = add(SCRIPT, workspace.id, library.name);
            script.props.putAll(library.props);
            script.props.put("LibraryScript", library.id);
            JsonElement applications = get(object(r, "ScriptImportRequest"), "RelativityApplications");
            if (applications != null && applications.isJsonArray()) {
                for (JsonElement application : applications.getAsJsonArray()) {
                    script.props.put("Application", artifact(id(application.getAsJsonObject(), null), APPLICATION).name);
                }
            }
            return script.id;
        } else if (is(m, "POST", p, SCRIPTS + "/(\\d+)/run")) {
            // Workspace -1 is the instance: a run there sees the fields and documents of every workspace.
            long workspace = group(1);
            String where = workspace == -1 ? "Instance" : artifact(workspace, WORKSPACE).name;
            Artifact script = artifact(group(2), SCRIPT);
            String field = null;
            List<String> invalid = new ArrayList<>();
            for (JsonElement input : array(r, "Inputs")) {
                JsonObject in = input.getAsJsonObject();
                String identifier = string(in, get(in, "Identifier") != null ? "Identifier" : "ID");
                if (!identifier.equalsIgnoreCase((String) script.get("Input"))) {
                    invalid.add("Input '" + identifier + "' is not an input of the script " + script.name + ".");
                } else {
                    String value = string(in, "Value");
                    field = value;
                    if (within(FIELD, workspace).stream().noneMatch(f -> f.name.equalsIgnoreCase(value))) {
                        invalid.add("Input '" + identifier + "' names no field of the workspace: " + field + ".");
                    }
                }
            }
            if (!invalid.isEmpty()) {
                throw new Failure(400, "The script inputs are not valid:\r\n" + String.join("\r\n", invalid));
            }
            // Whatever script is run, its result is only this count: documents with a non-empty
            // value in the input field, or with the identifier field, or all documents when no
            // input is given; a real server executes the script's own code instead.
            String counted = field;
            long documents = within(DOCUMENT, workspace).stream().filter(d -> counted == null || identifier(d, counted)
                    || (d.get(counted) != null && !d.get(counted).toString().isEmpty())).count();
            Artifact job = add(RUN_JOB, workspace, script.name);
            job.props.put("Status", "Queued");
            job.props.put("Result", List.of(List.of("Workspace", "Field", "Documents"),
                    List.of(where, field == null ? "" : field, String.valueOf(documents))));
            return Map.of("RunJobID", job.id);
        } else if (is(m, "GET", p, SCRIPTS + "/(\\d+)/parameters")) {
            Artifact script = artifact(group(2), SCRIPT);
            return List.of(Map.of("Name", script.get("Input"), "Identifier", script.get("Input"), "IsRequired", false, "Type", "Field",
                    "PossibleValues", List.of()));
        } else if (is(m, "GET", p, SCRIPTS + "/(?:run-jobs|runs)/(\\d+)")) {
            Artifact job = artifact(group(2), RUN_JOB);
            // A job's status changes only when it is read here, so a job that is never polled
            // stays Queued; a real run job proceeds on its own.
            Map<String, Object> answer = Map.of("RunJobID", job.id, "Status", job.get("Status"), "ErrorMessage", "");
            // Each look at a job moves it on: Queued, Running, Completed.
            job.props.put("Status", job.get("Status").equals("Queued") ? "Running" : "Completed");
            return answer;
        } else if (is(m, "POST", p, SCRIPTS + "/run-jobs/(\\d+)/actions/0/export-results")) {
            return artifact(group(2), RUN_JOB).get("Result");
        } else if (is(m, "POST", p, SCRIPTS + "/(?:run-jobs/(\\d+)/export-report|runs/(\\d+)/export)")) {
            Artifact job = artifact(Long.parseLong(matcher.group(2) != null ? matcher.group(2) : matcher.group(3)), RUN_JOB);
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) job.get("Result");
            String type = string(object(r, "ScriptExportRequest"), "FileType");
            if (type.equalsIgnoreCase("CSV")) {
                return rows.stream().map(row -> String.join(",", row)).collect(Collectors.joining("\r\n", "", "\r\n")).getBytes(StandardCharsets.UTF_8);
            } else if (type.equalsIgnoreCase("HTML")) {
                return rows.stream().map(row -> "<tr><td>" + String.join("</td><td>", row) + "</td></tr>")
                        .collect(Collectors.joining("", "<html><body><table>", "</table></body></html>")).getBytes(StandardCharsets.UTF_8);
            }
            throw new Failure(400, "This stand-in exports script results as CSV or HTML, not " + type);
        } else if (is(m, "DELETE", p, SCRIPTS + "/(\\d+)")) {
            Artifact script = artifact(group(2), SCRIPT);
            if (script.workspace != group(1)) {
                throw new Failure(404, "Script " + script.id + " is not in workspace " + group(1));
            }
            artifacts.remove(script.id);
            return "";
        }
        throw new Failure(404, "No such script endpoint: " + m + " " + p);
    }

    // ---- dtSearch ----

    Object buildProgress(Artifact index) {
        Map<String, Object> answer = new LinkedHashMap<>();
        long documents = all(DOCUMENT, index.workspace).size();
        Object stage = index.get("stage");
        answer.put("IndexName", index.name);
        answer.put("JobType", index.props.getOrDefault("build", "None"));
        // Builds here never report errors and always allow activation, while a real index reports
        // its actual errors and state.
        answer.put("IsStageInError", false);
        answer.put("TotalErrored", 0);
        answer.put("ErrorMessage", "");
        answer.put("CanActivate", true);
        if (stage == null) {
            answer.put("JobStage", -999);
            answer.put("JobStatus", "Completed");
            answer.put("TotalIndexed", index.props.getOrDefault("indexed", 0L));
            answer.put("ProgressPercentage", 100.0);
        } else {
            // A build runs through stages 1 to 3 (one step per look), then ends at -999.
            int next = (Integer) stage + 1;
            answer.put("JobStage", next);
            answer.put("JobStatus", "In progress");
            answer.put("TotalIndexed", documents * next / 3);
            answer.put("ProgressPercentage", next * 100.0 / 3);
            if (next >= 3) {
                index.props.remove("stage");
                index.props.put("indexed", documents);
            } else {
                index.props.put("stage", next);
            }
        }
        return answer;
    }

    // ---- users ----

    Map<String, Object> user(Artifact user) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ArtifactID", user.id);
        answer.put("FullName", user.name);
        for (String key : List.of("EmailAddress", "FirstName", "LastName", "RelativityAccess")) {
            answer.put(key, user.get(key));
        }
        Artifact client = artifact(user.number("Client"));
        answer.put("Client", Map.of("Secured", false, "Value", Map.of("ArtifactID", client.id, "Name", client.name)));
        answer.put("Type", Map.of("ArtifactID", 663, "Name", user.get("Type")));
        answer.put("DocumentViewerProperties", Map.of("AllowDocumentSkipPreferenceChange", false, "AllowDocumentViewerChange", true,
                "AllowKeyboardShortcuts", true, "DefaultSelectedFileType", "Viewer", "DocumentViewer", "HTML", "SkipDefaultPreference", false));
        answer.put("AllowSettingsChange", true);
        answer.put("DefaultFilterVisibility", false);
        answer.put("EmailPreference", "None");
        answer.put("ItemListPageLength", 50);
        answer.put("SavedSearchDefaultsToPublic", true);
        answer.put("TrustedIPs", "");
        answer.put("Keywords", user.props.getOrDefault("Keywords", ""));
        answer.put("Notes", user.props.getOrDefault("Notes", ""));
        return answer;
    }

    void updateUser(Artifact user, JsonObject request) throws Failure {
        for (String key : List.of("EmailAddress", "FirstName", "LastName", "Keywords", "Notes")) {
            JsonElement value = get(request, key);
            if (value != null && !value.isJsonNull()) {
                user.props.put(key, value.getAsString());
            }
        }
        user.name = user.get("LastName") + ", " + user.get("FirstName");
        JsonElement access = get(request, "RelativityAccess");
        if (access != null && !access.isJsonNull()) {
            user.props.put("RelativityAccess", access.getAsBoolean());
        }
        JsonElement type = get(request, "Type");
        if (type != null && type.isJsonObject() && get(type.getAsJsonObject(), "Name") != null) {
            user.props.put("Type", string(type.getAsJsonObject(), "Name"));
        }
        if (get(request, "Client") != null) {
            user.props.put("Client", artifact(id(request, "Client"), CLIENT).id);
        }
    }

    // ---- documents (RSAPI listing) ----

    Object documentPage(Artifact workspace, String query, HttpExchange exchange) {
        int start = query != null && query.startsWith("start=") ? Integer.parseInt(query.substring(6)) : 0;
        List<Artifact> documents = all(DOCUMENT, workspace.id);
        int end = Math.min(documents.size(), start + 100);
        List<Object> results = documents.subList(start, end).stream()
                .map(d -> Map.of("Artifact ID", d.id, "Relativity Text Identifier", d.name)).collect(Collectors.toList());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("TotalResultCount", documents.size());
        answer.put("ResultCount", results.size());
        answer.put("Results", results);
        answer.put("NextPage", end < documents.size()
                ? "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "?start=" + end : null);
        return answer;
    }

    /** Where the documents and images of a workspace are kept. */
    Path files(long workspace, String document) throws IOException {
        return Files.createDirectories(data.resolve(String.valueOf(workspace)).resolve(document.replaceAll("[\\\\/:*?\"<>|]", "_")));
    }

    static Path copyInto(Path source, Path folder) throws IOException {
        return Files.copy(source, folder.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- JSON helpers: keys are matched case-insensitively, as the code's casing varies ----

    static JsonElement get(JsonObject object, String key) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    static JsonObject object(JsonObject object, String key) throws Failure {
        JsonElement value = get(object, key);
        if (value == null || !value.isJsonObject()) {
            throw new Failure(400, "The request has no " + key);
        }
        return value.getAsJsonObject();
    }

    static JsonArray array(JsonObject object, String key) {
        JsonElement value = get(object, key);
        return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray();
    }

    static String string(JsonObject object, String key) {
        JsonElement value = get(object, key);
        return value == null || value instanceof JsonNull ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static double number(JsonObject object, String key) {
        JsonElement value = get(object, key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    /**
     * An artifact id given as a number, {ArtifactID}, {Value:{ArtifactID}} or {Secured, Value:{ArtifactID}}
     * under key (or the object itself for a null key).
     */
    static long id(JsonObject object, String key) throws Failure {
        JsonElement value = key == null ? object : get(object, key);
        while (value != null && value.isJsonObject()) {
            JsonObject inner = value.getAsJsonObject();
            value = get(inner, "ArtifactID") != null ? get(inner, "ArtifactID") : get(inner, "Value");
        }
        if (value == null || value.isJsonNull()) {
            throw new Failure(400, "The request has no artifact id for " + key);
        }
        return value.getAsLong();
    }

    static void copy(JsonObject request, Artifact artifact, String... keys) {
        for (String key : keys) {
            artifact.props.put(key, string(request, key));
        }
    }
}
