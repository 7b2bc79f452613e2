/*
 * Wraps an authenticated JSON-over-HTTP client for a remote GraphQL-style API. Each public
 * operation builds query or mutation text by string concatenation, with every user value turned
 * into a JSON literal by Gson, posts it through callApi and unpacks a typed response. The two
 * callApi overloads are the only transport path: they add the bearer token, can mirror traffic to
 * a log file, map HTTP status codes to exceptions and turn JSON error bodies into
 * DiscoverRestException. Loading documents runs createImportJob, then addDocumentsForImportJob
 * (possibly as several chunked mutations), then submitImportJob. The legacyQuerySyntax flag is the
 * state shared across that sequence, and it decides which mutation names and argument shapes the
 * import helpers emit.
 */
package com.selmevik.workflow.core.utils.discover;

import com.google.gson.Gson;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.promotetodiscover.DocumentIdType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.selmevik.workflow.core.utils.discover.responses.AddDocumentsForImportJob;
import com.selmevik.workflow.core.utils.discover.responses.Case;
import com.selmevik.workflow.core.utils.discover.responses.CaseCloneResponse;
import com.selmevik.workflow.core.utils.discover.responses.CaseGroupsResponse;
import com.selmevik.workflow.core.utils.discover.responses.CaseResponse;
import com.selmevik.workflow.core.utils.discover.responses.CreateImportJobResponse;
import com.selmevik.workflow.core.utils.discover.responses.Group;
import com.selmevik.workflow.core.utils.discover.responses.ImportJob;
import com.selmevik.workflow.core.utils.discover.responses.ImportJobAddDocumentsResponse;
import com.selmevik.workflow.core.utils.discover.responses.ImportJobCreateResponse;
import com.selmevik.workflow.core.utils.discover.responses.ImportJobSubmitResponse;
import com.selmevik.workflow.core.utils.discover.responses.Job;
import com.selmevik.workflow.core.utils.discover.responses.MeResponse;
import com.selmevik.workflow.core.utils.discover.responses.Org;
import com.selmevik.workflow.core.utils.discover.responses.OrgResponse;
import com.selmevik.workflow.core.utils.discover.responses.RpfResponse;
import com.selmevik.workflow.core.utils.discover.responses.SubmitImportJobResponse;
import com.selmevik.workflow.core.utils.discover.responses.UserCaseAssignResponse;
import com.selmevik.workflow.core.utils.discover.responses.UserGroupAssignResponse;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ProductionSet;
import nuix.ProductionSetItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.MethodNotSupportedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.nd4j.shade.jackson.databind.ObjectMapper;

/**
 * An instance is bound to one endpoint URL and one token, and it carries the query-syntax choice
 * from one call to the next. All calls for one import job should therefore go through the same
 * instance, so the syntax found by createImportJob is reused when documents are added.
 */
