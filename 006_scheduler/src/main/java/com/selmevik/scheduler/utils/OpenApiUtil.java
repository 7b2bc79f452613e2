/*
 * Fetches the running service's OpenAPI document over HTTP and converts it to Swagger 2 with an
 * external command run through cmd.exe. It then inserts one webhook trigger path per event type
 * into the converted document and saves the result as msflow<suffix>.json. convertOpenApi runs
 * every step in order: openapi<suffix>.json, then openapi2<suffix>.json from the converter, then
 * the merge. generateOpenApiSectionForEvent fills the shared eventTemplate once for each event. A
 * failed download or a nonzero converter exit stops the run before the later files are written.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.WordUtils;

public class OpenApiUtil {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OpenApiUtil.class);

	/**
	 * JSON member for one path, with no trailing comma. The placeholders are swapped by plain
	 * String.replace, so none of them may appear elsewhere in the template or inside another
	 * placeholder.
	 */
	private static final String eventTemplate = "    \"/v1/scheduler/resources/webhook/utils/EVENT_NAME\": {\n"
			+ "      \"x-ms-notification-content\": {\n" + "            \"schema\": {\n"
			+ "              \"$ref\": \"#/definitions/RESPONSE_TYPE\"\n" + "            }\n" + "      },\n"
			+ "      \"post\": {\n" + "        \"tags\": [\n" + "          \"Webhook Registrations\"\n"
			+ "        ],\n" + "        \"responses\": {},\n"
			+ "        \"description\": \"DESCRIPTION_TEXT\",\n" + "        \"summary\": \"ON_EVENT_SPACE_CASING\",\n"
			+ "        \"operationId\": \"ON_EVENT_NO_SPACE_CASING\",\n" + "        \"x-ms-trigger\": \"single\",\n"
			+ "        \"parameters\": [\n" + "          {\n" + "            \"name\": \"body\",\n"
			+ "            \"in\": \"body\",\n" + "            \"required\": false,\n"
			+ "            \"schema\": {\n" + "              \"type\": \"object\",\n"
			+ "              \"properties\": {\n" + "                \"callbackAddress\": {\n"
			+ "                  \"type\": \"string\",\n"
			+ "                  \"description\": \"callbackAddress\",\n" + "                  \"title\": \"\",\n"
			+ "                  \"x-ms-visibility\": \"internal\",\n"
			+ "                  \"x-ms-notification-url\": true\n" + "                }\n" + "              },\n"
			+ "              \"required\": [\n" + "                \"callbackAddress\"\n" + "              ]\n"
			+ "            }\n" + "          }\n" + "        ]\n" + "      }\n" + "    }";

	/**
	 * Blocks the caller through the pause, the HTTP call and the whole converter run; failures
	 * surface only in the log.
	 */
	public void convertOpenApi() {
		try {
			long delay = 1000;
			LOGGER.info("Waiting " + delay + " ms before downloading API");
			Thread.sleep(delay);
			LOGGER.info("Downloading API");

			SchedulerConfiguration config = SchedulerApplication.getInstance().getConfiguration();
			String suffix = config.getOpenApiFileSuffix();
			// A null suffix becomes empty, giving openapi.json, openapi2.json and msflow.json; a
			// suffix "-test" gives openapi-test.json and so on.
			if (suffix == null) {
				suffix = "";
			}
			Path openApiFile = Paths.get("openapi" + suffix + ".json");
			// Removed before the request, so a failed download leaves no earlier openapi file
			// behind.
			if (openApiFile.toFile().exists()) {
				Files.delete(openApiFile);
			}

			Client client = DropwizardRestClientFactory.getClient("Export openApi",
					SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration());

			WebTarget webTarget = client.target("http://localhost" + ":" + 5880 + "/" + "api" + "/openapi.json");

			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

			Response response = invocationBuilder.get();
			// Any status outside 2xx ends the run; the response is closed here because its entity
			// is never read.
			if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
				LOGGER.error("Cannot download API, HTTP status " + response.getStatus());
				response.close();
				return;
			}
			// Only a successful response body is written.
			String jsonResponse = response.readEntity(String.class);

			FileUtils.writeStringToFile(openApiFile.toFile(), jsonResponse, StandardCharsets.UTF_8);

			LOGGER.info("Finished downloading API");
			// Runs through cmd.exe so that ">" sends the converter's stdout into
			// openapi2<suffix>.json. The lines read below are therefore only what is not
			// redirected; stderr is merged into them.
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "api-spec-converter -f openapi_3 -t swagger_2 openapi" + suffix + ".json > openapi2" + suffix + ".json");
			pb.redirectErrorStream(true);
			Process process = pb.start();
			// Output is drained to the log before waitFor, and the streams are closed on leaving
			// the block.
			try (InputStream is = process.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					InputStream es = process.getErrorStream();
					OutputStream os = process.getOutputStream()) {
				LOGGER.info("Running " + String.join(" ", pb.command()));
				String line;

				while ((line = br.readLine()) != null) {
					LOGGER.info(line);
				}
			}
			process.waitFor();

			// A nonzero exit code stops the steps below.
			LOGGER.info("Exit code " + process.exitValue());
			if (process.exitValue() != 0) {
				LOGGER.error("Cannot generate msflow.json, converter exit code " + process.exitValue());
				return;
			}

			String openapi2 = com.selmevik.automate.utils.utils.general.FileUtils
					.readFileWithAutodetectEncoding(new File("openapi2" + suffix + ".json"));

			StringBuilder sb = new StringBuilder();

			// Each type except LEGACY_EVENT, and except those whose edition has its endpoints
			// disabled in the configuration, adds one entry. Each entry is followed by ",\n" so
			// the document's existing paths follow as further members.
			for (EventType.Type eventType : EventType.Type.values()) {
				if (eventType.equals(EventType.Type.LEGACY_EVENT)) {
					continue;
				}

				if ((eventType.getEdition().equals(Edition.BUSINESS) && config.getDisableBusinessEndpoints())
						|| (eventType.getEdition().equals(Edition.PREMIUM) && config.getDisablePremiumEndpoints())
						|| (eventType.getEdition().equals(Edition.CORPORATE) && config.getDisableCorporateEndpoints())) {
					continue;
				}

				LOGGER.info("Generating trigger for event " + eventType.name());

				String eventOpenApi = generateOpenApiSectionForEvent(eventType);
				sb.append(eventOpenApi);
				sb.append(",\n");

			}

			// The block goes right after the opening brace of "paths". The two patterns cover the
			// spaced and unspaced colon, and the second writes the spaced form, so text changed by
			// the first is not matched again. If neither pattern is present, the file is saved
			// without trigger entries.
			openapi2 = openapi2.replace("\"paths\" : {", "\"paths\" : {\n" + sb.toString());
			openapi2 = openapi2.replace("\"paths\": {", "\"paths\" : {\n" + sb.toString());

			Path msflowFile = Paths.get("msflow" + suffix + ".json");

			if (msflowFile.toFile().exists()) {
				Files.delete(msflowFile);
			}
			FileUtils.writeStringToFile(msflowFile.toFile(), openapi2, StandardCharsets.UTF_8);

		} catch (IOException | InterruptedException e) {
			LOGGER.error("Cannot generate msflow.json", e);
		}
	}

	/**
	 * Example for a constant named FILE_CREATED: capitalizeFully with '_' as delimiter gives
	 * File_Created, so the summary is "On File Created". The description is "Trigger On File
	 * Created", the operationId is "OnFileCreated", and the path ends in /FILE_CREATED.
	 * RESPONSE_TYPE becomes the simple name of the type's event class.
	 */
	private String generateOpenApiSectionForEvent(EventType.Type eventType) {
		String eventOpenApi = eventTemplate;

		eventOpenApi = eventOpenApi.replace("EVENT_NAME", eventType.name());
		String eventSpaceCasing = "On " + WordUtils.capitalizeFully(eventType.name(), new char[] { '_' }).replace("_",
				" ");
		eventOpenApi = eventOpenApi.replace("ON_EVENT_SPACE_CASING", eventSpaceCasing);
		eventOpenApi = eventOpenApi.replace("DESCRIPTION_TEXT", "Trigger " + eventSpaceCasing);
		String eventNoSpaceCasing = eventSpaceCasing.replace(" ", "");
		eventOpenApi = eventOpenApi.replace("ON_EVENT_NO_SPACE_CASING", eventNoSpaceCasing);
		eventOpenApi = eventOpenApi.replace("RESPONSE_TYPE", eventType.getEventClass().getSimpleName());

		return eventOpenApi;
	}

}
