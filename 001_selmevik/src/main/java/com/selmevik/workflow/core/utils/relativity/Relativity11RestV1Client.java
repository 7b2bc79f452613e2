/*
 * Sends requests to a Relativity REST service and parses the replies. Methods that send data build
 * the request body as nested HashMaps, pass it to the inherited callApi with a path and HTTP verb,
 * and read the reply with the inherited gson or Long.parseLong. Script work runs in order:
 * importLibraryScript returns a script id, queueScript starts a run and returns its run job id,
 * getScriptStatus or readScriptOutput poll that run, and exportScript saves its output. When a
 * script run is rejected, the error text is enriched with parameter details fetched from the
 * server.
 */
package com.selmevik.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityScriptParameter;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptExportType;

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

public class Relativity11RestV1Client extends RelativityRestV1Client {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(Relativity11RestV1Client.class);
	
	protected Relativity11RestV1Client(EndpointType endpointType, String hostname, String username, String password) {
		super(endpointType,hostname,username,password);
	}

	/**
	 * Queries objects of one artifact type and asks only for their Name field, paged by start and
	 * length; the raw JSON reply is returned unparsed for the caller to read.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected String queryObjectManager(long objectArtifactTypeId, Long workspaceArtifactId, String condition,
			int start, int length) throws IOException {
		
		Map<String,Object> payload = new HashMap<>();
		
		Map<String,Object> request = new HashMap<>();
		payload.put("request", request);
		
		Map<String,Object> objectType = new HashMap<>();
		request.put("ObjectType", objectType);
		objectType.put("ArtifactTypeID", objectArtifactTypeId);
		
		List<Object> fields = new ArrayList<>();
		request.put("Fields",fields);
		Map<String,Object> field = new HashMap<>();
		fields.add(field);
		field.put("Name","Name");
		
		// The Condition key is always sent, holding null unless a condition string is supplied.
		request.put("Condition", null);
		if(condition!=null) {
			request.put("Condition", condition);
		}
		
		payload.put("start",start);
		payload.put("length",length);
		
		// A null workspace id goes into the path as -1, so null gives
		// ".../workspace/-1/object/query" and 1017 gives ".../workspace/1017/object/query".
		String workspaceArtifactIdString = workspaceArtifactId==null ? "-1":""+workspaceArtifactId;
		
		return callApi("/Relativity.REST/api/Relativity.Objects/workspace/"+workspaceArtifactIdString+"/object/query","POST", payload, new GenericType<String>(){});
	}
	
	/**
	 * Sends the fields wrapped under "clientDTO", with the status as a nested object holding only
	 * its ArtifactID; the reply body is the new client's artifact id, and a non-numeric reply
	 * throws NumberFormatException.
	 */
	@Override
	public Long createClient(String clientName, String clientNumber, String keywords, String notes,
			Long statusArtifactId) throws IOException {
		
		Map<String,Object> payload = new HashMap<>();

    	Map<String,Object> clientRequest = new HashMap<>();
		payload.put("clientDTO",clientRequest);

		clientRequest.put("Name",clientName);
		clientRequest.put("Number",clientNumber);
		clientRequest.put("Keywords",keywords);
		clientRequest.put("Notes",notes);
		
		Map<String,Object> status = new HashMap<>();
		clientRequest.put("Status",status);
		status.put("ArtifactID", statusArtifactId);
		
		String response = callApi("/Relativity.REST/api/Relativity.Services.Client.IClientModule/Client%20Manager/CreateSingleAsync","POST",payload,new GenericType<String>() {});
		return Long.parseLong(response);
	}