public class DiscoverRestClient {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DiscoverRestClient.class);
	/**
	 * Resolves localized error and warning texts from the "WorkflowText" bundle. Being transient,
	 * it is skipped by Java serialization of the client.
	 */
	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**
	 * The query endpoint that every query and mutation is posted to. getVersion also derives the
	 * health-check URL from it by text replacement.
	 */
	private String apiUrl;
	/**
	 * Sent as "Bearer <token>" in the Authorization header of every request; a 401 reply is
	 * reported as an invalid token.
	 */
	private String apiToken;
	private Client client;
	/**
	 * When true, import mutations use the older names (createImportJob, addDocumentsForImportJob,
	 * submitImportJob) with flat arguments. When false, they use importJobCreate,
	 * importJobAddDocuments and importJobSubmit, whose options are wrapped in an input object.
	 */
	private boolean legacyQuerySyntax;
	
	/**
	 * Used in two ways: gson.toJson on a single value yields a quoted, escaped JSON literal that
	 * is pasted into query text (for example a name containing a double quote becomes "a \"b\""),
	 * and it also serializes request payloads for the optional log file.
	 */
	private Gson gson;
	
	/**
	 * Replaces queryServiceEndpoint inside apiUrl to form the health-check URL that getVersion
	 * calls.
	 */
	private static final String healthServiceEndpoint = "/health/test";
	private static final String queryServiceEndpoint = "/api/query";
	
	/**
	 * Field-mapping keys that the item builder leaves out of the generic fields array, because
	 * their values go into mainfields. Only the spaced spellings are listed, so an unspaced key
	 * such as DocumentTitle is sent both in mainfields and in fields.
	 */
	private static final Set<String> illegalFieldNames = new HashSet<String>(Arrays.asList(new String[] {"Document Date", "Document Description", "Document Title",
																										 "Document Type", "Estimated Date" }));
	
	/**
	 * Creates a new JAX-RS client per instance. No request is made here, so a wrong URL or token
	 * only shows up on the first call.
	 */
	public DiscoverRestClient(String apiUrl,
			                  String apiToken) {
		this.apiUrl = apiUrl;
		this.apiToken = apiToken;
		this.client = ClientBuilder.newClient();
		
		// Starts with the older mutation names; createImportJob switches to the newer ones only
		// after the older form is rejected with a structured error.
		this.legacyQuerySyntax = true;
		
		gson = new Gson();		
	}
	
	/**
	 * Sends a request that has a JSON body (POST or PUT) and deserializes a 200, 201 or 202 reply
	 * into entityType. Error replies become exceptions: 401 and 403 give fixed messages, and other
	 * codes give a DiscoverRestException when the body carries a non-empty errors list, or an
	 * IOException with the status and raw body otherwise. Every exception except
	 * DiscoverRestException reaches the caller as a plain IOException.
	 */
	public <ResponseType,RequestType> ResponseType callApi(String url, String method, RequestType requestData, GenericType<ResponseType> entityType) throws IOException {
		// Send Request
		LOGGER.info(method + " " + url);
		Response response = null;
		try {			
			WebTarget webTarget = client.target(url);
			// The Accept type is JSON, and the token is attached here rather than on the shared
			// client, so each call sends the current token value.
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + apiToken);
			
			// When the selmevik.discover.log system property names a file, the request, the status
			// and the response are appended to it. A failed write is only logged and never stops
			// the call.
			String logFileName = System.getProperty("selmevik.discover.log");
			File logFile = null; 
			if (logFileName != null) {
				logFile = new File(logFileName);
			}

			if (logFile != null) {
				try {
					// Each writeStringToFile call with append=true opens, appends to and closes
					// the file. The dashed line with a UTC timestamp marks the start of each
					// exchange in the log.
					FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
					FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true); 
					// The request object is serialized again with Gson for the log, so the logged
					// text is Gson's form of it and not necessarily the exact bytes that JAX-RS
					// sends.
					FileUtils.writeStringToFile(logFile, gson.toJson(requestData), StandardCharsets.UTF_8, true);	
					FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
				} catch(Exception e) {
					LOGGER.warn("Cannot write Discover log", e);
				}
			}

			// Only verbs that carry a body are accepted here; GET and DELETE must use the other
			// overload.
			switch (method) {
			case "POST": response = invocationBuilder.post(Entity.json(requestData));			
				break;
				
			case "PUT": response = invocationBuilder.put(Entity.json(requestData));
				break;
				
			// This exception is caught by the generic handler below and reaches the caller as an
			// IOException carrying this message.
			default: throw new NotImplementedException("Method " + method + " not implemented in server API with body");
			}
			
			if (logFile != null) {
				try {
					// The status is logged before it is checked, so failed calls still leave their
					// status code in the log file.
					FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
				} catch(Exception e) {
					LOGGER.warn("Cannot write Discover log", e);
				}
			}			
			
			// Handle response for known non-JSON errors
			if (response.getStatus() == 401) {
				// A 401 reply never has its body read; the caller only sees the localized
				// invalid-token message.
				throw new IOException(iu.getString("DiscoverRestClient.Error.InvalidApiToken"));
			}
			
			if (response.getStatus() == 403) {
				throw new IOException("User does not have permissions to perform operation in Discover");
			}
			
			// Both 404 and 405 are reported as a connection problem, on the view that a wrong URL
			// is the usual cause. The generic catch below turns them into IOException, so callers
			// never receive NotFoundException or MethodNotSupportedException from this method.
			if (response.getStatus() == 404) {
				throw new NotFoundException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
			}
			
			if (response.getStatus() == 405) {
				throw new MethodNotSupportedException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
			}			
			
			// Handle response for known JSON errors
			if (response.getStatus() == 200 || 
				response.getStatus() == 201 || 
				response.getStatus() == 202) { 
				// Success code range
				
				ResponseType responseData = response.readEntity(entityType);
				// The logged response is the deserialized object re-serialized with a new Gson, so
				// fields that the response class does not map are missing from the log.
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, new com.google.gson.Gson().toJson(responseData), StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
					} catch(Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
				// Returning here still runs the finally block, which closes the Response after its
				// entity has been read.
				return responseData;
				
			} else {
				// Error code range
				response.bufferEntity();
				// The body is read as text first so the same string can be logged, parsed for
				// structured errors, and placed in the fallback IOException message.
				String stringResponse = response.readEntity(String.class);
				LOGGER.error(apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);				
				
				// See if Discover threw a json error
		     	ObjectMapper mapper = new ObjectMapper();						     	
				// If the body is not JSON, or does not fit DiscoverErrors, Jackson throws here.
				// The generic catch then reports the parser's message instead of the HTTP status
				// text.
				DiscoverErrors discoverErrors = mapper.readValue(stringResponse, DiscoverErrors.class);
				
				// A JSON body with a missing or empty errors array is not treated as a structured
				// error; it falls through to the plain IOException with the status code and raw
				// body.
				if (discoverErrors != null && 
					discoverErrors.getErrors() != null &&
					discoverErrors.getErrors().size() > 0) {
					throw new DiscoverRestException(discoverErrors);
				} else {
					throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
				}
			}
			
		} catch (DiscoverRestException e) {
			// This catch comes before the generic one so that structured server errors reach
			// callers unchanged. createImportJob relies on that to detect a rejected mutation and
			// retry with the newer syntax.
			throw e;
		} catch(Exception e) {
	    	LOGGER.error("Cannot query Discover API, " + e.getMessage());
	    	// Only the message is kept, so the original exception type and stack trace do not
	    	// reach the caller; they appear only in this error log line.
	    	throw new IOException(e.getMessage());
	    } finally {
	    	if (response != null) {
	    		// Closing the Response releases the underlying connection on success and on
	    		// failure; response stays null when the request itself threw.
	    		response.close();
	    	}
	    }
	}
	
	/**
	 * Same status handling and logging as the body overload, but for GET and DELETE, which send no
	 * entity. The log records a blank line where the request body would be, and failures are
	 * logged with their full stack trace. getVersion uses this overload to read the health
	 * endpoint.
	 */
	public <ResponseType,RequestType> ResponseType callApi(String url, String method, GenericType<ResponseType> entityType) throws IOException {
		// Send Request
		LOGGER.info(method + " " + url);
		Response response = null;
		try {			
			WebTarget webTarget = client.target(url);
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + apiToken);

			String logFileName = System.getProperty("selmevik.discover.log");
			File logFile = null; 
			if (logFileName != null) {
				logFile = new File(logFileName);
			}

			if (logFile != null) {
				try {
					FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
					FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true); 
					FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
				} catch(Exception e) {
					LOGGER.warn("Cannot write Discover log", e);
				}
			}

			switch (method) {
			case "GET": response = invocationBuilder.get();
				break;

			case "DELETE": response = invocationBuilder.delete();
				break;

			// Reached for POST and PUT as well, which must use the overload that takes a request
			// body.
			default: throw new NotImplementedException("Method " + method + " not implemented in server API without body");
			}

			if (logFile != null) {
				try {
					FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
				} catch(Exception e) {
					LOGGER.warn("Cannot write Discover log", e);
				}
			}			

			// Handle response for known non-JSON errors
			if (response.getStatus() == 401) {
				throw new IOException(iu.getString("DiscoverRestClient.Error.InvalidApiToken"));
			}

			if (response.getStatus() == 403) {
				throw new IOException("User does not have permissions to perform operation in Discover");
			}

			if (response.getStatus() == 404) {
				throw new NotFoundException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
			}

			if (response.getStatus() == 405) {
				throw new MethodNotSupportedException(iu.getString("DiscoverRestClient.Error.CannotConnectToService"));
			}

			// Handle response for known JSON errors
			if (response.getStatus() == 200 || 
					response.getStatus() == 201 || 
					response.getStatus() == 202) { // Success code range

				// For a Map type such as the one getVersion passes, the JSON object is read into a
				// plain map whose keys are the reply's property names.
				ResponseType responseData = response.readEntity(entityType);
				if (logFile != null) {
					try {
						FileUtils.writeStringToFile(logFile, new com.google.gson.Gson().toJson(responseData), StandardCharsets.UTF_8, true);
						FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
					} catch(Exception e) {
						LOGGER.warn("Cannot write Discover log", e);
					}
				}
				return responseData;

			} else {
				// Error code range
				response.bufferEntity();
				String stringResponse = response.readEntity(String.class);
				LOGGER.error(apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);				

				// See if Discover threw a json error
				ObjectMapper mapper = new ObjectMapper();						     	
				// Same rule as in the other overload: only a non-empty errors array yields a
				// DiscoverRestException, and unparsable bodies end as IOException.
				DiscoverErrors discoverErrors = mapper.readValue(stringResponse, DiscoverErrors.class);				
				if (discoverErrors != null && 
						discoverErrors.getErrors() != null &&
						discoverErrors.getErrors().size() > 0) {
					throw new DiscoverRestException(discoverErrors);
				} else {
					throw new IOException("HTTP/" + response.getStatus() + " " + stringResponse);
				}
			}
		} catch (DiscoverRestException e) {
			throw e;
		} catch(Exception e) {
			// Unlike the body overload, the stack trace is logged here before the exception is
			// flattened to an IOException.
			LOGGER.error("Cannot query Discover API", e);
			throw new IOException(e.getMessage());
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * Opens one chunk of the add-documents mutation, up to the start of the documents array. The
	 * older form puts caseId, rdxJobId and documents directly in the argument list; the newer one
	 * puts rdxJobId and documents inside an input object. The footer must be called with the same
	 * legacyQuerySyntax value so the brackets match.
	 */
	private void addDocumentsForImportJobHeader(StringBuilder query,
			                                    int caseId,
			                                    int rdxJobId,
			         		                    ProductionSet productionSet,
	                                            List<Item> items,
	                                            Map<String,DocumentMapping> documentsMapping,
	                                            String exportFolderName,
	                                            String exportFolderPath,
	                                            DiscoverFileRepositoryType fileRepositoryType,
	                                            String level,
	                                            DateTimeZone caseDateTimeZone) throws IOException {

		query.append("mutation {");
		if (legacyQuerySyntax) {
			query.append("\n  addDocumentsForImportJob (");
			query.append("\n   caseId:" + gson.toJson(caseId) + ", ");
		} else {
			query.append("\n  importJobAddDocuments (");
			query.append("\n   caseId:" + gson.toJson(caseId) + ", ");
			// This opening brace is closed by the extra brace the footer adds when
			// legacyQuerySyntax is false.
			query.append("\n   input:{");
		}
		query.append("\n   rdxJobId:" + gson.toJson(rdxJobId) + ", ");		
		query.append("\n   documents:[");
	}
	
	/**
	 * Closes the documents array, the input object in the newer form, the argument list and the
	 * mutation, and selects documentCount so the submit step can log how many documents the server
	 * accepted.
	 */
	private void addDocumentsForImportJobFooter(StringBuilder query,
            							        int caseId,
            							        int rdxJobId,
            						            ProductionSet productionSet,
		                                        List<Item> items,
		                                        Map<String,DocumentMapping> documentsMapping,
		                                        String exportFolderName,
		                                        String exportFolderPath,
		                                        DiscoverFileRepositoryType fileRepositoryType,
		                                        String level,
		                                        DateTimeZone caseDateTimeZone) throws IOException {
		
		query.append("]"); // End documents array
		if (!legacyQuerySyntax) {
			query.append("}"); // End import job input				
		}
		query.append("\n  )"); // End addDocumentsForImportJob
		query.append("\n  {documentCount}"); // Select return variables
		query.append("\n}"); // End mutation
				
	}
	
	/**
	 * Posts one finished chunk and logs the documentCount the server reports. The response type
	 * must match the mutation name chosen by the header, which is why both branch on
	 * legacyQuerySyntax; a mismatch would leave the data field null when deserialized.
	 */
	private void addDocumentsForImportJobSubmit(StringBuilder query,
            							        int caseId,
            							        int rdxJobId,
            						            ProductionSet productionSet,
		                                        List<Item> items,
		                                        Map<String,DocumentMapping> documentsMapping,
		                                        String exportFolderName,
		                                        String exportFolderPath,
		                                        DiscoverFileRepositoryType fileRepositoryType,
		                                        String level,
		                                        DateTimeZone caseDateTimeZone) throws IOException {
		
		if (legacyQuerySyntax) {
			AddDocumentsForImportJob response = 
					callApi(apiUrl,
							"POST",
							new Query(query.toString()),
							new GenericType<AddDocumentsForImportJob>() {});
			
			LOGGER.info("Added " + response.getData().getAddDocumentsForImportJob().getDocumentCount() + " documents to job");
		} else {
			ImportJobAddDocumentsResponse response = 
					callApi(apiUrl,
							"POST",
							new Query(query.toString()),
							new GenericType<ImportJobAddDocumentsResponse>() {});
			
			LOGGER.info("Added " + response.getData().getImportJobAddDocuments().getDocumentCount() + " documents to job");
		}
				
	}	
	
	/**
	 * Finds an item's document ID. A non-empty docId in its mapping entry takes priority;
	 * otherwise the item's production-set document number is used. The result is null when neither
	 * exists, and the caller then sends documentId as JSON null.
	 */
	private String getDocId(Item item, Map<String,DocumentMapping> documentsMapping, ProductionSet productionSet) {
		DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
		String docId = null;
		
		if (itemMapping != null && 
			itemMapping.getDocId() != null &&
			itemMapping.getDocId().length() > 0) {
			docId = itemMapping.getDocId();
		} else {
			ProductionSetItem productionSetItem = NuixUtils.getProductionSetItem(item, productionSet);
			if (productionSetItem != null) {
				docId = productionSetItem.getDocumentNumber().toString();
			}
		}
		return docId;
	}
	
	/**
	 * Turns a list of addresses into a set of display strings, so identical addresses listed twice
	 * are sent once. A null list gives an empty set, and the caller then leaves that
	 * correspondence group out. A HashSet keeps no order, so the order of people in the query is
	 * not the order of the source list.
	 */
	private Set<String> getAddressesRepresentations(List<Address> addresses) {
		Set<String> people = new HashSet<String>();
		
		if (addresses != null) {
			for (Address address: addresses) {
				// Do we want address.toDisplayString() or address.getInternetAddress() or address.getX500Address()?
				people.add(address.toDisplayString());
			}
		}
		
		return people;
	}
	
	/**
	 * Appends one document object to the mutation: IDs and hashes, then mainfields, fields,
	 * correspondence (only when the item is a communication), and finally contentfiles or pages
	 * depending on the repository type. The caller has already written the separating comma, and
	 * gson.toJson quotes every value so names and paths cannot break the query text.
	 */
	private void addDocumentsForImportJobItem(StringBuilder query,
                                              Item item,
                      			              ProductionSet productionSet,
                			                  Map<String,DocumentMapping> documentsMapping,
                			                  String exportFolderName,
                			                  DiscoverFileRepositoryType fileRepositoryType,
                			                  String level,
                			                  DateTimeZone caseDateTimeZone) throws IOException {
		
		DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
		String docId = getDocId(item, documentsMapping, productionSet);
		String parentDocId = null;
		// For a child item, walks up the ancestors and uses the first one that has a document ID.
		// For example, if the parent has none but the grandparent has number 12, parentId is 12;
		// if no ancestor has one, parentId is left out.
		if (!item.isTopLevel()) {
			Item parent = item.getParent();
			while (parentDocId == null && parent != null) {
				parentDocId = getDocId(parent, documentsMapping, productionSet);
				parent = parent.getParent();
			}
		}
		
		// Add item with docId, parentId, and hash and family hash		
		query.append("{");
		query.append("documentId:" + gson.toJson(docId) + ", ");
		if (parentDocId != null) {
			query.append("parentId:" + gson.toJson(parentDocId) + ", ");
			// TODO Should parentHash be set if parentDocId is set?
		}
		query.append("hash:" + gson.toJson(item.getDigests().getMd5()) + ", ");
		// familyhash is the MD5 of the top-level item, so every member of a family shares it. When
		// getTopLevelItem returns null, the item is treated as its own family top.
		Item topLevelItem = item.getTopLevelItem();
		if (topLevelItem == null) {
			topLevelItem = item;
		}
		query.append("familyhash:" + gson.toJson(topLevelItem.getDigests().getMd5()) + ", ");
		query.append("mainfields:[");
		// Add DocumentDate
		DateTime localDocumentDate = new DateTime(item.getDate(), caseDateTimeZone);
		Map<String,String> itemFields = documentsMapping.get(item.getGuid()).getFields();
	
		// Each main field is looked up first under the unspaced key and then under the older
		// spaced key. For DocumentDate, DocumentTitle and DocumentType, item metadata is used when
		// both keys are absent; DocumentDescription and EstimatedDate are simply left out in that
		// case.
		String documentDate = itemFields.get("DocumentDate");
		if (documentDate == null) {
			documentDate = itemFields.get("Document Date"); // TODO Print warning of obsolete property name
		}
		if (documentDate == null) {
			documentDate = ISODateTimeFormat.dateTime().print(localDocumentDate);
		}
		query.append("{name:DocumentDate,value:" + gson.toJson(documentDate) + ",action:Update},");
		
		// Add DocumentDescription
		String documentDescription = itemFields.get("DocumentDescription");
		if (documentDescription == null) {
			documentDescription = itemFields.get("Document Description"); // TODO Print warning of obsolete property name
		}		
		if (documentDescription != null) {
			query.append("{name:DocumentDescription,value:" + gson.toJson(documentDescription) + ",action:Update},");
		}
		
		// Add Document Title
		String documentTitle = itemFields.get("DocumentTitle");
		if (documentTitle == null) {
			documentTitle = itemFields.get("Document Title"); // TODO Print warning of obsolete property name
		}
		if (documentTitle == null) {
			// The item's own name becomes the title when neither mapping key supplies one.
			documentTitle = item.getName();
		}
		query.append("{name:DocumentTitle,value:" + gson.toJson(documentTitle) + ",action:Update}");
		
		// Add Document Type
		String documentType = itemFields.get("DocumentType");
		if (documentType == null) {
			documentType = itemFields.get("Document Type"); // TODO Print warning of obsolete property name
		}
		if (documentType == null) {
			// The fallback document type is the item type's name as reported by the item.
			documentType = item.getType().getName();
		}
		query.append("{name:DocumentType,value:" + gson.toJson(documentType) + ",action:Update},");
		
		// Add Estimated Date
		String estimatedDate = itemFields.get("EstimatedDate");
		if (estimatedDate == null) {
			estimatedDate = itemFields.get("Estimated Date"); // TODO Print warning of obsolete property name
		}
		if (estimatedDate != null) {
			query.append("{name:EstimatedDate,value:" + gson.toJson(estimatedDate) + ",action:Update},");
		}
		
		// End mainfields
		query.append(" ],");

		// Add fields
		query.append("fields:[");
		int fieldCount = 0;
		if (itemMapping != null &&
			itemMapping.getFields() != null) {
			Map<String,String> fields = itemMapping.getFields();
			for (Iterator<Map.Entry<String, String>> iterator = fields.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String,String> entry = iterator.next();
				// Only add non-main fields with non-null values
				if (!illegalFieldNames.contains(entry.getKey()) &&
					entry.getValue() != null &&  	// Skip null valued fields
					entry.getValue().length() > 0) { // Skip empty string entries
					if (fieldCount > 0) {
						query.append(",");
					}
					// The value goes under the values key as a single JSON string, not as an
					// array, and with the InsertUpdate action.
					query.append("{name:" + gson.toJson(entry.getKey()) + ",values:" + gson.toJson(entry.getValue()) + ",action:InsertUpdate}");
					fieldCount++;
				}
			}
		}
		
		// End fields
		query.append("],");
		
		// Get communication property of item
		Communication communication = item.getCommunication();
		// The four groups From, To, CC and BCC are each written only when they have at least one
		// address, and firstCommunication puts commas only between the groups actually written. A
		// communication with no addresses at all still produces an empty correspondence array.
		if (communication != null) {
			query.append("correspondence:[");
			boolean firstCommunication = true;
			
			// Generate from set from addresses
			Set<String> people = getAddressesRepresentations(communication.getFrom());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"From\",people:[");
				boolean firstPerson = true;
				for(String person: people) {
					if (!firstPerson) {
						query.append(",");					
					}
					query.append(gson.toJson(person));
					firstPerson = false;
				}
				query.append("]}");
				firstCommunication = false;
			}
			
			// Generate to set from addresses
			people = getAddressesRepresentations(communication.getTo());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"To\",people:[");
				boolean firstPerson = true;
				for(String person: people) {
					if (!firstPerson) {
						query.append(",");					
					}
					query.append(gson.toJson(person));
					firstPerson = false;
				}
				query.append("]}");
				firstCommunication = false;
			}			
			
			// Generate cc set from addresses
			people = getAddressesRepresentations(communication.getCc());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"CC\",people:[");
				boolean firstPerson = true;
				for(String person: people) {
					if (!firstPerson) {
						query.append(",");					
					}
					query.append(gson.toJson(person));
					firstPerson = false;
				}
				query.append("]}");
				firstCommunication = false;
			}
			
			// Generate bcc set from addresses
			people = getAddressesRepresentations(communication.getBcc());
			if (people.size() > 0) {
				if (!firstCommunication) {
					query.append(",");
				}
				query.append("{action:InsertUpdate,type:\"BCC\",people:[");
				boolean firstPerson = true;
				for(String person: people) {
					if (!firstPerson) {
						query.append(",");					
					}
					query.append(gson.toJson(person));
					firstPerson = false;
				}
				query.append("]}");
				firstCommunication = false;
			}
			
			// End Communication
			query.append("],");

		}
		
		// A Windows repository receives contentfiles with paths built from the mapping's native
		// and text paths. Any other repository type receives numbered pages built from the
		// docId-based paths with forward slashes.
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) { // Windows repository, use contentfiles with paths under exportFolderName
		    // Add file count for native file
			query.append("contentfiles:[");
			int fileCount = 0;
			if (itemMapping != null &&
				itemMapping.getNativePath() != null) {
				
				// For example, exportFolderName "export" and native path "NATIVE/a.msg" give
				// "export\NATIVE\a.msg", because in this Windows branch every forward slash is
				// turned into a backslash.
				String path = exportFolderName + "/" + itemMapping.getNativePath();
				if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
					path = path.replace("/", "\\");
				} else {
					path = path.replace("\\", "/");
				}
				query.append("{path:" + gson.toJson(path) + "}");
				fileCount++;
			}
			
			// Add file count for text file
			if (itemMapping != null &&
				itemMapping.getTextPath() != null) {
				
				// The comma is needed only when a native file entry was written before the text
				// file entry.
				if (fileCount > 0) {
					query.append(",");
				}
				
				String path = exportFolderName + "/" + itemMapping.getTextPath();
				if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
					path = path.replace("/", "\\");
				} else {
					path = path.replace("\\", "/");
				}
				query.append("{path:" + gson.toJson(path) + "}");
				fileCount++;	
			}
			
			// Finish array of contentfiles
			query.append("]");
		} else { // use docid based relative path
			// Add pages array
			query.append("pages:[");
			// Page numbers start at 1 and follow the order in which entries are added: native
			// first, then text. With both paths the native file is page 1 and the text file page
			// 2; with only a text path, the text file is page 1.
			int fileCount = 1;
			if (itemMapping != null &&
				itemMapping.getNativePath() != null) {
				
				// Whether this page exists depends on getNativePath, but the path written is
				// getDocIdBasedNativePath, so the mapping must fill both for a native page to be
				// sent.
				String path = exportFolderName + "/" + itemMapping.getDocIdBasedNativePath();				
				path = path.replace("\\", "/");
				query.append("{pagenumber:" + fileCount + ",path:" + gson.toJson(path) + "}");
				fileCount++;
			}
			
			// Add page for text file
			if (itemMapping != null &&
				itemMapping.getTextPath() != null) {
				
				// fileCount starts at 1 here, so a value above 1 means a native page was already
				// written and a comma is needed.
				if (fileCount > 1) {
					query.append(",");
				}
				
				String path = exportFolderName + "/" + itemMapping.getDocIdBasedTextPath();
				path = path.replace("\\", "/");
				query.append("{pagenumber:" + fileCount + ",path:" + gson.toJson(path) + "}");
				fileCount++;	
			}
			
			// Finish array of pages
			query.append("]");
		}
		
		// End Document
		query.append("}");
	}
	
	/**
	 * Sends all items to an existing import job (rdxJobId) as one or more add-documents mutations.
	 * A chunk is closed and submitted once its text passes 1,000,000 characters; because the size
	 * is checked before the next item is added, a chunk can exceed that limit by one item. After
	 * each submission the chunk's text is also written to exportFolderPath as
	 * discover-mutation-NNNNN.graphql. An empty items list sends nothing.
	 */
	public void addDocumentsForImportJob(AtomicLong loadItemsProcessedInStage,
                                         int caseId,
                                         int rdxJobId,
                                         ProductionSet productionSet, 
	                                     List<Item> items,
	                                     Map<String,DocumentMapping> documentsMapping,
	                                     String exportFolderName,
	                                     String exportFolderPath,
	                                     DiscoverFileRepositoryType fileRepositoryType,
	                                     String level,
	                                     DateTimeZone caseDateTimeZone) throws IOException {
		
		// Separate mutation queries into chunks
		StringBuilder query = null;
		int queryId = 1;
		
		boolean firstItem = true;
		long docsPerQuery = 0;
		
		for (Item item : items) {
			// Submit partial query once it grows too large
			if (query != null &&
				query.length() > 1000000) {
				addDocumentsForImportJobFooter(query,
						                       caseId,
						                       rdxJobId,
		                                       productionSet, 
		                                       items,
		                                       documentsMapping,
		                                       exportFolderName,
		                                       exportFolderPath,
		                                       fileRepositoryType,
		                                       level,
		                                       caseDateTimeZone);
				
				LOGGER.info("Submitting partial Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));					
				// The chunk is saved to a file only after a successful submit. If the server
				// rejects it, the exception propagates and neither this chunk nor any later one is
				// written or sent.
				addDocumentsForImportJobSubmit(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
				// queryId is zero-padded to five digits, so the first chunk is saved as
				// discover-mutation-00001.graphql and the next as discover-mutation-00002.graphql.
				com.selmevik.automate.utils.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
				queryId++;
				// Clearing query makes the next item start a new chunk with a fresh header.
				query = null;
				docsPerQuery = 0;
			}

			if (query == null) {
				// Generate header query
				query = new StringBuilder();
				addDocumentsForImportJobHeader(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
				// Resetting firstItem keeps the first document of each new chunk from getting a
				// leading comma right after "documents:[".
				firstItem = true;
			}
			
			if (!firstItem) {
				query.append(","); // Add item to existing query
			}			
			firstItem = false;
			
			// Generate partial query for item
			addDocumentsForImportJobItem(query, 
					                     item, 
					                     productionSet, 
					                     documentsMapping, 
					                     exportFolderName, 
					                     fileRepositoryType, 
					                     level,
					                     caseDateTimeZone);
			docsPerQuery++;

			// Update items processed counter
			loadItemsProcessedInStage.incrementAndGet();
		}		

		// Submit final mutations
		if (query != null) {
			addDocumentsForImportJobFooter(query,
	                   caseId,
	                   rdxJobId,
                       productionSet, 
                       items,
                       documentsMapping,
                       exportFolderName,
                       exportFolderPath,
                       fileRepositoryType,
                       level,
                       caseDateTimeZone);
			LOGGER.info("Submitting final Discover addDocumentsForImportJob query with " + docsPerQuery + " items, " + FormattingUtils.sizeToDisplaySize(query.length()));					
			addDocumentsForImportJobSubmit(query, caseId, rdxJobId, productionSet, items, documentsMapping, exportFolderName, exportFolderPath, fileRepositoryType, level, caseDateTimeZone);
			com.selmevik.automate.utils.utils.general.FileUtils.writeToFile(query, Paths.get(exportFolderPath + "/discover-mutation-" + String.format("%05d", queryId) + ".graphql"));
			query = null;
		}		
		
	}
	
	/**
	 * Creates an import job in a case and returns it, including rdxJobId for the add and submit
	 * calls. It first tries the older createImportJob mutation with an options object. If the
	 * server answers with a structured error, it retries the newer importJobCreate with an input
	 * object and, on success, sets legacyQuerySyntax to false for later import calls. For Amazon
	 * S3 repositories the reply also asks for the file-transfer location details.
	 */
	public ImportJob createImportJob(int caseId, 
			                         String jobName,
			                         String jobDescription,
			                         String level,
			                         int docsPerLevel, 
			                         boolean runDeduplication,
			                         boolean runIndexing,
			                         DocumentIdType documentIdType,
			                         DiscoverFileRepositoryType fileRepositoryType) throws IOException {
		DiscoverRestException legacyException = null;
		
		String query = "mutation{"
				+ "createImportJob("
				+ "   caseId:" + gson.toJson(caseId) + ",";
		query += "    options:{"
				+ "       name:" + gson.toJson(jobName) + ",";
		query += "        description:" + gson.toJson(jobDescription) + ",";
		query += "        level:" + gson.toJson(level) + ","
				+ "        docsPerLevel:" + gson.toJson(docsPerLevel) + ","
		        + "        runDeduplication:" + gson.toJson(runDeduplication) + ","
				+ "        runIndexing:" + gson.toJson(runIndexing) + ","
				+ " ";
		// The older form names a file-transfer location only for S3; other repository types omit
		// it.
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			query += "       fileTransferLocation:" + DiscoverFileRepositoryType.AMAZON_S3.toConnectApiString() + ", ";
		}
		query += "       documentIdType:" + documentIdType.toConnectApiString() + ""
				+ "   }) {rdxJobId";
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			query += "    fileTransferLocationInformation{\n" + 
					"      regionEndpoint\n" + 
					"      bucketName\n" + 
					"      rootPrefix\n" + 
					"      accessKey\n" + 
					"      secretAccessKey\n" + 
					"      token\n" + 
					"    }";
		}
		query += "}}";
				
		try {
			CreateImportJobResponse importJobResponse = 
						callApi(apiUrl,
								"POST",
								new Query(query),
								new GenericType<CreateImportJobResponse>() {});
			
			// A plain IOException from this first attempt, such as a bad token or a non-JSON error
			// body, is not caught below, so no retry with the newer syntax happens.
			LOGGER.info("Created Import Job Rdx " + importJobResponse.getData().getCreateImportJob().getRdxJobId());
			return importJobResponse.getData().getCreateImportJob();
		} catch(DiscoverRestException e) {
			// Retry with new mutation
			legacyException = e;
			query = "mutation{"
					+ "importJobCreate("
					+ "   caseId:" + gson.toJson(caseId) + ",";
			query += "    input:{"
					+ "       name:" + gson.toJson(jobName) + ",";
			query += "        description:" + gson.toJson(jobDescription) + ",";
			query += "        level:" + gson.toJson(level) + ","
					+ "        docsPerLevel:" + gson.toJson(docsPerLevel) + ","
			        + "        runDeduplication:" + gson.toJson(runDeduplication) + ","
					+ "        runIndexing:" + gson.toJson(runIndexing) + ","
					+ " ";	
			if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
				query += "       fileTransferLocation:" + DiscoverFileRepositoryType.AMAZON_S3.toConnectApiString() + ", ";
			} else {
				// The newer form always states a file-transfer location, using the Windows value
				// for any repository type other than S3.
				query += "       fileTransferLocation:" + DiscoverFileRepositoryType.WINDOWS.toConnectApiString() + ", ";				
			}
			query += "       documentIdType:" + documentIdType.toConnectApiString() + ""
					+ "   }) {rdxJobId";
			if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
				query += "    fileTransferLocationInformation{\n" + 
						"      regionEndpoint\n" + 
						"      bucketName\n" + 
						"      rootPrefix\n" + 
						"      accessKey\n" + 
						"      secretAccessKey\n" +
						"    }";
			}
			query += "}}";
			
			try {
				ImportJobCreateResponse importJobResponse = 
						callApi(apiUrl,
								"POST",
								new Query(query),
								new GenericType<ImportJobCreateResponse>() {});
				
				// The flag changes only after the newer mutation succeeds, so the header, footer
				// and submit helpers switch to the newer form only when it is known to work.
				legacyQuerySyntax = false;
				LOGGER.info("Created Import Job Rdx " + importJobResponse.getData().getImportJobCreate().getRdxJobId());
				return importJobResponse.getData().getImportJobCreate();
			} catch (DiscoverRestException e1) {
				// When both attempts fail, both errors are logged but only the second is thrown to
				// the caller.
				LOGGER.error("Cannot create import job with legacy query", legacyException);
				LOGGER.error("Cannot create import job", e1);
				throw e1;
			}
		}
	}
	
	/**
	 * Submits a filled import job for processing and returns the ID of the processing (RPF) job,
	 * which getRpfJobStatus can poll. caseId and rdxJobId must be the ones used for
	 * createImportJob and addDocumentsForImportJob.
	 */
	public int submitImportJob(int caseId, int rdxJobId) throws IOException {
		// Submission always uses the current mutation syntax
		legacyQuerySyntax = false;
		if (legacyQuerySyntax) {
			String query = "mutation{"
					+ "submitImportJob("
					+ "   caseId:" + gson.toJson(caseId) + ","
					+ "    rdxJobId:" + gson.toJson(rdxJobId) + ") {rpfJobId}}";
			
			SubmitImportJobResponse submitImportJobResponse = 
					callApi(apiUrl,
							"POST",
							new Query(query),
							new GenericType<SubmitImportJobResponse>() {});
			LOGGER.info("Submitted Import Job Rpf " + submitImportJobResponse.getData().getSubmitImportJob().getRpfJobId());
			return submitImportJobResponse.getData().getSubmitImportJob().getRpfJobId();
		} else {
			// The newer form wraps rdxJobId in an input object and selects rpfJobId from the
			// result.
			String query = "mutation{"
					+ "importJobSubmit("
					+ "   caseId:" + gson.toJson(caseId) + ","
					+ "    input:{"
					+ "       rdxJobId:" + gson.toJson(rdxJobId) + ""
					+ "   }) {rpfJobId}}";
			
			ImportJobSubmitResponse importJobSubmitResponse = 
					callApi(apiUrl,
							"POST",
							new Query(query),
							new GenericType<ImportJobSubmitResponse>() {});
			LOGGER.info("Submitted Import Job Rpf " + importJobSubmitResponse.getData().getImportJobSubmit().getRpfJobId());
			return importJobSubmitResponse.getData().getImportJobSubmit().getRpfJobId();			
		}
	}
	
	/**
	 * Clones sourceCaseId into a new case and returns only its id and name. organizationId is
	 * optional: when null, the organizationId argument is left out of the mutation.
	 */
	public Case caseClone(String caseName, String description, Integer organizationId, int sourceCaseId, boolean scheduleMetricsJob) throws IOException {
		String query = "mutation{"
				+ "caseClone("
				+ "input:{"
				+ "   caseName:" + gson.toJson(caseName) + ","
				+ "    description:" + gson.toJson(description) + ", "
				+ (organizationId != null ? "   organizationId:" + gson.toJson(organizationId) + ", " : "")
				+ "   sourceCaseId:" + gson.toJson(sourceCaseId) + ","
				+ "    scheduleMetricsJob:" + gson.toJson(scheduleMetricsJob) + "}) {case{id name}}}";
		
		CaseCloneResponse submitImportJobResponse = 
				callApi(apiUrl,
						"POST",
						new Query(query),
						new GenericType<CaseCloneResponse>() {});
		LOGGER.info("Submitted caseClone");
		return submitImportJobResponse.getData().getCaseClone().getCase();
	}

	/**
	 * Gives a user access to a case in the given category. The server can report failures inside a
	 * successful HTTP reply, so the response's errors list is checked here as well as in callApi.
	 */
	public void userCaseAssign(int userId, int caseId, DiscoverUserCaseCategory caseCategory) throws IOException {
		String query = "mutation {\n" + 
				"  userCaseAssign(input:\n" + 
				"    {userId: " + gson.toJson(userId) + ",\n" + 
				"      caseId: " + gson.toJson(caseId) + ",\n" + 
				"      caseUserCategory: " + caseCategory.toConnectApiString() + "\n" + 
				"    }) {\n" + 
				"    errorCount\n" + 
				"  }\n" + 
				"}\n";
		
		UserCaseAssignResponse userCaseAssignResponse = 
				callApi(apiUrl,
						"POST",
						new Query(query),
						new GenericType<UserCaseAssignResponse>() {});
		
		// Any non-null errors list raises DiscoverRestException, even an empty one.
		if (userCaseAssignResponse.getErrors() != null) {
			DiscoverErrors discoverErrors = new DiscoverErrors();
			discoverErrors.setErrors(userCaseAssignResponse.getErrors());
			throw new DiscoverRestException(discoverErrors);
		}
	}
	
	/**
	 * Adds a user to a group within a case, with the same in-body error check as userCaseAssign.
	 */
	public void userGroupAssign(int userId, int caseId, int groupId) throws IOException {
		String query = "mutation {\n" + 
				"  userGroupAssign(input:\n" + 
				"    {userId: " + gson.toJson(userId) + ",\n" + 
				"      caseId: " + gson.toJson(caseId) + ",\n" + 
				"      groupId: " + gson.toJson(groupId) + "\n" + 
				"    }) {\n" + 
				"    errorCount\n" + 
				"  }\n" + 
				"}\n";
		
		UserGroupAssignResponse userGroupAssignResponse = 
				callApi(apiUrl,
						"POST",
						new Query(query),
						new GenericType<UserGroupAssignResponse>() {});
		
		if (userGroupAssignResponse.getErrors() != null) {
			DiscoverErrors discoverErrors = new DiscoverErrors();
			discoverErrors.setErrors(userGroupAssignResponse.getErrors());
			throw new DiscoverRestException(discoverErrors);
		}
	}
	
	/**
	 * Returns the server's version string from its health endpoint. The URL comes from apiUrl by
	 * replacing "/api/query" case-insensitively with "/health/test"; when apiUrl has no such
	 * segment, the replacement changes nothing and an error is raised without any request. All
	 * failures, including transport errors, are returned as DiscoverRestException.
	 */
	public String getVersion() throws DiscoverRestException {
		String healthUrl = apiUrl.replaceAll("(?i)" + queryServiceEndpoint, healthServiceEndpoint);
		if(healthUrl.equals(apiUrl)) {
			throw new DiscoverRestException(new DiscoverErrors(
						new DiscoverError(
								iu.getFormattedString("DiscoverRestClient.Warning.CannotDetermineServiceHealth", apiUrl))));
		} 
		try {
			Map<String,Object> response = callApi(healthUrl, "GET", new GenericType<Map<String,Object>>() {});
			// The health reply is read as a generic JSON map, and only its ServiceVersion entry is
			// used; any other value type is reported through toString.
			Object serviceVersion = response.get("ServiceVersion");
			if (serviceVersion == null) {
				throw new DiscoverRestException(new DiscoverErrors(
						new DiscoverError(
								iu.getFormattedString("DiscoverRestClient.Warning.CannotVerifyServiceHealth", healthUrl))));
			}

			return serviceVersion.toString();
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}		
	}
	
	/**
	 * Fetches status, finish date and stage statuses for one processing job by ID. An empty jobs
	 * list is reported with a localized cannot-find message; otherwise the first job in the list
	 * is returned.
	 */
	public Job getRpfJobStatus(long id) throws DiscoverRestException {
		try {
			String query =
					"query {\n" + 
					"  rpf{\n" + 
					"    jobs (id:" + gson.toJson(id) + "){\n" + 
					"      status\n" + 
					"      dateFinished\n" + 
					"      stages {       \n" + 
					"        status\n" + 
					"        name\n" + 
					"      }\n" + 
					"    }\n" + 
					"  }\n" + 
					"}";
			
			RpfResponse rpfResponse = callApi(apiUrl,
											  "POST",
											   new Query(query),
											   new GenericType<RpfResponse>() {});
			if (rpfResponse.getData().getRpf().getJobs().size() == 0) {
				throw new DiscoverRestException(
						new DiscoverErrors(
								new DiscoverError(
										iu.getFormattedString("DiscoverRestClient.Error.CannotFindRpfJobId",
												id))));
			}
			
			return rpfResponse.getData().getRpf().getJobs().get(0);
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}	
	
	/**
	 * Reads the active flag of a case by ID. Unlike getCase(int), this query has no
	 * decommissionStatus filter, so it can also see cases that are not Live. An empty result
	 * raises DiscoverCaseDoesNotExistException.
	 */
	public boolean getCaseActive(int caseId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(id:" + gson.toJson(caseId) + ") {id name active}}";
			
			CaseResponse casesListResponse = callApi(apiUrl,
												"POST",
												 new Query(query),
												 new GenericType<CaseResponse>() {});
			
			if (casesListResponse.getData().getCases().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}
			
			return casesListResponse.getData().getCases().get(0).getActive();
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}
	
	/**
	 * Looks up a case by ID among Live cases only; a case that exists but is not Live is reported
	 * as not existing.
	 */
	public Case getCase(int caseId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(decommissionStatus: Live, id:" + gson.toJson(caseId) + ") {id name active}}";
			
			CaseResponse casesListResponse = callApi(apiUrl,
												"POST",
												 new Query(query),
												 new GenericType<CaseResponse>() {});
			
			if (casesListResponse.getData().getCases().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}
			
			return casesListResponse.getData().getCases().get(0);
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}	
	
	/**
	 * Looks up a Live case by name. Among the cases the server returns, only those whose name is
	 * exactly equal, with the same case, are kept. None raises DiscoverCaseDoesNotExistException;
	 * more than one raises DiscoverRestException with the count and name.
	 */
	public Case getCase(String caseName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(decommissionStatus: Live, name:" + gson.toJson(caseName) + ") {id name active}}";
			
			CaseResponse casesListResponse = callApi(apiUrl,
												"POST",
												 new Query(query),
												 new GenericType<CaseResponse>() {});
			
			List<Case> cases = new ArrayList<Case>();
			for(Case c : casesListResponse.getData().getCases()) {
				if (c.getName().equals(caseName)) {
					cases.add(c);
				}
			}
			
			if (cases.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}

			if (cases.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(
						 new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleCasesWithName",
								                                 new Object[] { String.valueOf(cases.size()), caseName }))));
			}
			
			return cases.get(0);
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}		

	/**
	 * Fetches every Live case and keeps those whose name contains a match for the pattern, since
	 * find() allows partial matches; for example, the pattern "Alpha" matches "Project Alpha 2".
	 * Exactly one match is required: none raises DiscoverCaseDoesNotExistException, and several
	 * raise an error listing each as "name (ID n)".
	 */
	public Case getCase(Pattern pattern) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{cases(decommissionStatus: Live) {id name active}}";
			
			CaseResponse casesListResponse = callApi(apiUrl,
												"POST",
												 new Query(query),
												 new GenericType<CaseResponse>() {});
			
			List<Case> cases = new ArrayList<Case>();
			// Each entry combines name and ID, so cases that share a name still appear separately
			// in the error text.
			Set<String> caseNamesWithIds = new HashSet<String>();
			for(Case c : casesListResponse.getData().getCases()) {
				Matcher matcher = pattern.matcher(c.getName());
	            if (matcher.find()) {
	                cases.add(c);
	                caseNamesWithIds.add(c.getName() + " (ID " + c.getId() + ")");
	            }
			}
			
			if (cases.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}

			if (cases.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(
						 new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleCasesMatchingRegex",
								                                 new Object[] { caseNamesWithIds.size(), String.join(", ", caseNamesWithIds) }))));
			}
			
			return cases.get(0);
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}	
	
	/**
	 * Returns the name of the first organization returned for the ID. A missing organization is
	 * reported with DiscoverCaseDoesNotExistException, the same exception used for missing cases.
	 */
	public String getOrgName(int orgId) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{organizations(id:" + gson.toJson(orgId) + ") {id name}}";
			
			OrgResponse orgListResponse = callApi(apiUrl,
										   		 "POST",
										   		 new Query(query),
										   		 new GenericType<OrgResponse>() {});
			
			if (orgListResponse.getData().getOrganizations().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}
			
			return orgListResponse.getData().getOrganizations().get(0).getName();
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}	
	
	/**
	 * Resolves an organization name to its ID using exact, case-sensitive equality on the returned
	 * names. No match raises DiscoverCaseDoesNotExistException; more than one raises
	 * DiscoverRestException with the count.
	 */
	public int getOrgId(String orgName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query{organizations(name:" + gson.toJson(orgName) + ") {id name}}";
			
			OrgResponse orgListResponse = callApi(apiUrl,
												 "POST",
												 new Query(query),
												 new GenericType<OrgResponse>() {});
			
			List<Org> orgs = new ArrayList<Org>();
			for(Org org : orgListResponse.getData().getOrganizations()) {
				if (org.getName().equals(orgName)) {
					orgs.add(org);
				}
			}
			
			if (orgs.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}

			if (orgs.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(
						 new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleOrgsWithName",
								                                 new Object[] { String.valueOf(orgs.size()), orgName }))));
			}

			return orgs.get(0).getId();
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}
	
	/**
	 * Finds a group by name within one case. A missing case and a missing group both raise
	 * DiscoverCaseDoesNotExistException, so callers cannot tell them apart; more than one matching
	 * group raises DiscoverRestException.
	 */
	public Group getCaseGroup(int caseId, String groupName) throws DiscoverRestException, DiscoverCaseDoesNotExistException {
		try {
			String query = "query\n" + 
					"{\n" + 
					"  cases(id: " + gson.toJson(caseId) + "){\n" + 
					"    groups(name:" + gson.toJson(groupName) + "){\n" + 
					"      id name\n" + 
					"    }\n" + 
					"  }\n" + 
					"}\n";
			
			CaseGroupsResponse caseGroupsResponse = callApi(apiUrl,
		   		 											"POST",
		   		 											new Query(query),
		   		 											new GenericType<CaseGroupsResponse>() {});
			
			if (caseGroupsResponse.getData().getCases().size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}
			
			List<Group> groups = caseGroupsResponse.getData().getCases().get(0).getGroups();
			if (groups.size() == 0) {
				throw new DiscoverCaseDoesNotExistException();
			}
			
			if (groups.size() > 1) {
				throw new DiscoverRestException(new DiscoverErrors(
						 new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.MultipleGroupsWithName",
								                                 new Object[] { String.valueOf(groups.size()), groupName }))));
			}
			
			return groups.get(0);
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}	
	
	/**
	 * Returns the ID of the user that the API token authenticates, as reported by the me query;
	 * transport and server errors are turned into DiscoverRestException.
	 */
	public int getMeId() throws DiscoverRestException {
		try {
			String query = "query{me {id}}";
			
			MeResponse meResponse = callApi(apiUrl,
		   		 							  "POST",
		   		 							  new Query(query),
		   		 							  new GenericType<MeResponse>() {});
			
			return meResponse.getData().getMe().getId();
		} catch(IOException e) {
			throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(ExceptionUtils.getExceptionPrintableMessage(e))));
		}
	}	
}
