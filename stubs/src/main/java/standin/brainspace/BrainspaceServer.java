/*
 * Imitates the Brainspace REST endpoints from in-memory collections. Each request passes through
 * one synchronized handler, which checks the key, parses the JSON body into a Request, routes it
 * by method and path, and writes state.json after each non-GET request that found its target.
 * Failures do not write state.json: a missing target gets 404 and a RuntimeException gets 400.
 * Unlike a Brainspace server, it never reads state.json back, so nothing carries over from one
 * start to the next.
 */
package standin.brainspace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (replacement) for the Brainspace REST API that the workflow core's Brainspace operations call
 * (BrainspaceRestClient): datasets with a build status that progresses, clones, groups, notebooks,
 * documents keyed by their "Nuix GUID" field, choice tags. Plain HTTP, key in X-API-Key. State in memory,
 * written to state.json in the data folder after each change.
 * Usage: BrainspaceServer PORT DATA_FOLDER API_KEY. It starts with the dataset "Template" in the group "Reviewers".
 */
public class BrainspaceServer {
	/** How long a build runs before its dataset turns COMPLETED. */
	static final long BUILD_MILLIS = 1500;

	public static class Dataset {
		public int id;
		public String name;
		public Integer clonedFrom;
		String status = "CREATED";
		long buildEnds;
		public final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
		public final Map<Long, Tag> tags = new LinkedHashMap<>();
		/** Document key to the ids of the choices set on it. */
		public final Map<String, Set<Long>> documentChoices = new LinkedHashMap<>();
		public final Map<Integer, Notebook> notebooks = new LinkedHashMap<>();

		public synchronized String getStatus() {
			if (status.equals("BUILDING") && System.currentTimeMillis() >= buildEnds) {
				status = "COMPLETED";
			}
			return status;
		}
	}

	public static class Group {
		public int id;
		public String name;
		public final Set<Integer> datasetIds = new LinkedHashSet<>();
	}

	public static class Notebook {
		public int id;
		public String name;
		public final Set<String> keys = new LinkedHashSet<>();
	}

	public static class Tag {
		public long id;
		public String name;
		public String tagType;
		public List<Choice> choices = new ArrayList<>();
	}

	public static class Choice {
		public Long id;
		public String value;
	}

	static class Request {
		String name;
		Boolean copyGroups;
		Integer groupId;
		String tagType;
		List<Choice> choices;
		Long choiceId;
		List<Map<String, Object>> documents;
		List<String> fields;
	}

	public final Map<Integer, Dataset> datasets = new LinkedHashMap<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	private final AtomicLong ids = new AtomicLong();
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final Path dataFolder;
	private final String apiKey;
	private final HttpServer server;

