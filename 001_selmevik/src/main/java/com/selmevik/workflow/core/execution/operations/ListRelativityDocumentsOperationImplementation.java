/*
 * Collects Relativity document text identifiers from a workspace over REST. It can also write them
 * to a file, and it can tag Nuix case items whose production document numbers appear among them.
 * startTriggered runs on its own thread: it resolves parameters, builds the client with
 * initRestClient, then pages through documents with getWorkspaceDocuments, which picks the Object
 * Manager query or the paged GET by REST version. When tagMatches is set, it then matches items in
 * parallel. Both paging methods fetch each page through callApi with exponential back-off, and the
 * stage and counter fields written by the worker thread feed the two progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.Document;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.PagedResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.NotImplementedException;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ListRelativityDocumentsOperationImplementation extends ListRelativityDocumentsOperation {
	/**
	 * Logs under the parent operation class, so messages share its logger name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ListRelativityDocumentsOperation.class);

    /**
     * Runtime state filled in by the worker thread in startTriggered; transient keeps these fields
     * out of Java serialization.
     */
    private transient String stageName;
    private transient String relativityUrl;
    private transient javax.ws.rs.client.Client client;
    private transient String relativityUsername;
    private transient String relativityWorkspaceId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityPassword;
    private transient RelativityRestVersion relativityRestVersion;
    /**
     * Items handled in the current stage; replaced by a new counter when matching begins, so stage
     * progress restarts from zero.
     */
    private transient AtomicLong countItemsProcessed;
	private transient AtomicLong countItemsMatched;
    /**
     * Denominator for stage progress: the document total while querying, then the scope item count
     * while matching.
     */
    private transient long countItemsToProcess;
    /**
     * Number of stages: 1 for querying, 2 when tagMatches adds the matching stage.
     */
    private transient int stageCount;
    /**
     * Index of the current stage, incremented as each stage completes; added to the stage ratio by
     * getPercentageComplete.
     */
    private transient int stageId;

 	/**
 	 * Sends requestData as JSON by POST or PUT with Basic credentials and returns the body read as
 	 * classType. Any status other than 200, 201 or 202 becomes an IOException carrying the body
 	 * text. Every failure, an unsupported method included, is logged and rethrown as an
 	 * IOException, and the response is closed after its body is read or the call fails.
 	 */
 	@SuppressWarnings("unchecked")
	public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, javax.ws.rs.core.GenericType<ResponseType> classType) throws IOException {
        LOGGER.info(method + " " + location);
		javax.ws.rs.core.Response response = null;
        try {
            javax.ws.rs.client.WebTarget webTarget = client.target(location);
            // The Basic token is the Base64 of username:password and is rebuilt on every call.
            String basicAuthCredentials = java.util.Base64.getEncoder().encodeToString((relativityUsername + ":" + relativityPassword).getBytes());
            javax.ws.rs.client.Invocation.Builder invocationBuilder = webTarget
					.request(new String[]{"application/json"})
            		.header(org.apache.http.HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials)
            		.header("x-csrf-header", "");

			switch (method) {
				case "POST":
					response = invocationBuilder.post(javax.ws.rs.client.Entity.json(requestData));
					break;
				case "PUT":
					response = invocationBuilder.put(javax.ws.rs.client.Entity.json(requestData));
					break;
				default:
					throw new NotImplementedException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.MethodNotImplemented", method));
			}
			
			if (response.getStatus() != javax.ws.rs.core.Response.Status.OK.getStatusCode() &&
				response.getStatus() != javax.ws.rs.core.Response.Status.CREATED.getStatusCode() &&
				response.getStatus() != javax.ws.rs.core.Response.Status.ACCEPTED.getStatusCode()) {
                // Buffers the entity so the error body can be read as a string for both the log
                // and the exception.
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
				LOGGER.error(relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
				throw new IOException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.BadResponse", response.getStatus(), stringResponse));
			}

            return response.readEntity(classType);
        } catch (Exception e) {
			LOGGER.error("Cannot query Relativity API, " + e.getMessage());
			throw new IOException(e.getLocalizedMessage());
        } finally {
        	if (response != null) {
				response.close();
			}
		}
    }

    /**
     * Body-less variant for GET and DELETE with the same success rule, except that 401 and 403
     * raise NotAuthorizedException first; the catch below still turns those into an IOException
     * that keeps only their message.
     */
    @SuppressWarnings("unchecked")
	public <ResponseType, RequestType> ResponseType callApi(String location, String method, javax.ws.rs.core.GenericType<ResponseType> classType) throws IOException {
        LOGGER.info(method + " " + location);
		javax.ws.rs.core.Response response = null;
        try {
            javax.ws.rs.client.WebTarget webTarget = client.target(location);
            String basicAuthCredentials = java.util.Base64.getEncoder().encodeToString((relativityUsername + ":" + relativityPassword).getBytes());
            javax.ws.rs.client.Invocation.Builder invocationBuilder = webTarget
					.request(new String[]{"application/json"})
            		.header(org.apache.http.HttpHeaders.AUTHORIZATION, "Basic " + basicAuthCredentials)
            		.header("x-csrf-header", "");

			switch (method) {
				case "GET":
					response = invocationBuilder.get();
					break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
				default:
					throw new NotImplementedException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.MethodNotImplemented", method));
			}
			
			if (response.getStatus() == javax.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()) {
				throw new javax.ws.rs.NotAuthorizedException(iu.getString("ListRelativityDocumentsOperation.Exception.BadCredentials"));
			} else if (response.getStatus() == javax.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()) {
				throw new javax.ws.rs.NotAuthorizedException(iu.getString("ListRelativityDocumentsOperation.Exception.BadPermissions"));
			} else if (response.getStatus() != javax.ws.rs.core.Response.Status.OK.getStatusCode() &&
					   response.getStatus() != javax.ws.rs.core.Response.Status.CREATED.getStatusCode() &&
					   response.getStatus() != javax.ws.rs.core.Response.Status.ACCEPTED.getStatusCode()) {
                response.bufferEntity();
                String stringResponse = response.readEntity(String.class);
				LOGGER.error(relativityUrl + "/" + location + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
				throw new IOException(iu.getFormattedString("ListRelativityDocumentsOperation.Exception.BadResponse", response.getStatus(), stringResponse));
			}

            return response.readEntity(classType);
        } catch (Exception e) {
			LOGGER.error("Cannot query Relativity API", e);
			throw new IOException(e.getMessage());
        } finally {
        	if (response != null) {
				response.close();
			}
		}
    }
    
	void initRestClient() {
		relativityUrl = relativityEndpointType + "://" + relativityHostname;
        client = javax.ws.rs.client.ClientBuilder.newClient();
	}
	
	/**
	 * Pages through the workspace with the Object Manager query, 1000 documents per request,
	 * asking only for the Relativity Text Identifier field. Returns the distinct identifiers; with
	 * exportMatches set, each new one is also written to exportLocation as a UTF-8 line ending in
	 * CRLF. Sets countItemsToProcess from the first page and counts every returned object, repeats
	 * included, in countItemsProcessed.
	 */
	Set<String> getWorkspaceDocumentsV1(String workspaceArtifactId) throws IOException {
		Gson gson = new Gson();
		String apiLocation = relativityUrl + "/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/" + workspaceArtifactId + "/object/query";
        Set<String> docIds = new HashSet<>();

		Writer writer = null;
		File file = null;
        try {
        	if (exportMatches) {
				file = new File(exportLocation);
				// Creates missing parent folders so opening the writer does not fail; a bare file
				// name has no parent and skips this.
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				writer = new OutputStreamWriter(java.nio.file.Files.newOutputStream(java.nio.file.Paths.get(exportLocation)), StandardCharsets.UTF_8);
			}

			// Query start offset; begins at 1 and advances by each page's ResultCount.
			long currentStartIndex = 1;
			long docIdsCount = 0;
			int page = 0;
			long totalCount = 0;

			while (true) {
				// Checked once per page, so a stop returns the identifiers gathered so far.
				if (stopRequested) {
					if (exportMatches) {
						writer.close();
					}
					trackStopped();
					return docIds;
				}

				page++;
				LOGGER.info("Querying documents from " + apiLocation);
				JsonObject response = null;

				// Builds the body {request: {ObjectType: {Name: Document}, Fields: [{Name:
				// Relativity Text Identifier}], Condition: null}, start, length}.
				Map<String, Object> payload = new HashMap<>();
				Map<String, Object> request = new HashMap<>();
				payload.put("request", request);
				Map<String, Object> objectType = new HashMap<>();
				request.put("ObjectType", objectType);
				objectType.put("Name", "Document");
				List<Object> fields = new ArrayList<>();
				request.put("Fields", fields);
				Map<String, Object> field = new HashMap<>();
				fields.add(field);
				field.put("Name", "Relativity Text Identifier");
				request.put("Condition", null);
				payload.put("start", currentStartIndex);
				payload.put("length", 1000);

				// Up to five attempts, sleeping 2^retry seconds after each failure: 1, 2, 4, 8 and
				// 16 seconds, so five failures cost 31 seconds before the null check below throws.
				// Only the first failure adds a user warning; an interrupted sleep rethrows the
				// original error.
				int retry = 0;
				while (retry < 5) {
					try {
						String responseString = callApi(apiLocation, "POST", payload, new javax.ws.rs.core.GenericType<String>() {
						});
						response = gson.fromJson(responseString, JsonObject.class);
						break;
					} catch (Exception e) {
						LOGGER.warn("Cannot query documents", e);
						
						if (retry == 0) {
							addWarning(iu.getFormattedString("ListRelativityDocumentsOperation.Warning.ErrorEncounteredWhileQueryingDocuments", e.getLocalizedMessage()));
						}

						try {
							long seconds = (long)Math.pow(2.0, retry);
							LOGGER.warn("Sleeping " + seconds + " second(s)");
							Thread.sleep(seconds * 1000);
							retry++;
						} catch (InterruptedException e1) {
							LOGGER.info("Cannot sleep");
							throw e;
						}
					}
				}
				
				if (response == null) {
					throw new IOException(iu.getString("ListRelativityDocumentsOperation.Exception.CouldNotQueryDocuments"));
				}

				// Advances by the number of results the page actually returned, not by the
				// requested 1000.
				long resultCount = response.get("ResultCount").getAsLong();
				currentStartIndex += resultCount;

				// TotalCount is read only from the first page and fixes where paging ends.
				// Example: a total of 2500 gives starts 1, 1001 and 2001, and then 2501 > 2500
				// ends the loop; a total of 0 ends it after the first page.
				if (page == 1) {
					totalCount = response.get("TotalCount").getAsLong();
					countItemsToProcess = totalCount;
					addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.DiscoveredDocuments", countItemsToProcess));
				}
				
				JsonArray objects = response.getAsJsonArray("Objects");
				for (JsonElement element : objects) {
					JsonArray jsonFieldValuesArray = element.getAsJsonObject().getAsJsonArray("FieldValues");
					countItemsProcessed.incrementAndGet();
					
					// FieldValues holds only the one requested field, so index 0 is the text
					// identifier.
					String docId = jsonFieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString();
					// add returns false for a repeat, so each identifier is written and counted in
					// docIdsCount once.
					boolean newItem = docIds.add(docId);
					if (exportMatches && newItem) {
						writer.write(docId);
						writer.write("\r\n");
						docIdsCount++;
					}
				}

				// The loop ends once the next start index passes the first page's TotalCount.
				if (currentStartIndex > totalCount) {
					if (exportMatches) {
						writer.close();
						addExecutionLog(iu.getNumeralFormattedString("ListRelativityDocumentsOperation.Log.WroteDocID", docIdsCount, file.getAbsolutePath()));
					}
					return docIds;
				}

				// Flushes after each page, so the export file grows as pages arrive.
				if (exportMatches) {
					writer.flush();
				}
			}
        } finally {
        	// Closes the writer on every exit, including exceptions thrown mid-page.
        	if (writer != null) {
				writer.close();
			}
        }
	}

	/**
	 * Older REST variant: sends a GET for the workspace Document collection and follows each
	 * page's next-page link until it is null. It keeps the same export, dedup, counting, stop and
	 * retry rules as getWorkspaceDocumentsV1, but takes the total from the first page's
	 * TotalResultCount.
	 */
	Set<String> getWorkspaceDocumentsRSAPI(String workspaceArtifactId) throws IOException {
        String apiLocation = relativityUrl + "/Relativity.REST/Workspace/" + workspaceArtifactId + "/Document";
        Set<String> docIds = new HashSet<>();

		Writer writer = null;
		File file = null;
        try {
        	if (exportMatches) {
				file = new File(exportLocation);
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				writer = new OutputStreamWriter(java.nio.file.Files.newOutputStream(java.nio.file.Paths.get(exportLocation)), StandardCharsets.UTF_8);
			}

			long docIdsCount = 0;
			int page = 0;

			while (true) {
				if (stopRequested) {
					if (exportMatches) {
						writer.close();
					}
					trackStopped();
					return docIds;
				}

				page++;
				LOGGER.info("Querying documents from " + apiLocation);
				PagedResponse<Document> pagedResponse = null;

				// Same five-attempt exponential back-off as the V1 query.
				int retry = 0;
				while (retry < 5) {
					try {
						pagedResponse = callApi(apiLocation, "GET", new javax.ws.rs.core.GenericType<PagedResponse<Document>>() {
						});
						break;
					} catch (Exception e) {
						LOGGER.warn("Cannot query documents", e);
						
						if (retry == 0) {
							addWarning(iu.getFormattedString("ListRelativityDocumentsOperation.Warning.ErrorEncounteredWhileQueryingDocuments", e.getLocalizedMessage()));
						}

						try {
							long seconds = (long)Math.pow(2.0, retry);
							LOGGER.warn("Sleeping " + seconds + " second(s)");
							Thread.sleep(seconds * 1000);
							retry++;
						} catch (InterruptedException e1) {
							LOGGER.info("Cannot sleep");
							throw e;
						}
					}
				}

				if (pagedResponse == null) {
					throw new IOException(iu.getString("ListRelativityDocumentsOperation.Exception.CouldNotQueryDocuments"));
				}

				if (page == 1) {
					countItemsToProcess = pagedResponse.getTotalResultCount();
					addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.DiscoveredDocuments", countItemsToProcess));
				}
				
				for (Document document : pagedResponse.getResults()) {
					countItemsProcessed.incrementAndGet();

					String docId = document.getRelativityTextIdentifier();
					boolean newItem = docIds.add(docId);
					if (exportMatches && newItem) {
						writer.write(docId);
						writer.write("\r\n");
						docIdsCount++;
					}
				}

				// nextPage is null when last page is reached
				if (pagedResponse.getNextPage() == null) {
					if (exportMatches) {
						writer.close();
						addExecutionLog(iu.getNumeralFormattedString("ListRelativityDocumentsOperation.Log.WroteDocID", docIdsCount, file.getAbsolutePath()));
					}
					return docIds;
				}

				// Later requests go to the URL the server supplied, replacing the initial
				// workspace endpoint.
				apiLocation = pagedResponse.getNextPage();

				if (exportMatches) {
					writer.flush();
				}
			}
        } finally {
        	if (writer != null) {
				writer.close();
			}
        }
	}

	/**
	 * Only REST_V1 selects the Object Manager query; every other version uses the paged document
	 * GET.
	 */
	Set<String> getWorkspaceDocuments(String workspaceArtifactId) throws IOException {
		if (relativityRestVersion == RelativityRestVersion.REST_V1) {
			return getWorkspaceDocumentsV1(workspaceArtifactId);
		} else {
			return getWorkspaceDocumentsRSAPI(workspaceArtifactId);
		}
	}

	/**
	 * Runs the whole operation on a new named thread and returns at once. Any Throwable is stored
	 * in exception with the state set to ERROR. The REST client is closed whether the run
	 * finishes, stops or fails.
	 */
	@Override
	public void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				// Resets stage state first, so progress reads start from the querying stage.
				stageName = "";
				stageId = 0;
				stageCount = 1;
				if (tagMatches) {
					stageCount = stageCount + 1;
				}
				countItemsProcessed = new AtomicLong(0);
				countItemsToProcess = 0;

				scope = executionContext.evalParameters(scope, this);
				tag = executionContext.evalParameters(tag, this);
				exportLocation = executionContext.evalParameters(exportLocation, this);
				relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
				relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				// The password is resolved through the protected-parameter call rather than
				// evalParameters.
				relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
				// valueOf throws if the evaluated text names no RelativityRestVersion constant,
				// which ends the run in ERROR.
				relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));

				stageName = iu.getString("ListRelativityDocumentsOperation.Stage.InitializingRESTClient");
				initRestClient();

				stageName = iu.getString("ListRelativityDocumentsOperation.Stage.QueryingDocuments");
				Set<String> docIds = getWorkspaceDocuments(relativityWorkspaceId);

		        // Fresh counters for the matching stage; countItemsMatched exists only from here
		        // on.
		        countItemsProcessed = new AtomicLong(0);
				countItemsMatched = new AtomicLong(0);

				// Querying is done, so progress now counts from stage 1.
				stageId = stageId + 1;

				if (tagMatches) {
					addExecutionLog(iu.getFormattedString("ListRelativityDocumentsOperation.Log.ScopeQuery", scope));
					Set<nuix.Item> items = executionContext.nuixCase.searchUnsorted(scope);

					countItemsToProcess = items.size();
					addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.ScopeCount", countItemsToProcess));

		            // A concurrent set, because the parallel chunks add matches from several
		            // threads.
		            Set<nuix.Item> matchedItems = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
					stageName = iu.getString("ListRelativityDocumentsOperation.Stage.MatchingDocuments");
			        // Splits the scope items into chunks of 1000 handled in parallel; each lambda
			        // call walks one chunk.
			        Partitioner<nuix.Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
			        Parallel.forEachPartitioned(partitioner, (Iterator<nuix.Item> iterator) -> {
			                while (iterator.hasNext()) {
								nuix.Item item = iterator.next();
								boolean match = false;

								// A stop ends only this chunk; the check after the parallel loop
								// ends the run.
								if (stopRequested) {
									trackStopped();
									return;
				        		}

				        		try {
									// An item matches if any of its production set items has a
									// non-empty document number found among the Relativity
									// identifiers; items without document numbers never match.
									for (nuix.ProductionSetItem productionSetItem : item.getProductionSetItems()) {
										nuix.DocumentNumber docNumber = productionSetItem.getDocumentNumber();
										if (docNumber == null) continue;
										String docId = docNumber.toString();
										if (docId.length() > 0 && docIds.contains(docId)) {
											match = true;
											break;
										}
									}

									if (match) {
										matchedItems.add(item);
										countItemsMatched.incrementAndGet();
									}

									countItemsProcessed.incrementAndGet();
								} catch (Exception e) {
									LOGGER.error("Cannot process item " + item.getGuid(), e);
								}
							}
			        });

					if (stopRequested) {
						trackStopped();
						return;
					}

					addExecutionLog(iu.getNumeralString("ListRelativityDocumentsOperation.Log.MatchCount", countItemsMatched.get()));
					
					if (stopRequested) {
						trackStopped();
						return;
					}

					addExecutionLog(iu.getFormattedString("ListRelativityDocumentsOperation.Log.TagName", tag));

					// Tagging is skipped when nothing matched; a tagging IOException is logged and
					// rethrown to the outer handler.
					if (matchedItems.size() > 0) {
						LOGGER.info("Tagging " + matchedItems.size() + " items with " + tag);
						nuix.BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						try {
							bulkAnnotater.addTag(tag, matchedItems);
						} catch(java.io.IOException e) {
							LOGGER.error("Failed to tag items", e);
							throw e;
						}
					}

					// Matching is done, so stageId now equals stageCount (2).
					stageId = stageId + 1;
				}
				
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} finally {
				if (client != null) {
					client.close();
				}
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Combines finished stages with the current stage's ratio: (stageId + processed/toProcess) /
	 * stageCount. Example: two stages, stageId 1 and 500 of 1000 items give (1 + 0.5) / 2 = 0.75.
	 * The result is capped at 0.9999 until FINISHED and raised to at least 0.0001 once started, so
	 * only a finished run shows 100% and a started one never shows 0%.
	 */
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		double stagePercent = 0.0;
		if (countItemsToProcess > 0) {
			stagePercent = (double)countItemsProcessed.get() / (double)countItemsToProcess;
		}

		if (stageCount > 0) {
			percentageComplete = (stageId + stagePercent) / (double)stageCount;
		}

		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, .9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, .0001);
		}
		return percentageComplete;
	}

	/**
	 * Builds text such as 75.00% / stage name / processed count. The percent is left out when it
	 * is NaN, and the count appears only with a stage name and a non-zero total.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;

			if (countItemsToProcess > 0) {
				result += " / ";
				result += iu.getNumeralString("ListRelativityDocumentsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
			}
		}

		return result;
	}
}
