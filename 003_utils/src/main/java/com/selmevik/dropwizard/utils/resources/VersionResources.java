package com.selmevik.dropwizard.utils.resources;

import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/version")
public class VersionResources {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(VersionResources.class);

	private AutomateApplication automateApplication;
	private AutomateConfiguration automateConfiguration;


	public VersionResources(AutomateApplication automateApplication, AutomateConfiguration automateConfiguration) {
		this.automateApplication = automateApplication;
		this.automateConfiguration = automateConfiguration;

	}

	private static String version = null;
	private static String workflowVersion = null;

	/**
	 * Both overloads are synchronized on the class, so the lazy fill of version happens once
	 * across threads.
	 */
	static public synchronized String getVersion(){
		return(getVersion(VersionResources.class));
	}

	/**
	 * The first non-null result is cached for every later call, whatever class is passed. If the
	 * manifest gives no Implementation-Version, null is returned and the lookup is retried on the
	 * next call.
	 */
	static public synchronized String getVersion(Class c){
		if(version == null){
			// Reads Implementation-Version from the manifest of the jar that holds c's package.
			version = c.getPackage().getImplementationVersion();
		}
		return version;
	}


	@Operation(tags = {"Utils"}, operationId = "GetAutomateVersion", summary = "Get Automate Version",
			description = "Returns the version of the Selmevik Automate libraries",
			responses = {
					@ApiResponse(
							description = "Version",
							content = @Content(schema = @Schema(implementation = String.class, example = "1.2.3-preview01"))
					)

			})
	@GET
	@Path("/automate")
	@Produces(MediaType.APPLICATION_JSON)
	@SecurityRequirement(name = "Bearer_Token")
	public Response getAutomateVersion(
			@Parameter(hidden=true)@Auth BearerUser user) {
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(getVersion(AutomateApplication.class))	// a string of the version
				.build();

	}

	@Operation(tags = {"Utils"}, operationId = "GetWorkflowVersion", summary = "Get Workflow version",
			description = "Returns the version of the Selmevik Workflow libraries",
			responses = {
					@ApiResponse(
							description = "Version",
							content = @Content(schema = @Schema(implementation = String.class, example = "1.2.3-preview01")))
			})
	@SecurityRequirement(name = "Bearer_Token")
	@PermitAll
	@GET
	@Path("/workflow")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getWorkflowVersion(
			@Parameter(hidden=true) @Auth BearerUser umsUser) {
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(getVersion(AutomateApplication.class))	// a string of the version
				.build();

	}

	@Operation(tags = {"Utils"}, operationId = "GetJavaVersion", summary = "Get Java version",
			description = "Returns the version of the Java Virtual Machine",
			responses = {
					@ApiResponse(
							description = "Version",
							content = @Content(schema = @Schema(implementation = String.class,
									example = "Eclipse Foundation 11.0.12+7 OpenJDK 64-Bit Server VM")))
			})
	@SecurityRequirement(name = "Bearer_Token")
	@PermitAll
	@GET
	@Path("/java")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJavaVersion(
			@Parameter(hidden=true) @Auth BearerUser umsUser) {
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(automateApplication.getJavaVersion())	// a string of the version
				.build();

	}

}