	public BrainspaceServer(int port, Path dataFolder, String apiKey) throws IOException {
		this.dataFolder = Files.createDirectories(dataFolder);
		this.apiKey = apiKey;
		Dataset template = newDataset("Template");
		template.status = "COMPLETED";
		Group group = new Group();
		group.id = (int) ids.incrementAndGet();
		group.name = "Reviewers";
		group.datasetIds.add(template.id);
		groups.put(group.id, group);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new BrainspaceServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
		System.out.println("Brainspace stand-in on http://localhost:" + args[0]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private Dataset newDataset(String name) {
		Dataset dataset = new Dataset();
		dataset.id = (int) ids.incrementAndGet();
		dataset.name = name;
		datasets.put(dataset.id, dataset);
		return dataset;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
				send(exchange, 401, Map.of("message", "invalid API key"));
				return;
			}
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Request request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Request.class);
			Object response = answer(method, path, request);
			if (response == null) {
				send(exchange, 404, Map.of("message", "not found: " + method + " " + path));
				return;
			}
			if (!method.equals("GET")) {
				Files.writeString(dataFolder.resolve("state.json"), gson.toJson(Map.of("datasets", datasets.values(), "groups", groups.values())));
			}
			send(exchange, 200, response);
		} catch (RuntimeException e) {
			send(exchange, 400, Map.of("message", String.valueOf(e)));
		}
	}

	private Object answer(String method, String path, Request request) {
		if (path.equals("/version")) {
			// A fixed string, where Brainspace reports its own release.
			return Map.of("version", "stand-in 1.0");
		}
		if (path.equals("/datasets")) {
			return datasets.values().stream().map(d -> Map.of("id", d.id, "name", d.name)).toList();
		}
		if (path.equals("/groups")) {
			return groups.values().stream().map(g -> Map.of("id", g.id, "name", g.name)).toList();
		}
		Matcher matcher = Pattern.compile("/datasets/(\\d+)(/.*)").matcher(path);
		if (!matcher.matches() || !datasets.containsKey(Integer.valueOf(matcher.group(1)))) {
			return null;
		}
		Dataset dataset = datasets.get(Integer.valueOf(matcher.group(1)));
		String rest = method + " " + matcher.group(2);
		if (rest.equals("POST /clone")) {
			Dataset clone = newDataset(request.name);
			clone.clonedFrom = dataset.id;
			for (Group group : groups.values()) {
				if ((Boolean.TRUE.equals(request.copyGroups) && group.datasetIds.contains(dataset.id)) || Integer.valueOf(group.id).equals(request.groupId)) {
					group.datasetIds.add(clone.id);
				}
			}
			return Map.of("id", clone.id, "name", clone.name);
		}
		if (rest.equals("GET /status")) {
			return Map.of("status", dataset.getStatus());
		}
		if (rest.equals("POST /build")) {
			synchronized (dataset) {
				// The build only starts a timer: no documents are analysed, and the status turns
				// COMPLETED once BUILD_MILLIS have passed, whatever the dataset holds.
				dataset.status = "BUILDING";
				dataset.buildEnds = System.currentTimeMillis() + BUILD_MILLIS;
			}
			return Map.of();
		}
		if (rest.equals("GET /tags")) {
			return dataset.tags.values();
		}
		Matcher tagMatcher = Pattern.compile("(POST|PUT) /tags(/(\\d+))?").matcher(rest);
		if (tagMatcher.matches()) {
			Tag tag = tagMatcher.group(3) == null ? new Tag() : dataset.tags.get(Long.valueOf(tagMatcher.group(3)));
			if (tag == null) {
				return null;
			}
			if (tagMatcher.group(3) == null) {
				tag.id = ids.incrementAndGet();
				dataset.tags.put(tag.id, tag);
			}
			tag.name = request.name;
			tag.tagType = request.tagType;
			tag.choices = request.choices;
			for (Choice choice : tag.choices) {
				if (choice.id == null) {
					choice.id = ids.incrementAndGet();
				}
			}
			return tag;
		}
		Matcher documentTags = Pattern.compile("POST /documents/(.+)/tags").matcher(rest);
		if (documentTags.matches()) {
			String key = documentTags.group(1);
			Tag tag = tagOf(dataset, request.choiceId);
			if (!dataset.documents.containsKey(key) || tag == null) {
				return null;
			}
			Set<Long> choices = dataset.documentChoices.computeIfAbsent(key, k -> new LinkedHashSet<>());
			if (tag.tagType.equals("SINGLE_CHOICE")) {
				tag.choices.forEach(choice -> choices.remove(choice.id));
			}
			choices.add(request.choiceId);
			return Map.of();
		}
		if (rest.equals("POST /documents")) {
			for (Map<String, Object> document : request.documents) {
				dataset.documents.computeIfAbsent(String.valueOf(document.get("Nuix GUID")), k -> new LinkedHashMap<>()).putAll(document);
			}
			return Map.of();
		}
		// No request handled here adds a notebook, so unless other code fills a dataset's
		// notebooks, this list is empty and a notebook search answers 404.
		if (rest.equals("GET /notebooks")) {
			return dataset.notebooks.values().stream().map(n -> Map.of("id", n.id, "name", n.name)).toList();
		}
		Matcher search = Pattern.compile("POST (/notebooks/(\\d+))?/documents/search").matcher(rest);
		if (search.matches()) {
			Notebook notebook = search.group(2) == null ? null : dataset.notebooks.get(Integer.valueOf(search.group(2)));
			if (search.group(2) != null && notebook == null) {
				return null;
			}
			List<Object> found = new ArrayList<>();
			for (Map.Entry<String, Map<String, Object>> document : dataset.documents.entrySet()) {
				if (notebook != null && !notebook.keys.contains(document.getKey())) {
					continue;
				}
				Map<String, Object> fields = new LinkedHashMap<>();
				request.fields.forEach(field -> fields.put(field, document.getValue().get(field)));
				Map<String, List<String>> tags = new LinkedHashMap<>();
				for (Long choiceId : dataset.documentChoices.getOrDefault(document.getKey(), Set.of())) {
					Tag tag = tagOf(dataset, choiceId);
					tag.choices.stream().filter(choice -> choice.id.equals(choiceId))
							.forEach(choice -> tags.computeIfAbsent(tag.name, k -> new ArrayList<>()).add(choice.value));
				}
				// Classifier scores are always an empty map here, while Brainspace returns scores
				// from its classifiers.
				found.add(Map.of("key", document.getKey(), "fields", fields, "tags", tags, "classifierScores", Map.of()));
			}
			return found;
		}
		return null;
	}

	private static Tag tagOf(Dataset dataset, Long choiceId) {
		return dataset.tags.values().stream().filter(tag -> tag.choices.stream().anyMatch(choice -> choice.id.equals(choiceId))).findFirst().orElse(null);
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
