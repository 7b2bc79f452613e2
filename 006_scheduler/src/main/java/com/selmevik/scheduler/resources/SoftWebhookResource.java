/*
 * Exposes soft deletion of a webhook as a DELETE on its own path and forwards every call to the
 * application's webhook resource, which does the work. This class holds no webhook state of its
 * own.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The soft segment keeps this endpoint on a path of its own.
 */
@Path("/v1/scheduler/resources/webhook/soft")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SoftWebhookResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SoftWebhookResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * The application is the only route to the webhook resource, which is fetched on each call
     * rather than held here.
     */
    private final SchedulerApplication schedulerApplication;

    public SoftWebhookResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    @Operation(
            tags = "Resources",
            operationId = "SoftDeleteWebhook",
            summary = "Soft Delete Webhook",
            description = "Disable the webhook with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find Webhook with the specified ID")})
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    @Path("/{webhookId}")
    public Response softDeleteWebhook(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @PathParam("webhookId") String webhookId) {

        // User, request and ID are passed through unchanged. Any permission check, the disable
        // itself and the response, including the documented 404, come from the webhook resource's
        // softDeleteWebhook; this method adds no checks of its own.
        return schedulerApplication.getWebhookResource().softDeleteWebhook(user, request, webhookId);
    }

}