	/**
	 * Status and client are each wrapped in a "Value" object holding an ArtifactID; only the
	 * status carries Secured=false. The reply body is parsed as the new matter's artifact id.
	 */
	@Override
	public Long createMatter(String matterName, String matterNumber, String keywords, String notes,
			Long clientArtifactId, Long statusArtifactId) throws IOException {
		
		Map<String,Object> payload = new HashMap<>();

    	Map<String,Object> matterRequest = new HashMap<>();
		payload.put("MatterRequest",matterRequest);

		matterRequest.put("Name",matterName);
		matterRequest.put("Number",matterNumber);
		matterRequest.put("Keywords",keywords);
		matterRequest.put("Notes",notes);

		Map<String,Object> status = new HashMap<>();
		matterRequest.put("Status",status);
		status.put("Secured",false);

		Map<String,Object> statusSecured = new HashMap<>();
		status.put("Value",statusSecured);
		statusSecured.put("ArtifactID", statusArtifactId);
		
		Map<String,Object> client = new HashMap<>();
		matterRequest.put("Client",client);

		Map<String,Object> clientSecured = new HashMap<>();
		client.put("Value",clientSecured);
		clientSecured.put("ArtifactID", clientArtifactId);
		
		String response = callApi("/Relativity.rest/api/relativity.matters/workspace/-1/matters","POST",payload,new GenericType<String>() {});
		return Long.parseLong(response);
	}

	/**
	 * Imports a library script into a workspace and returns the new script's artifact id parsed
	 * from the reply.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Long importLibraryScript(Long workspaceArtifactId, Long libraryScriptArtifactId, Long applicationArtifactId)
			throws IOException {
		
    	Map<String,Object> payload = new HashMap<>();

    	Map<String,Object> scriptImportRequest = new HashMap<>();
		payload.put("ScriptImportRequest",scriptImportRequest);

		Map<String,Object> libraryScript = new HashMap<>();
		scriptImportRequest.put("LibraryScript",libraryScript);
		libraryScript.put("ArtifactID", libraryScriptArtifactId);

		// RelativityApplications stays null unless an application id is given, and then becomes a
		// one-element list such as [{ArtifactID: 42}].
		scriptImportRequest.put("RelativityApplications", null);
		if(applicationArtifactId!=null) {
			List<Object> applications = new ArrayList<>();
			Map<String,Object> relativityApplications = new HashMap<>();
			scriptImportRequest.put("RelativityApplications", applications);
			relativityApplications.put("ArtifactID", applicationArtifactId);
			applications.add(relativityApplications);
		}
		
		String response = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/import","POST",payload,new GenericType<String>() {});
		return Long.parseLong(response);
	}

	/**
	 * Sends a DELETE with no body; the reply text is ignored.
	 */
	@Override
	public void deleteScript(Long workspaceArtifactId, Long scriptArtifactId) throws IOException {
		callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/"+scriptArtifactId,"DELETE",new GenericType<String>() {});
	}

	/**
	 * parameters must not be null because size() is called on it. An empty map sends an empty
	 * Inputs list. TimeZoneOffset is always 0. The run job id is read from RunJobID in the reply.
	 */
	@Override
	public String queueScript(long workspaceArtifactId, long scriptId, Map<String, Object> parameters)
			throws IOException {

		Map<String,Object> payload = new HashMap<>();
		payload.put("Inputs",new ArrayList<>());
		if(parameters.size() > 0) {
			payload.put("Inputs", buildScriptParameters(parameters));
		}
		payload.put("TimeZoneOffset", 0);

		try {
			String response = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/"+scriptId+"/run","POST",payload, new GenericType<String>() {});
			JsonObject responseObject = gson.fromJson(response, JsonObject.class);
			return responseObject.get("RunJobID").getAsString();
		} catch(IOException e) {

			//post-process the exception: compare the invalid input names to the actual parameter names and append the details of the parameter when possible
			String message = e.getMessage();
			// Error text is split on CRLF, and only messages with more than one line are
			// rewritten; a single-line message is rethrown with the same text. The parameter
			// lookup is an extra API call, and if it fails its IOException propagates in place of
			// the run error.
			String[] invalidInputs = message.split("\r\n");
			if(invalidInputs.length > 1) {
				List<RelativityScriptParameter> existingParameters = getRelativityScriptParameters(workspaceArtifactId, scriptId);
				// For example, a line mentioning 'Custodian' gets the display value of the
				// parameter whose identifier is Custodian appended. Each match rebuilds the line
				// from the original text, so if several identifiers match, only the last match's
				// details remain.
				for(int i = 0; i < invalidInputs.length; i++) {
					String invalidField = invalidInputs[i];
					if(invalidField.startsWith("Cannot query Relativity API")) {
						//does not have invalid inputs
						continue;
					}
					for(RelativityScriptParameter parameter : existingParameters) {
						if(invalidField.contains("'" + parameter.getIdentifier() + "'")) {
							invalidInputs[i] = invalidField + " " + parameter.toDisplayValue();
						}
					}
				}
				message = String.join("\r\n", invalidInputs);
			}
			throw new IOException(message);
		}
	}

