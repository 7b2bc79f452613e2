/*
 * Every request, whatever its path, is served one at a time under the server's lock, and all state
 * lives in the maps below. Cloned cases turn active and RPF jobs finish only when fixed timers run
 * out, with no work done in between.
 */
package standin.discover;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Stand-in (replacement) for the Nuix Discover Connect API that useDiscoverCase and promoteToDiscover call
 * (DiscoverRestClient): POST /api/query runs the GraphQL text with graphql-java against a schema written from
 * the client's queries and mutations; GET /health/test gives the service version. Organizations, cases (a
 * clone turns active a moment after it is made), groups, the API user and its assignments, import jobs in the
 * legacy and the current syntax, and RPF jobs are kept in memory and written to state.json in the data folder.
 * A submitted import job lands its documents in its case. The S3 keys it hands out are those of the S3 server
 * (s3proxy) the uploads go to: region us-east-1, bucket "discover".
 * Usage: DiscoverServer PORT DATA_FOLDER API_TOKEN S3_ACCESS_KEY S3_SECRET_KEY. It starts with the
 * organization "Default" holding the case "Template Case" with the group "Case Manager".
 */
public class DiscoverServer {
	static final long ACTIVATION_MILLIS = 1000;
	static final long RPF_JOB_MILLIS = 1000;

	static final String SCHEMA = """
			schema { query: Query mutation: Mutation }
			enum DecommissionStatus { Live }
			enum CaseUserCategory { Administrator GroupLeader GroupMember }
			enum FileTransferLocation { AmazonS3 Windows }
			enum DocumentIdType { Sequential Existing }
			enum MainFieldName { DocumentDate DocumentDescription DocumentTitle DocumentType EstimatedDate }
			enum FieldAction { Update InsertUpdate }
			type Query {
			  cases(decommissionStatus: DecommissionStatus, id: Int, name: String): [Case]
			  organizations(id: Int, name: String): [Organization]
			  me: User
			  rpf: Rpf
			}
			type Case { id: Int name: String active: Boolean groups(name: String): [Group] }
			type Group { id: Int name: String }
			type Organization { id: Int name: String }
			type User { id: Int }
			type Rpf { jobs(id: Int): [RpfJob] }
			type RpfJob { id: Int status: String dateFinished: String stages: [RpfStage] }
			type RpfStage { name: String status: String }
			type Mutation {
			  caseClone(input: CaseCloneInput!): CaseClonePayload
			  userCaseAssign(input: UserCaseAssignInput!): AssignPayload
			  userGroupAssign(input: UserGroupAssignInput!): AssignPayload
			  createImportJob(caseId: Int!, options: ImportJobOptions!): ImportJob
			  addDocumentsForImportJob(caseId: Int!, rdxJobId: Int!, documents: [ImportDocument]!): DocumentCount
			  importJobCreate(caseId: Int!, input: ImportJobOptions!): ImportJob
			  importJobAddDocuments(caseId: Int!, input: ImportJobAddDocumentsInput!): DocumentCount
			  importJobSubmit(caseId: Int!, input: ImportJobSubmitInput!): ImportJobSubmitPayload
			}
			input CaseCloneInput { caseName: String! description: String organizationId: Int sourceCaseId: Int! scheduleMetricsJob: Boolean }
			type CaseClonePayload { case: Case }
			input UserCaseAssignInput { userId: Int! caseId: Int! caseUserCategory: CaseUserCategory! }
			input UserGroupAssignInput { userId: Int! caseId: Int! groupId: Int! }
			type AssignPayload { errorCount: Int }
			input ImportJobOptions { name: String description: String level: String docsPerLevel: Int runDeduplication: Boolean
			  runIndexing: Boolean fileTransferLocation: FileTransferLocation documentIdType: DocumentIdType }
			type ImportJob { rdxJobId: Int fileTransferLocationInformation: FileTransferLocationInformation }
			type FileTransferLocationInformation { regionEndpoint: String bucketName: String rootPrefix: String accessKey: String
			  secretAccessKey: String token: String }
			input ImportJobAddDocumentsInput { rdxJobId: Int! documents: [ImportDocument]! }
			input ImportJobSubmitInput { rdxJobId: Int! }
			input ImportDocument { documentId: String parentId: String hash: String familyhash: String mainfields: [MainField]
			  fields: [Field] correspondence: [Correspondence] contentfiles: [ContentFile] pages: [Page] }
			input MainField { name: MainFieldName! value: String action: FieldAction }
			input Field { name: String! values: [String] action: FieldAction }
			input Correspondence { action: FieldAction type: String people: [String] }
			input ContentFile { path: String }
			input Page { pagenumber: Int path: String }
			type DocumentCount { documentCount: Int }
			type ImportJobSubmitPayload { rpfJobId: Int }
			""";

