/*
 * Every call is handled under one lock against in-memory maps. Collections run on a single
 * background thread that copies folders from this machine's own disk once a fixed delay has
 * passed.
 */
package standin.ecc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the ECC collection server (a replacement, not the product): the REST calls the
 * scheduler makes under {@code /api/ecc/v2/}, plain HTTP with Basic auth, state in memory.
 * Cases, configurations, computers, collections and jobs are what earlier calls created. A Collect
 * job runs for a moment, then copies the files of its source folder (the configuration's, or the
 * collection's path; relative paths are taken under the data folder) into the destination under the
 * location the scheduler names, and writes the run log there as the scheduler reads it.
 * <p>
 * The ECC admin console is replaced by {@code POST /standin/configurations {"name","source"}} (one Collect task)
 * and {@code POST /standin/computers {"name"[,"presence"]}} (adds the computer, or sets its presence).
 * <p>
 * Usage: {@code EccServer <port> <data folder> [user] [password]} (default user/password ecc/ecc).
 */
public class EccServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long RUN_MILLIS = 2500;
    /** Run log folders end with the minute and second the job began. */
    private static final DateTimeFormatter RUN_FOLDER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss");

    private final Path dataFolder;
    private final String basicToken;
    private final HttpServer server;
    private final ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ecc-jobs");
        thread.setDaemon(true);
        return thread;
    });

    private int nextId = 1;
    private final Map<Integer, String> cases = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> configurations = new LinkedHashMap<>();
    private final Map<Integer, String> configurationSources = new HashMap<>();
    private final Map<Integer, Map<String, Object>> computers = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> jobs = new LinkedHashMap<>();
    private final Map<Integer, Integer> jobCollections = new HashMap<>();
    private final Map<Integer, Integer> jobComputers = new HashMap<>();
    private final Map<Integer, List<Map<String, Object>>> jobLogs = new HashMap<>();

    public EccServer(int port, Path dataFolder, String user, String password) throws IOException {
        this.dataFolder = dataFolder.toAbsolutePath();
        Files.createDirectories(this.dataFolder);
        this.basicToken = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EccServer ecc = new EccServer(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : "ecc",
                args.length > 3 ? args[3] : "ecc");
        System.out.println("ECC stand-in on http://localhost:" + ecc.getPort() + " keeping files under " + ecc.dataFolder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        runner.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
            Map<String, String> query = query(uri.getRawQuery());
            Object answer;
            synchronized (this) {
                if (path.startsWith("/standin/")) {
                    answer = admin(path.substring("/standin/".length()), body);
                } else if (!("Basic " + basicToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer = error(401, "Invalid credentials");
                } else {
                    answer = api(exchange.getRequestMethod() + " " + path.replaceFirst("^/api/ecc/v2/", ""), body, query);
                }
            }
            int status = answer instanceof Failure ? ((Failure) answer).code : 200;
            send(exchange, status, answer instanceof Failure ? Map.of("code", status, "message", ((Failure) answer).message) : answer);
        } catch (Exception e) {
            send(exchange, 500, Map.of("code", 500, "message", String.valueOf(e)));
        }
    }

    private Object admin(String what, JsonNode body) {
        switch (what) {
            case "configurations": {
                int id = nextId++;
                Map<String, Object> task = new LinkedHashMap<>();
                task.put("taskNum", 0);
                task.put("taskType", "Collect");
                task.put("label", body.path("name").asText());
                task.put("Evidence", Map.of("createFileSafe", false));
                configurations.put(id, new LinkedHashMap<>(Map.of("id", id, "name", body.path("name").asText(), "tasks", List.of(task))));
                configurationSources.put(id, body.path("source").asText(null));
                return configurations.get(id);
            }
            case "computers": {
                String name = body.path("name").asText();
                Map<String, Object> computer = computers.values().stream().filter(c -> c.get("name").equals(name)).findFirst().orElse(null);
                if (computer == null) {
                    int id = nextId++;
                    computer = new LinkedHashMap<>(Map.of("id", id, "UUID", UUID.randomUUID().toString(), "name", name, "fullName", name,
                            "purpose", "Client", "pairingState", "Paired"));
                    computers.put(id, computer);
                }
                computer.put("presence", body.path("presence").asText("ONLINE"));
                return computer;
            }
            default:
                return error(404, "No such call");
        }
    }

    private Object api(String call, JsonNode body, Map<String, String> query) throws IOException {
        switch (call) {
            case "GET cases":
                return Map.of("cases", cases.entrySet().stream().map(c -> Map.of("id", c.getKey(), "name", c.getValue())).collect(Collectors.toList()));
            case "POST cases": {
                int id = nextId++;
                cases.put(id, body.path("name").asText());
                return Map.of("id", id);
            }
            case "GET configurations":
                return Map.of("configurations", configurations.values().stream()
                        .filter(c -> !query.containsKey("id") || c.get("id").toString().equals(query.get("id"))).collect(Collectors.toList()));
            case "POST computers":
                return page("computers", computers.values().stream().filter(c -> matches(c, body)).collect(Collectors.toList()), body, query);
            case "POST collectionsByConfiguration":
            case "POST collectionsByPath":
                return launch(body, call.endsWith("ByPath"));
            case "POST jobs":
                return page("jobs", jobs.entrySet().stream().filter(job -> matches(job.getKey(), body))
                        .map(Map.Entry::getValue).collect(Collectors.toList()), body, query);
            case "GET logs":
                return Map.of("logs", jobLogs.getOrDefault(Integer.valueOf(query.getOrDefault("jobId", "0")), List.of()));
            default:
                return error(404, "No such call: " + call);
        }
    }

    /** Computer filters: {"computerId":uuid}, {"filters":[{"field":"ID","value":n}]} or none. */
    private static boolean matches(Map<String, Object> computer, JsonNode body) {
        if (body.has("computerId")) {
            return computer.get("UUID").equals(body.get("computerId").asText());
        }
        for (JsonNode filter : body.path("filters")) {
            if (filter.path("field").asText().equals("ID") && !computer.get("id").toString().equals(filter.path("value").asText())) {
                return false;
            }
        }
        return true;
    }

    /** Job filters on CollectionID and ComputerID. */
    private boolean matches(int jobId, JsonNode body) {
        for (JsonNode filter : body.path("filters")) {
            String value = filter.path("value").asText();
            if (filter.path("field").asText().equals("CollectionID") && !jobCollections.get(jobId).toString().equals(value)
                    || filter.path("field").asText().equals("ComputerID") && !jobComputers.get(jobId).toString().equals(value)) {
                return false;
            }
        }
        return true;
    }

    /** One page of at most "limit" records from ?offset=, with the next link while more are left. */
    private static Map<String, Object> page(String name, List<Map<String, Object>> records, JsonNode body, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int end = body.has("limit") ? Math.min(records.size(), offset + body.get("limit").asInt()) : records.size();
        Map<String, Object> page = new LinkedHashMap<>();
        page.put(name, records.subList(Math.min(offset, end), end));
        if (end < records.size()) {
            page.put("next", "/api/ecc/v2/" + name + "?offset=" + end);
        }
        return page;
    }

    private Object launch(JsonNode body, boolean byPath) {
        Map<String, Object> configuration = configurations.get(body.path("configurationId").asInt());
        Map<String, Object> computer = computers.values().stream().filter(c -> c.get("UUID").equals(body.path("computerId").asText()))
                .findFirst().orElse(null);
        String caseName = cases.get(body.path("caseId").asInt());
        if (configuration == null || computer == null || caseName == null) {
            return error(400, "Unknown " + (configuration == null ? "configuration" : computer == null ? "computer" : "case"));
        }
        String source = byPath && body.path("folders").path(0).isTextual() ? body.path("folders").path(0).asText()
                : configurationSources.get(configuration.get("id"));
        if (source == null || source.isEmpty()) {
            return error(400, "Configuration ID " + configuration.get("id") + " has no inputs defined");
        }
        int collectionId = nextId++;
        List<Map<String, Object>> tasks = (List<Map<String, Object>>) configuration.get("tasks");
        List<Map<String, Object>> launched = new ArrayList<>();
        for (Map<String, Object> task : tasks) {
            int jobId = nextId++;
            Instant begin = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            Path destination = Paths.get(body.path("location").asText(), caseName, body.path("name").asText(), "API-TARGET", "Evidence-" + jobId);
            Map<String, Object> job = new LinkedHashMap<>();
            job.put("id", jobId);
            job.put("taskType", task.get("taskType"));
            job.put("status", "Running");
            job.put("caseName", caseName);
            job.put("collectionName", body.path("name").asText());
            job.put("beginTime", begin.toString());
            job.put("destination", destination.toString());
            job.put("bytesCollected", 0L);
            job.put("bytesToCollect", 0L);
            jobs.put(jobId, job);
            jobCollections.put(jobId, collectionId);
            jobComputers.put(jobId, (Integer) computer.get("id"));
            jobLogs.put(jobId, new ArrayList<>());
            // The source is a folder on this server's own disk, resolved against the data folder,
            // and not a path on the computer the call names. Here the computer only supplies the
            // job's computer ID, and its presence is never checked. The real service collects from
            // the client computer itself.
            runner.schedule(() -> run(jobId, dataFolder.resolve(source)), RUN_MILLIS, TimeUnit.MILLISECONDS);
            launched.add(Map.of("id", jobId, "taskType", task.get("taskType"), "taskNum", task.get("taskNum"), "totalTasks", tasks.size()));
        }
        return Map.of("collectionId", collectionId, "computers", List.of(Map.of("computerId", computer.get("UUID"),
                "computerName", computer.get("name"), "jobs", launched)));
    }

    /** Ends a Collect job: copies the source's files to its destination and writes its run log. */
    private void run(int jobId, Path source) {
        Map<String, Object> job;
        synchronized (this) {
            job = jobs.get(jobId);
        }
        String status = "Finished";
        try {
            if (!Files.isDirectory(source)) {
                throw new IOException("Source folder " + source + " not found");
            }
            collect(job, source);
        } catch (Exception e) {
            status = "Failed";
            synchronized (this) {
                jobLogs.get(jobId).add(Map.of("date", Instant.now().toString(), "description", e.getMessage()));
            }
        }
        synchronized (this) {
            job.put("status", status);
        }
    }

    private void collect(Map<String, Object> job, Path source) throws Exception {
        Path destination = Paths.get((String) job.get("destination"));
        Instant begin = Instant.parse((String) job.get("beginTime"));
        Path log = destination.getParent().resolve("Logs").resolve(RUN_FOLDER.format(begin.atOffset(ZoneOffset.UTC)))
                .resolve("API-TARGET").resolve("Collection").resolve("Collection Log.csv");
        Files.createDirectories(log.getParent());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        long bytes = 0;
        try (Writer writer = Files.newBufferedWriter(log, StandardCharsets.UTF_16)) {
            writer.write("Item ID\tOriginal Hash\tTransfer Hash\tFile Name\tSize\tExtraction Time\tCycle\tCreation Date\tModification Date"
                    + "\tAccess Date\tOwner Name\tOwner Domain\tOwner SID\tFull Path\tStatus\tKeyword Hit Number\n");
            for (Path file : files) {
                BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                Path target = destination.resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
                bytes += Files.size(target);
                writer.write(String.join("\t", target.toString(), md5(file), md5(target), file.getFileName().toString(),
                        String.valueOf(attributes.size()), Instant.now().toString(), "1", attributes.creationTime().toString(),
                        attributes.lastModifiedTime().toString(), attributes.lastAccessTime().toString(), Files.getOwner(file).getName(),
                        "", "", file.toString(), "Collected", "0") + "\n");
            }
        }
        synchronized (this) {
            job.put("bytesToCollect", bytes);
            job.put("bytesCollected", bytes);
        }
    }

    private static String md5(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Failure error(int code, String message) {
        return new Failure(code, message);
    }

    private static final class Failure {
        final int code;
        final String message;

        Failure(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
