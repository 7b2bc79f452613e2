/*
 * Calls a configured HTTP endpoint on a background thread and publishes the reply's status,
 * headers and body as built-in workflow parameters. startTriggered resolves the URL, credentials
 * and body from workflow parameters and builds a JAX-RS client that whitelists any configured
 * certificate fingerprint. It then hands over to callApi, which builds query parameters, the body
 * entity and headers, sends the request and reads the response. An SSL handshake failure with no
 * fingerprint configured leads to one retry with a client built from a one-entry fingerprint set.
 * Any throwable in the thread is stored in the exception field and sets the state to ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.google.gson.Gson;
import com.selmevik.automate.utils.utils.MimeTypeUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.utils.general.WsRsRestClientFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CallApiOperationImplementation extends CallApiOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceLoadItemsOperation.class);
	/**
	 * Built inside the trigger thread and replaced before the retry; callApi relies on it having
	 * been set first.
	 */
	private transient Client client;
	/**
	 * Used only to serialize the flattened response headers to JSON.
	 */
	private transient Gson gson;

	@Override
	public void startTriggered() throws Exception {
		// The whole call runs on this thread, so startTriggered returns at once. Nothing thrown
		// inside reaches the caller; only the exception and executionState fields record it.
		startTriggerThread = new Thread(() -> {
			try {
				// Parameters are resolved once per start and overwrite the configured fields. url
				// and certificateFingerprint are also trimmed of surrounding whitespace, while the
				// other values keep theirs.
				url = executionContext.evalParameters(url, this).trim();
				certificateFingerprint = executionContext.evalParameters(certificateFingerprint, this).trim();
				authKey = executionContext.evalParameters(authKey, this);
				// The secret goes through protected-parameter evaluation instead of
				// evalParameters.
				authSecret = executionContext.evalProtectedParameter(authSecret);
				bodyRaw = executionContext.evalParameters(bodyRaw, this);
				bodyFilelocation = executionContext.evalParameters(bodyFilelocation, this);

				Set<String> fingerprints = new HashSet<>();
				// An empty fingerprint adds nothing and leaves the set empty, and an empty set is
				// what later selects the retry branch.
				if(certificateFingerprint != null && certificateFingerprint.length() > 0) {
					fingerprints.add(certificateFingerprint.trim());
				}

				client = WsRsRestClientFactory.getClientWithWhitelistValidation("call-api", fingerprints, true);
				gson = new Gson();

				addExecutionLog(iu.getFormattedString("CallApi.Log.CallingApi", verb, url));

				try {
					callApi();
				} catch (SSLHandshakeException e) {
					// A second attempt is made only when no fingerprint was configured. With a
					// configured fingerprint, the handshake failure is rewrapped as an IOException
					// that carries just its message.
					if(fingerprints.size() == 0) {
						// No fingerprint was configured: retry once with a placeholder fingerprint
						fingerprints.add("dummy-invalid-fingerprint");
						client = WsRsRestClientFactory.getClientWithWhitelistValidation("call-api", fingerprints, true);

						try {
							callApi();
						} catch(SSLHandshakeException ex) {
							// A second handshake failure is not retried, so at most two requests
							// are sent.
							throw new IOException(ex.getMessage());
						}
					} else {
						throw new IOException(e.getMessage());
					}
				}

				// Reached only when callApi returned normally, meaning no exception was thrown and
				// the status class was neither 4 nor 5.
				trackFinished();
			} catch(Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Sends one request built from the operation's fields, using the client that startTriggered
	 * set up, and copies the reply into {call_api_response_code}, {call_api_response_headers} and
	 * {call_api_response_body}. It throws IOException for 4xx and 5xx statuses and rethrows an
	 * SSLHandshakeException found as a ProcessingException's cause, so the caller can retry. Other
	 * exceptions that are neither IOException nor ProcessingException are wrapped in IOException,
	 * and the response is closed on every path.
	 */
	private void callApi() throws IOException {
		LOGGER.info(verb + " " + url);

		Response response = null;

		try {
			// The three response parameters are reset first, so a call that fails before a reply
			// leaves code 0 and empty headers and body, not values from an earlier call.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{call_api_response_code}", String.valueOf(0)));
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{call_api_response_headers}", ""));
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{call_api_response_body}", ""));

			// Build URI
			UriBuilder uriBuilder = UriBuilder.fromUri(url);
			// Rows whose name is blank after trimming are skipped. Both name and value are
			// parameter-evaluated, and the value is cast to Object so that the varargs queryParam
			// receives it as a single value.
			for(Object[] userParameter: parameters) {
				if(userParameter[0].toString().trim().length() > 0) {
					uriBuilder = uriBuilder.queryParam(executionContext.evalParameters(userParameter[0].toString(), this), (Object)executionContext.evalParameters(userParameter[1].toString(), this));
				}
			}

			WebTarget webTarget = client.target(uriBuilder);

			Entity entity = null;
			String mediaType = null;

			// Build request entity if sending body
			switch(bodyType) {
				case FORM_DATA:
					mediaType = "multipart/form-data";

					Form form = new Form();

					for(Object[] bodyFormField: bodyFormData) {
						if(bodyFormField[0].toString().trim().length() > 0) {
							form = form.param(executionContext.evalParameters(bodyFormField[0].toString(), this), executionContext.evalParameters(bodyFormField[1].toString(), this));
						}
					}

					entity = Entity.form(form);
					break;
				case RAW:
					switch (bodyFormat) {
						case TEXT:
							mediaType = "text/plain";
							entity = Entity.text(bodyRaw);
							break;
						case JSON:
							mediaType = "application/json";
							entity = Entity.json(bodyRaw);
							break;
						case HTML:
							mediaType = "text/html";
							entity = Entity.html(bodyRaw);
							break;
						case XML:
							mediaType = "application/xml";
							entity = Entity.xml(bodyRaw);
							break;
					}
					break;
				case BINARY:
					// The MIME type comes from the file extension of the evaluated path and is
					// used both for the entity and, below, for the request.
					String extension = FileUtils.getFileExtension(bodyFilelocation);
					mediaType = MimeTypeUtils.getInstance().getMimeType(extension);
					entity = Entity.entity(new File(bodyFilelocation), mediaType);
					break;
			}

			// Set up invocation builder
			Invocation.Builder invocationBuilder;

			// request(mediaType) sets the accepted response type, so the body type also decides
			// the Accept header; without a body, no accepted type is given.
			if(mediaType != null) {
				invocationBuilder = webTarget.request(mediaType);
			} else {
				invocationBuilder = webTarget.request();
			}

			// Add authentication
			Map<String, String> headerValues = new LinkedHashMap<>();

			switch(authType) {
				case API_KEY:
					headerValues.put(authKey, authSecret);
					break;
				case BEARER_TOKEN:
					headerValues.put("Authorization", "Bearer " + authSecret);
					break;
				case BASIC_AUTH:
					// Credentials are joined as authKey:authSecret and Base64-encoded from the
					// platform default charset bytes; for example, key u and secret p give "u:p",
					// which encodes to "dTpw".
					headerValues.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((authKey + ":" + authSecret).getBytes()));
					break;
			}

			// Add custom request headers
			for(Object[] userHeader: headers) {
				if(userHeader[0].toString().trim().length() > 0) {
					headerValues.put(executionContext.evalParameters(userHeader[0].toString(), this), executionContext.evalParameters(userHeader[1].toString(), this));
				}
			}

			// Actually add headers to invocation builder
			for(String headerName: headerValues.keySet()) {
				invocationBuilder = invocationBuilder.header(headerName, headerValues.get(headerName));
			}

			// Tracing to a file happens only when the system property selmevik.callapi.log names
			// one; every entry is appended in UTF-8.
			String logFileName = System.getProperty("selmevik.callapi.log");
			File logFile = null;

			if(logFileName != null) {
				logFile = new File(logFileName);
			}

			if(logFile != null) {
				// Failures while writing the trace are logged as warnings and never abort the
				// call.
				try {
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, verb + " " + url + "\n", StandardCharsets.UTF_8, true);

					if(entity != null) {
						try {
							// Writes the string form of the entity's body object, which for RAW
							// bodies is the body text itself.
							org.apache.commons.io.FileUtils.writeStringToFile(logFile, entity.getEntity().toString(), StandardCharsets.UTF_8, true);
						} catch(Exception e) {
							LOGGER.warn("Cannot write Call API log entity", e);
						}
					}

					org.apache.commons.io.FileUtils.writeStringToFile(logFile, "\n\n", StandardCharsets.UTF_8, true);
				} catch(Exception e) {
					LOGGER.warn("Cannot write Call API log", e);
				}
			}

			// Perform actual HTTP call
			switch(verb) {
				// GET, DELETE, HEAD and OPTIONS send no entity even if one was built; POST and PUT
				// send entity as is, including when it is null.
				case GET:
					response = invocationBuilder.get();
					break;

				case POST:
					response = invocationBuilder.post(entity);
					break;

				case PUT:
					response = invocationBuilder.put(entity);
					break;

				case DELETE:
					response = invocationBuilder.delete();
					break;

				case HEAD:
					response = invocationBuilder.head();
					break;

				case OPTIONS:
					response = invocationBuilder.options();
					break;
			}

			addExecutionLog(iu.getFormattedString("CallApi.Log.ApiResponseStatus", response.getStatus() + " " + response.getStatusInfo().getReasonPhrase()));

			// Response received, lets inspect:
			response.bufferEntity(); // Allow the response entity to be read more than once

			String stringResponse = response.readEntity(String.class);

			LOGGER.info(url + " responded with HTTP/" + response.getStatus() + " " + stringResponse.length());

			if(logFile != null) {
				try {
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
					org.apache.commons.io.FileUtils.writeStringToFile(logFile, stringResponse + "\n\n", StandardCharsets.UTF_8, true);
				} catch(Exception e) {
					LOGGER.warn("Cannot write Call API log", e);
				}
			}

			Map<String, String> responseHeaders = new HashMap<>();

			// Multi-valued headers are flattened to one string with values joined by newlines; two
			// values a and b become "a\nb".
			for(Map.Entry<String, List<Object>> header: response.getHeaders().entrySet()) {
				List<Object> headerMultivalues = header.getValue();
				StringBuilder headerFlattenValues = new StringBuilder();

				for(Object headerMultivalue: headerMultivalues) {
					if(headerFlattenValues.length() > 0) {
						headerFlattenValues.append("\n");
					}

					headerFlattenValues.append(headerMultivalue);
				}

				responseHeaders.put(header.getKey(), headerFlattenValues.toString());

				// The header name is compared ignoring case, so the content type is logged
				// whatever case the server used.
				if(header.getKey().equalsIgnoreCase("content-type")) {
					addExecutionLog(iu.getFormattedString("CallApi.Log.ApiResponseEncoding", headerFlattenValues.toString()));
				}
			}
			addExecutionLog(iu.getFormattedString("CallApi.Log.ApiResponseSize", String.valueOf(stringResponse.length())));

			// These parameters are set before the status check, so code, headers and body stay
			// available to the workflow even when a 4xx or 5xx status then throws.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{call_api_response_code}", String.valueOf(response.getStatus())));
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{call_api_response_headers}", gson.toJson(responseHeaders)));
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{call_api_response_body}", stringResponse));

			// Integer division gives the status class; for example, 404 / 100 = 4. Classes outside
			// 1 to 5 fall through without logging or throwing.
			switch(response.getStatus() / 100) {
				case 1: // Information
				case 2: // Success
				case 3: // Redirection
					LOGGER.info("API Response OK");
					break;
				case 4: // Client Error
				case 5: // Server Error
					throw new IOException("API responded with HTTP/" + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
			}
		} catch(IOException e) {
			throw e;
		} catch(ProcessingException e) {
			// Unwrapping the handshake failure is what lets the SSLHandshakeException handler in
			// startTriggered see it and retry.
			if(e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
				throw (SSLHandshakeException)e.getCause();
			}

			throw e;
		} catch(Exception e) {
			LOGGER.error("Cannot Call API, " + e.getMessage());
			throw new IOException(e);
		} finally {
			// Closing in finally releases the response after success and failure alike.
			if(response != null) {
				response.close();
			}
		}
	}
}
