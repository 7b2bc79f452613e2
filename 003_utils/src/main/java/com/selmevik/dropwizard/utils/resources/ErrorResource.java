package com.selmevik.dropwizard.utils.resources;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@PermitAll()
@Path("error")
@Produces(MediaType.APPLICATION_JSON)
public class ErrorResource  {
	public ErrorResource() {}
	
	@GET
	@Path("404")
	@Produces(MediaType.TEXT_HTML)
	public Response error404() throws URISyntaxException {
		// Answers with 303 See Other to the site root.
		return Response.seeOther(new URI("/")).build();	
	}
	
	
}
