/*
 * Adapts the generic Relativity client to the RSAPI REST endpoints, but implements only a few read
 * operations: reading a workspace property, the service version, workspace lookup by name or
 * artifact ID, and the names of a workspace's fields. Each implemented method builds a path under
 * /Relativity.REST and sends it through the inherited callApi. The GenericType it passes sets the
 * JSON shape to deserialize into, and the method then takes one value from the result.
 * queryEligibleWorkspaces is built on getWorkspaceName and getWorkspaceArtifactId. Every other
 * override throws IOException("Method not supported"), so callers get an exception, never a null
 * or empty result.
 */
package com.selmevik.workflow.core.utils.relativity;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityServiceVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.Condition;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.Field;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.PagedResponse;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.Workspace;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptExportType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

public class RelativityRsapiClient extends RelativityClient {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRsapiClient.class);

	/**
	 * Protected, so instances are created from this package or from subclasses; all four arguments
	 * go unchanged to RelativityClient.
	 */
	protected RelativityRsapiClient(EndpointType endpointType, String hostname, String username, String password) {
		super(endpointType, hostname, username, password);
	}

	@Override
	public String getProperty(final String propertyName, String relativityWorkspaceId) throws IOException {
		// URLEncoder applies form encoding, so a property name such as "Client Name" becomes
		// "Client+Name" in the query string, while relativityWorkspaceId is placed in the path as
		// it is.
		String propertyUrl = URLEncoder.encode(propertyName, StandardCharsets.UTF_8.toString());

		Map<String, Object> responseJson = callApi(
				"/Relativity.REST/Relativity/Workspace/" + relativityWorkspaceId + "?fields=" + propertyUrl, "GET",
				new GenericType<Map<String, Object>>() {
				});

		// The raw, unencoded name and the whole response map go to the inherited two-argument
		// getProperty, which produces the returned string.
		return getProperty(propertyName, responseJson);
	}

	@Override
	public String getFieldId(String name, String relativityWorkspaceId) throws IOException {
		// Field lookups by name or ID are not available through this client; the call fails with
		// IOException instead of returning null.
		throw new IOException("Method not supported");
	}

	@Override
	public String getFieldName(String id, String relativityWorkspaceId, boolean isIdentifier) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public String getVersion() throws IOException {
		// A GET on the rsapi root is read into RelativityServiceVersion, and only its version
		// string is returned.
		RelativityServiceVersion version = callApi("/Relativity.REST/rsapi", "GET",
				new GenericType<RelativityServiceVersion>() {
				});
		return version.getVersion();
	}

	@Override
	public long getWorkspaceArtifactId(String workspaceName) throws IOException {

		// The condition requests every field ("*") and an equality match on the workspace's text
		// identifier.
		Condition condition = new Condition();
		List<String> fields = new ArrayList<>();
		fields.add("*");
		condition.setFields(fields);
		// The name goes through the inherited encodeForQuery before it is placed inside the
		// single-quoted literal. For the name Acme, if encodeForQuery leaves it unchanged, the
		// condition is 'Relativity Text Identifier' == 'Acme'.
		condition
				.setCondition("'Relativity Text Identifier' == '" + encodeForQuery(workspaceName) + "'");

		// The condition object is the POST body, and the reply is read as a page of Workspace
		// results.
		PagedResponse<Workspace> workspacePage = callApi("/Relativity.REST/Relativity/Workspace/QueryResult", "POST",
				condition, new GenericType<PagedResponse<Workspace>>() {
				});

		// Exactly one match is required. Both zero matches and two or more matches raise
		// IOException, so a workspace whose name is shared cannot be chosen by name. The count
		// comes from getResultCount, not from the size of the results list.
		if (workspacePage.getResultCount() == 0) {
			throw new IOException("No workspaces match the name provided");
		}

		if (workspacePage.getResultCount() > 1) {
			throw new IOException("More than 1 workspace matches the name provided");
		}

		LOGGER.info("Matched workspace: " + workspacePage.getResults().get(0).getRelativityTextIdentifier());

		// With the result count at one, the first entry of the results list supplies the artifact
		// ID that is returned.
		return workspacePage.getResults().get(0).getArtifactId();

	}

	@Override
	public String getWorkspaceName(Long workspaceArtifactId) throws IOException {
		Map<String, Object> payload = new HashMap<>();
		payload.put("workspaceArtifactID", workspaceArtifactId);

		// The artifact ID is appended to the path, and the response is read as a single Workspace;
		// its text identifier is both logged and returned as the name.
		Workspace workspace = callApi("/Relativity.REST/Relativity/Workspace/" + workspaceArtifactId,
				"GET", new GenericType<Workspace>() {
				});

		LOGGER.info("Matched workspace: " + workspace.getRelativityTextIdentifier());

		return workspace.getRelativityTextIdentifier();

	}

	@Override
	public List<String> getWorkspaceFields(long workspaceArtifactId) throws IOException {

		// Only this one response is read. No further pages are requested here, so the list holds
		// just the fields the server put into this page.
		PagedResponse<Field> pagedResponse = callApi(
				"/Relativity.REST/Workspace/" + workspaceArtifactId + "/Field", "GET",
				new GenericType<PagedResponse<Field>>() {
				});

		List<String> fieldNames = new ArrayList<>();

		// Names are added in the order the response lists them. Duplicates in the response stay
		// duplicated, and an empty page gives an empty list.
		for (Field field : pagedResponse.getResults()) {
			fieldNames.add(field.getRelativityTextIdentifier());
		}

		return fieldNames;
	}

	@Override
	public List<EligibleObject> queryEligibleScripts(long workspaceArtifactId) throws IOException {
		// Script, application, client and matter queries are all unavailable here and fail with
		// IOException.
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleScriptsNoWorkspace() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleApplications(long workspaceArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public Long importLibraryScript(Long workspaceArtifactId, Long libraryScriptArtifactId,
									Long applicationArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleClients(RelativityIdentifierType identifierType, String identifier)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleMatters(RelativityIdentifierType identifierType, String identifier)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleWorkspaces(RelativityIdentifierType identifierType, String identifier)
			throws IOException {
		// One EligibleObject is put into the result list before the switch and filled in by the
		// chosen branch, so a successful call returns a list of exactly one element.
		EligibleObject eligibleObject = new EligibleObject();
		List<EligibleObject> results = new ArrayList<>();
		results.add(eligibleObject);

		switch (identifierType) {
			// ARTIFACT_ID parses the identifier as a long, so "1017" gives artifact ID 1017 and
			// the name comes from getWorkspaceName. A non-numeric identifier makes Long.parseLong
			// throw NumberFormatException before any server call.
			case ARTIFACT_ID:
				String name = getWorkspaceName(Long.parseLong(identifier));
				eligibleObject.setArtifactId(Long.parseLong(identifier));
				eligibleObject.setName(name);
				return results;
			// NAME keeps the caller's identifier as the object's name and takes the ID from
			// getWorkspaceArtifactId, which throws when zero or several workspaces match.
			case NAME:
				long artifactId = getWorkspaceArtifactId(identifier);
				eligibleObject.setArtifactId(artifactId);
				eligibleObject.setName(identifier);
				return results;
			// Every other identifier type, such as ID, NAME_REGEX or NAME_LIKE, ends in a
			// RelativityRestException whose error type is "Method Not Supported".
			default:
				RelativityError relativityError = new RelativityError();
				relativityError.setErrorType("Method Not Supported");
				relativityError.setErrorType("Method Not Supported");
				throw new RelativityRestException(relativityError);
		}

	}

	@Override
	public List<EligibleObject> queryEligibleGroupClients() throws IOException {
		// Group, resource pool, SQL server, file repository, cache location, status and language
		// lookups all fail with IOException in this client.
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleGroups(Long clientArtifactID) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleMattersNoWorkspace(RelativityIdentifierType identifierType,
			String identifier) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleWorkspaceTemplates(RelativityIdentifierType identifierType,
			String identifier) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleResourcePools() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleSQLServers(long resourcePoolArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleFileRepositories(long resourcePoolArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleCacheLocations(long resourcePoolArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleStatusesWorkspaces() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleSqlLanguages() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleStatusesClients() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryEligibleStatusesMatters() throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public String queryDefaultDownloadHandlerUrl() throws IOException {
		throw new IOException("Method not supported");
	}

	/**
	 * Workspace creation is not available; none of the arguments are checked before the exception
	 * is thrown.
	 */
	@Override
	public Map<String, Object> createRelativityWorkspace(String workspaceName, long matterArtifactId,
			long templateArtifactId, long resourcePoolArtifactId, long fileRepositoryArtifactId, long sqlServerArtifactId,
			long cacheLocationArtifactId, long workspaceStatusArtifactId, long sqlFullTextLanguage)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public long uploadCustomScript(long workspaceArtifactId, String scriptCode) throws IOException {
		// Script upload, queueing, output reading, export, status and deletion all raise
		// IOException, so script workflows cannot run through this client.
		throw new IOException("Method not supported");
	}

	@Override
	public String queueScript(long workspaceArtifactId, long scriptId, Map<String, Object> parameters)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String runJobId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public String exportScript(long workspaceArtifactId, String runJobId, RelativityScriptExportType exportType,
			String exportLocation) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public Long createClient(String clientName, String clientNumber, String keywords, String notes,
			Long statusArtifactId) throws IOException {
		// Creating clients, groups and matters fails with IOException, and nothing is sent to the
		// server.
		throw new IOException("Method not supported");
	}

	@Override
	public Long createGroup(String groupName, Long clientArtifactId, String keywords, String notes)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public Long createMatter(String matterName, String matterNumber, String keywords, String notes,
			Long clientArtifactId, Long statusArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void runDtSearchIndexAction(Long workspaceArtifactId, Long searchProviderArtifactId,
			RelativityDtSearchIndexAction action) throws IOException {
		// dtSearch index actions, index listing, index updates and build progress are unavailable
		// here and fail with IOException.
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> getDtSearchIndexes(Long workspaceArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void updateDtSearchIndex(Long workspaceArtifactId, Long searchProviderArtifactId, String data)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public IndexBuildProgress getIndexBuildProgress(Long workspaceArtifactId, Long searchProviderArtifactId)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public String getScriptStatus(Long workspaceArtifactId, String runJobId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public WorkspaceGroups getWorkspaceGroups(Long workspaceArtifactId) throws IOException {
		// Reading or changing a workspace's groups fails with IOException, and the given groups
		// object is left untouched.
		throw new IOException("Method not supported");
	}

	@Override
	public void setWorkspaceGroups(Long workspaceArtifactId, WorkspaceGroups groups) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<RelativityBasicUser> queryUsers() throws IOException {
		// User management, including querying, reading, creating, deleting, enabling and disabling
		// users, throws IOException for any input.
		throw new IOException("Method not supported");
	}

	@Override
	public RelativityUser getRelativityUserProperties(Long userId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public RelativityUser createUser(RelativityUser relativityUser) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void deleteUser(Long userArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void enableUser(RelativityUser relativityUser) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void disableUser(RelativityUser relativityUser) throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public void addUsersToGroup(Long groupArtifactId, List<RelativityBasicUser> userArtifactIds)
			throws IOException {
		// Group membership changes and member queries likewise throw IOException whatever list is
		// passed, including an empty one.
		throw new IOException("Method not supported");
	}

	@Override
	public void removeUsersFromGroup(Long groupArtifactId, List<RelativityBasicUser> userArtifactIds)
			throws IOException {
		throw new IOException("Method not supported");
	}

	@Override
	public List<EligibleObject> queryGroupMembers(Long groupArtifactId) throws IOException {
		throw new IOException("Method not supported");
	}

}