	public static class Organization {
		public int id;
		public String name;
	}

	public static class Group {
		public int id;
		public String name;
	}

	public static class Case {
		public int id;
		public String name;
		public String description;
		public Integer organizationId;
		public Integer clonedFrom;
		public long activeFrom;
		public List<Group> groups = new ArrayList<>();
		/** User id to its case category and group ids. */
		public Map<Integer, List<Object>> users = new LinkedHashMap<>();
		public List<Map<String, Object>> documents = new ArrayList<>();

		public boolean getActive() {
			return System.currentTimeMillis() >= activeFrom;
		}
	}

	public static class ImportJob {
		public int rdxJobId;
		public int caseId;
		public String syntax;
		public Map<String, Object> options;
		public Map<String, Object> fileTransferLocationInformation;
		public List<Map<String, Object>> documents = new ArrayList<>();
		public Integer rpfJobId;
	}

	public static class RpfJob {
		public int id;
		public int rdxJobId;
		public long finishes;

		public String getStatus() {
			// An RPF job in this stub always ends as Succeeded once RPF_JOB_MILLIS have passed,
			// with one Import stage, whatever documents it carries. A real processing job does the
			// work itself and can end in failure.
			return finished() ? "Succeeded" : "Active";
		}

		public String getDateFinished() {
			return finished() ? Instant.ofEpochMilli(finishes).toString() : null;
		}

		public List<Map<String, String>> getStages() {
			return List.of(Map.of("name", "Import", "status", getStatus()));
		}

		boolean finished() {
			return System.currentTimeMillis() >= finishes;
		}
	}

	public final Map<Integer, Organization> organizations = new LinkedHashMap<>();
	public final Map<Integer, Case> cases = new LinkedHashMap<>();
	public final Map<Integer, ImportJob> importJobs = new LinkedHashMap<>();
	public final Map<Integer, RpfJob> rpfJobs = new LinkedHashMap<>();
	public final int meId;
	private final AtomicInteger ids = new AtomicInteger();
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final Path dataFolder;
	private final String apiToken;
	private final String s3AccessKey;
	private final String s3SecretKey;
	private final GraphQL graphQL;
	private final HttpServer server;

