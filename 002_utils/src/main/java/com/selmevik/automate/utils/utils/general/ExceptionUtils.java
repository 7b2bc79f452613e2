/*
 * Turns throwables into short readable messages and builds JSON JAX-RS error responses. The
 * message walker follows the cause chain, merges each link's text and caps the result at 1000
 * characters. The toResponse overloads wrap a translation key plus a values map in a
 * TranslationResponseStatus. They differ in HTTP status (500 unless given), in whether they log,
 * and in whether the exception text is added under "exception". fromResponse reduces a response
 * entity back to a translation status or a plain string.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class ExceptionUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExceptionUtils.class);

	/**
	 * Recurses down getCause() and returns true if any link in the chain is an
	 * InterruptedException.
	 */
	public static boolean isCausedByInterrupt(Throwable e) {
		if (e instanceof InterruptedException) {
			return true;
		}
		Throwable cause = e.getCause();
		if (cause != null) {
			return isCausedByInterrupt(cause);
		} else {
			return false;
		}
	}

	public static String getExceptionPrintableMessage(Throwable t) {
		return getExceptionPrintableMessage(t, false);
	}

	/**
	 * Each link contributes "SimpleName: message". NullPointerException uses its top stack frame
	 * instead, and a null message falls back to the throw location. The loop starts at the outer
	 * throwable and ends after the innermost cause.
	 */
	public static String getExceptionPrintableMessage(Throwable t, boolean printExceptionName) {
		String message = "";
		try {
			do {
				String additionalMessage = "";
				// For a NullPointerException the top frame gives the result, e.g.
				// "NullPointerException in a.B.run()#42".
				if (t == null || t instanceof NullPointerException) {
					StackTraceElement[] stackTrace = null;
					if (t != null) {
						stackTrace = t.getStackTrace();
					}
					if (stackTrace != null && stackTrace.length > 0) {
						additionalMessage = "NullPointerException in " + stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName() + "()#" + stackTrace[0].getLineNumber();
					} else {
						additionalMessage = "NullPointerException";
					}
				} else {
					// Remove prefix
					if (printExceptionName) {
						additionalMessage = t.getClass().getSimpleName() + ": ";
					} else {
						String whiteListedExceptionNamePrefix = "java.nio.file.";
						String exceptionName = t.getClass().getSimpleName();
						if (exceptionName.startsWith(whiteListedExceptionNamePrefix)) {
							exceptionName = exceptionName.substring(whiteListedExceptionNamePrefix.length());
						}
						additionalMessage = exceptionName + ": ";
					}

					// getLocalizedMessage can be null, so the first stack frame, or "(no
					// message)", stands in.
					String exceptionPrintableMessage = t.getLocalizedMessage();
					if (exceptionPrintableMessage != null) {
						additionalMessage += exceptionPrintableMessage;
					} else {
						StackTraceElement[] stackTrace = t.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0) {
							additionalMessage += "thrown in " + stackTrace[0].getClassName() + " " + stackTrace[0].getMethodName() + "() line " + stackTrace[0].getLineNumber();
						} else {
							additionalMessage += "(no message)";
						}
					}
				}

				// With message still empty, the first link always replaces it. Later links are
				// appended only when not already contained. Example:
				// RuntimeException("java.io.IOException: disk full") caused by IOException("disk
				// full") gives only "RuntimeException: java.io.IOException: disk full", because
				// the second text is a substring of the first.
				if (additionalMessage.contains(message)) {
					message = additionalMessage;
				} else if (!message.contains(additionalMessage) && message.length() > 0) {
					message += ", ";
					message += additionalMessage;
				}

				t = t.getCause();
			} while (t != null);
		} catch (Throwable e) {
			LOGGER.error("Cannot get exception message", e);
		}

		// Over-long messages return here, truncated to 1000 characters plus "...", without the
		// punctuation cleanup below.
		if (message.length() > 1000) {
			return message.substring(0, 1000) + "...";
		}

		// Removes a period that ends one link's text right before the joining comma.
		message = message.replace(". ,", ", ");
		message = message.replace(".,", ", ");

		return message;
	}

	public static String getStackTrace(Throwable t) {
		return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(t);
	}

	/**
	 * Each entry is prefixed with ", " so the result can be appended straight after the key in log
	 * lines. A null or empty map gives "".
	 */
	private static String mapToString(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		if (values != null) {
			for (String key : values.keySet()) {
				sb.append(", ");
				sb.append(key + ": " + values.get(key));
			}
		}
		return sb.toString();
	}

	public static Response toResponse(String key) {
		return toResponse(key, (Map<String, String>) null);
	}

	public static Response toResponse(String key, Map<String, String> values) {
		LOGGER.error("Error Key: " + key + mapToString(values));
		return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	/**
	 * Answers 401 with an empty body and logs nothing.
	 */
	public static Response toUnauthenticatedResponse() {
		return Response.status(Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
	}

	public static Response toResponse(String key, Status status) {
		return toResponse(key, (Map<String, String>) null, status);
	}

	// Picked for toResponse(key, null, status): a literal null means no values, as in toResponse(key, status).
	public static <T extends RuntimeException & Map<String, String>> Response toResponse(String key, T none, Status status) {
		return toResponse(key, status);
	}

	public static Response toResponse(String key, Map<String, String> values, Status status) {
		LOGGER.error("Error Key: " + key + mapToString(values));
		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toResponse(String key, Map<String, String> values, Exception e) {
		LOGGER.error("Error Key: " + key + mapToString(values), e);

		// A caller's map is modified in place, gaining an "exception" entry. A null map is
		// replaced with a new one.
		values = values == null ? new HashMap<>() : values;
		values.put("exception", getExceptionPrintableMessage(e));

		return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toResponse(String key, Exception e) {
		return toResponse(key, e, Status.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Does not log. The values hold only the exception text, and that text includes the exception
	 * class name.
	 */
	public static Response toResponse(String key, Exception e, Status status) {
		Map<String, String> values = new LinkedHashMap<>();
		values.put("exception", getExceptionPrintableMessage(e, true));

		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	public static Response toResponse(String key, Map<String, String> values, Exception e, Status status) {
		LOGGER.error("Error Key: " + key + mapToString(values), e);

		values = values == null ? new HashMap<>() : values;
		values.put("exception", getExceptionPrintableMessage(e));

		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus(key, values)).build();
	}

	/**
	 * A TranslationResponseStatus entity is returned as is. A ResponseStatus becomes "title:
	 * message", or just the message when the title is null. Any other entity yields the HTTP
	 * status reason phrase.
	 */
	public static Object fromResponse(Response response) {
		Object responseEntity = response.getEntity();
		if (responseEntity instanceof TranslationResponseStatus) {
			return responseEntity;
		} else if (responseEntity instanceof ResponseStatus) {
			ResponseStatus responseStatus = (ResponseStatus) responseEntity;
			String message = "";
			if (responseStatus.getTitle() != null) {
				message = responseStatus.getTitle() + ": ";
			}
			message += responseStatus.getMessage();
			return message;
		} else {
			return response.getStatusInfo().getReasonPhrase();
		}
	}
}
