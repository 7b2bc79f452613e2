package com.selmevik.dropwizard.utils.resources;

import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/services")
@Produces(MediaType.APPLICATION_JSON)
public class ServicesResource {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServicesResource.class);
	private AutomateApplication automateApplication;
	private AutomateConfiguration automateConfiguration;

	public ServicesResource(AutomateApplication automateApplication, AutomateConfiguration automateConfiguration ) {
		this.automateApplication = automateApplication;
		this.automateConfiguration = automateConfiguration;
	}

	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getServices() {
		List<String> services = new ArrayList<String>();
		// Throws NullPointerException if the configuration has no role set.
		services.add(this.automateConfiguration.getRole().name());
		
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(services) // the list of services
				.build();
	}
	
	@GET
	@Path("/runId")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRunId() {
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(automateApplication.getRunId())
				.build();
	}
}