	public DiscoverServer(int port, Path dataFolder, String apiToken, String s3AccessKey, String s3SecretKey) throws IOException {
		this.dataFolder = Files.createDirectories(dataFolder);
		this.apiToken = apiToken;
		this.s3AccessKey = s3AccessKey;
		this.s3SecretKey = s3SecretKey;
		Organization organization = new Organization();
		organization.id = ids.incrementAndGet();
		organization.name = "Default";
		organizations.put(organization.id, organization);
		Case template = new Case();
		template.id = ids.incrementAndGet();
		template.name = "Template Case";
		template.organizationId = organization.id;
		template.groups.add(group("Case Manager"));
		cases.put(template.id, template);
		meId = ids.incrementAndGet();

		RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
				.type("Query", type -> type
						.dataFetcher("cases", env -> cases.values().stream()
								.filter(c -> env.getArgument("id") == null || env.<Integer>getArgument("id") == c.id)
								.filter(c -> env.getArgument("name") == null || c.name.contains(env.getArgument("name")))
								.collect(Collectors.toList()))
						.dataFetcher("organizations", env -> organizations.values().stream()
								.filter(o -> env.getArgument("id") == null || env.<Integer>getArgument("id") == o.id)
								.filter(o -> env.getArgument("name") == null || o.name.contains(env.getArgument("name")))
								.collect(Collectors.toList()))
						.dataFetcher("me", env -> Map.of("id", meId))
						.dataFetcher("rpf", env -> Map.of()))
				.type("Case", type -> type.dataFetcher("groups", env -> env.<Case>getSource().groups.stream()
						.filter(g -> env.getArgument("name") == null || g.name.equals(env.getArgument("name"))).collect(Collectors.toList())))
				.type("Rpf", type -> type.dataFetcher("jobs", env -> rpfJobs.values().stream()
						.filter(j -> env.getArgument("id") == null || env.<Integer>getArgument("id") == j.id).collect(Collectors.toList())))
				.type("Mutation", type -> type
						.dataFetcher("caseClone", this::caseClone)
						.dataFetcher("userCaseAssign", env -> assign(env, "caseUserCategory"))
						.dataFetcher("userGroupAssign", env -> assign(env, "groupId"))
						.dataFetcher("createImportJob", env -> createImportJob(env, "legacy", env.getArgument("options")))
						.dataFetcher("importJobCreate", env -> createImportJob(env, "current", env.getArgument("input")))
						.dataFetcher("addDocumentsForImportJob", env -> addDocuments(env, env.getArgument("rdxJobId"), env.getArgument("documents")))
						.dataFetcher("importJobAddDocuments", env -> addDocuments(env, env.<Map<String, Object>>getArgument("input").get("rdxJobId"),
								env.<Map<String, Object>>getArgument("input").get("documents")))
						.dataFetcher("importJobSubmit", this::submit))
				.build();
		graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(SCHEMA), wiring)).build();

		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new DiscoverServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3], args[4]);
		System.out.println("Discover stand-in on http://localhost:" + args[0] + "/api/query");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private Group group(String name) {
		Group group = new Group();
		group.id = ids.incrementAndGet();
		group.name = name;
		return group;
	}

	private Case caseOf(Object id) {
		Case found = cases.get((Integer) id);
		if (found == null) {
			throw new IllegalArgumentException("No case with ID " + id);
		}
		return found;
	}

	private Object caseClone(DataFetchingEnvironment env) {
		Map<String, Object> input = env.getArgument("input");
		Case source = caseOf(input.get("sourceCaseId"));
		Case clone = new Case();
		clone.id = ids.incrementAndGet();
		clone.name = (String) input.get("caseName");
		clone.description = (String) input.get("description");
		clone.organizationId = input.get("organizationId") != null ? (Integer) input.get("organizationId") : source.organizationId;
		clone.clonedFrom = source.id;
		clone.activeFrom = System.currentTimeMillis() + ACTIVATION_MILLIS;
		source.groups.forEach(g -> clone.groups.add(group(g.name)));
		cases.put(clone.id, clone);
		return Map.of("case", clone);
	}

	/** Assigns the user to the case under a category, or to a group of the case; errorCount counts what is not there. */
	private Object assign(DataFetchingEnvironment env, String what) {
		Map<String, Object> input = env.getArgument("input");
		Case aCase = cases.get((Integer) input.get("caseId"));
		boolean known = aCase != null && Objects.equals(input.get("userId"), meId)
				&& (what.equals("caseUserCategory") || aCase.groups.stream().anyMatch(g -> input.get(what).equals(g.id)));
		if (known) {
			aCase.users.computeIfAbsent(meId, k -> new ArrayList<>()).add(input.get(what));
		}
		return Map.of("errorCount", known ? 0 : 1);
	}

	private Object createImportJob(DataFetchingEnvironment env, String syntax, Map<String, Object> options) {
		ImportJob job = new ImportJob();
		job.rdxJobId = ids.incrementAndGet();
		job.caseId = caseOf(env.getArgument("caseId")).id;
		job.syntax = syntax;
		job.options = options;
		if ("AmazonS3".equals(options.get("fileTransferLocation"))) {
			job.fileTransferLocationInformation = new LinkedHashMap<>();
			job.fileTransferLocationInformation.put("regionEndpoint", "us-east-1");
			job.fileTransferLocationInformation.put("bucketName", "discover");
			job.fileTransferLocationInformation.put("rootPrefix", "case" + job.caseId + "/job" + job.rdxJobId);
			job.fileTransferLocationInformation.put("accessKey", s3AccessKey);
			job.fileTransferLocationInformation.put("secretAccessKey", s3SecretKey);
			job.fileTransferLocationInformation.put("token", "job" + job.rdxJobId);
		}
		importJobs.put(job.rdxJobId, job);
		return job;
	}

	private ImportJob jobOf(DataFetchingEnvironment env, Object rdxJobId) {
		ImportJob job = importJobs.get((Integer) rdxJobId);
		if (job == null || job.caseId != env.<Integer>getArgument("caseId") || job.rpfJobId != null) {
			throw new IllegalArgumentException("No open import job " + rdxJobId + " in case " + env.getArgument("caseId"));
		}
		return job;
	}

	@SuppressWarnings("unchecked")
	private Object addDocuments(DataFetchingEnvironment env, Object rdxJobId, Object documents) {
		ImportJob job = jobOf(env, rdxJobId);
		job.documents.addAll((List<Map<String, Object>>) documents);
		return Map.of("documentCount", job.documents.size());
	}

	private Object submit(DataFetchingEnvironment env) {
		ImportJob job = jobOf(env, env.<Map<String, Object>>getArgument("input").get("rdxJobId"));
		RpfJob rpfJob = new RpfJob();
		rpfJob.id = ids.incrementAndGet();
		rpfJob.rdxJobId = job.rdxJobId;
		rpfJob.finishes = System.currentTimeMillis() + RPF_JOB_MILLIS;
		rpfJobs.put(rpfJob.id, rpfJob);
		job.rpfJobId = rpfJob.id;
		// Submitting only copies the posted document records into the case. The content and page
		// files named in them are never read from the transfer location, so it makes no difference
		// here whether anything was uploaded, unlike a real import.
		cases.get(job.caseId).documents.addAll(job.documents);
		return Map.of("rpfJobId", rpfJob.id);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!("Bearer " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, Map.of("errors", List.of(Map.of("message", "invalid API token"))));
		} else if (exchange.getRequestMethod().equals("GET") && path.equals("/health/test")) {
			send(exchange, 200, Map.of("ServiceVersion", "stand-in 1.0"));
		} else if (exchange.getRequestMethod().equals("POST") && path.equals("/api/query")) {
			// Only the query member of the posted JSON is read. The variables and operationName
			// members, which GraphQL over HTTP allows next to it, are ignored, so a client must
			// write every value into the query text itself.
			String query = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class)
					.get("query").getAsString();
			ExecutionResult result = graphQL.execute(query);
			if (!result.getErrors().isEmpty()) {
				// GraphQL errors come with a status other than 2xx, as the client expects them.
				send(exchange, 400, Map.of("errors", result.getErrors().stream().map(e -> Map.of("message", e.getMessage())).toList()));
				return;
			}
			if (query.trim().startsWith("mutation")) {
				Files.writeString(dataFolder.resolve("state.json"), gson.toJson(Map.of("organizations", organizations.values(),
						"cases", cases.values(), "importJobs", importJobs.values(), "rpfJobs", rpfJobs.values())));
			}
			send(exchange, 200, Map.of("data", result.getData()));
		} else {
			send(exchange, 404, Map.of("errors", List.of(Map.of("message", "not found"))));
		}
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