	@Override
	public String getScriptStatus(Long workspaceArtifactId, String runJobId) throws IOException {
		// The run details must contain a non-null Status, or getAsString throws.
		String scriptDetails = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/runs/"+runJobId,"GET", new GenericType<String>() {});
		JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
		return scriptInfo.get("Status").getAsString();
	}

	@Override
	public RelativityScriptDetails readScriptOutput(long workspaceArtifactId, String runJobId) throws IOException {
		
		// Reads the same run details as getScriptStatus but returns the status and the error
		// message together.
		RelativityScriptDetails details = new RelativityScriptDetails();
				
		String scriptDetails = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/runs/"+runJobId,"GET", new GenericType<String>() {});
		JsonObject scriptInfo = gson.fromJson(scriptDetails, JsonObject.class);
		// Status must be present and non-null in the run details, or getAsString throws.
		// ErrorMessage must be present; a null ErrorMessage is stored as null.
		details.setStatus(scriptInfo.get("Status").getAsString());
		details.setErrorMessage(scriptInfo.get("ErrorMessage").isJsonNull() ? null : scriptInfo.get("ErrorMessage").getAsString());
		
		return details;
	}

	@Override
	public String exportScript(long workspaceArtifactId, String runJobId, RelativityScriptExportType exportType,
			String exportLocation) throws IOException {
		
		// exportLocation must include a parent folder, because getParent returns null for a bare
		// file name. The folder is created first so that the FileOutputStream can open the file.
		Path exportPath = Paths.get(exportLocation);
		Path parentFolderPath = exportPath.getParent();
		
		if(!Files.exists(parentFolderPath)) {
			Files.createDirectories(parentFolderPath);
		}
		
		Map<String,Object> payload = new HashMap<>();
		Map<String,Object> scriptRequest = new HashMap<>();
		payload.put("ScriptExportRequest", scriptRequest);
		// FileType is sent as the enum constant's name.
		scriptRequest.put("FileType", exportType.name());
		
		byte[] readResponse = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/runs/"+runJobId+"/export","POST",payload, new GenericType<byte[]>(){});

		// FileOutputStream truncates an existing file, so a second export to the same path
		// replaces the first; the try block closes the stream even when the write fails.
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(exportPath.toFile()))) {
			outputStream.write(readResponse);
		}
		
		return exportPath.toAbsolutePath().toString();
	}

	@Override
	public void runDtSearchIndexAction(Long workspaceArtifactId, Long searchProviderArtifactId,
			RelativityDtSearchIndexAction action) throws IOException {
		
		String dtSearchUrlSuffix = "";
		Map<String,Object> payload = new HashMap<>();
		
		// INCREMENTAL, COMPRESS and every other action not listed (handled as a full build) send
		// isActive=true. ACTIVATE and DEACTIVATE send an empty body. The chosen suffix becomes the
		// last segment of the path.
		switch(action) {
		case INCREMENTAL:
			payload.put("isActive", true);
			dtSearchUrlSuffix = "incrementalBuildIndex";
			break;
		case ACTIVATE:
			dtSearchUrlSuffix = "activateIndex";
			break;
		case COMPRESS:
			payload.put("isActive", true);
			dtSearchUrlSuffix = "compressIndex";
			break;
		case DEACTIVATE:
			dtSearchUrlSuffix = "deactivateIndex";
			break;
		default:
			payload.put("isActive", true);
			dtSearchUrlSuffix = "fullBuildIndex";
			break;
		}
		
		String dtSearchUrl = "/Relativity.Rest/API/Relativity.Compute.DtSearchIndexes/workspace/"+workspaceArtifactId+"/dtSearchIndexes/"+searchProviderArtifactId+"/"+dtSearchUrlSuffix;

		callApi(dtSearchUrl, "POST", payload, new GenericType<String>(){});
	}

	@Override
	public IndexBuildProgress getIndexBuildProgress(Long workspaceArtifactId, Long searchProviderArtifactId)
			throws IOException {

		// Gson maps the progress JSON onto IndexBuildProgress by field name.
		String response = callApi("/Relativity.Rest/API/Relativity.Compute.DtSearchIndexes/workspace/"+workspaceArtifactId+"/dtSearchIndexes/"+searchProviderArtifactId+"/indexJobProgress","GET", new GenericType<String>() {});

		return gson.fromJson(response, IndexBuildProgress.class);
	}

	@Override
	protected List<Object> buildScriptParameters(Map<String, Object> values) {
		List<Object> parameterValues = new ArrayList<>();
		for(Map.Entry<String,Object> entry : values.entrySet()) {
			Map<String,Object> parameter = new HashMap<>();
			parameter.put("ID", entry.getKey());
			parameter.put("Value", entry.getValue());
			parameterValues.add(parameter);
		}

		return parameterValues;
	}
	
	@Override
	protected List<RelativityScriptParameter> getRelativityScriptParameters(Long workspaceArtifactId,
			Long scriptArtifactId) throws IOException {

		String response = callApi("/Relativity.Rest/api/Relativity.Scripts/workspace/"+workspaceArtifactId+"/scripts/"+scriptArtifactId+"/parameters","GET", new GenericType<String>() {});

		// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
		// remove elements.
		RelativityScriptParameter[] parameters = gson.fromJson(response, RelativityScriptParameter[].class);
		List<RelativityScriptParameter> parametersList = Arrays.asList(parameters);

		return parametersList;
	}

	@Override
	public List<EligibleObject> queryEligibleStatusesClients() throws IOException {
		// POSTs an empty JSON object as the body. An empty array in the reply throws IOException,
		// and each element must carry ArtifactID and Name or the getter call fails.
		String response = callApi("/Relativity.REST/api/Relativity.Services.Client.IClientModule/Client%20Manager/GetStatusChoicesForClientAsync","POST",new HashMap(),new GenericType<String>(){});
		JsonArray array = gson.fromJson(response, JsonArray.class);
		if(array.size() == 0) {
			throw new IOException("No statuses available");
		}
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		array.forEach(ele->{
			JsonObject object = ele.getAsJsonObject();
			EligibleObject eligibleObject = new EligibleObject();
			eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
			eligibleObject.setName(object.get("Name").getAsString());
			eligibleObjects.add(eligibleObject);
		});
		return eligibleObjects;
	}

	@Override
	public List<EligibleObject> queryEligibleStatusesMatters() throws IOException {
		// Reads matter statuses with a GET and applies the same empty-reply rule and element
		// parsing as the client status query.
		String response = callApi("/Relativity.rest/api/relativity.matters/workspace/-1/availablestatuses","GET",new GenericType<String>(){});
		JsonArray array = gson.fromJson(response, JsonArray.class);
		if(array.size() == 0) {
			throw new IOException("No statuses available");
		}
		List<EligibleObject> eligibleObjects = new ArrayList<>();
		array.forEach(ele->{
			JsonObject object = ele.getAsJsonObject();
			EligibleObject eligibleObject = new EligibleObject();
			eligibleObject.setArtifactId(object.get("ArtifactID").getAsLong());
			eligibleObject.setName(object.get("Name").getAsString());
			eligibleObjects.add(eligibleObject);
		});
		return eligibleObjects;
	}

}
