/*
 * Serves GET v1/configuration, which returns a snapshot of the scheduler's settings together with
 * facts about the running JVM. Each call builds a fresh SystemConfiguration from
 * SchedulerConfiguration, the application's logging resource and JavaUtils, then hashes it. The
 * hash and the HTTP request go to the shared ResponseCache, which produces the reply. If that call
 * throws CacheException, the full body is sent instead, with the hash as its ETag.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.configuration.SystemConfiguration;
import com.selmevik.automate.utils.utils.JavaUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/configuration")
@PermitAll
@Produces(MediaType.APPLICATION_JSON)
public class ConfigurationResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationResource.class);

    /**
     * Set once in the constructor and only read afterwards; the application is used solely to
     * reach its logging resource for the earliest log date.
     */
    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    public ConfigurationResource(
        SchedulerApplication schedulerApplication,
        SchedulerConfiguration schedulerConfiguration
    ) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Operation(
        summary = "Get System Configuration",
        tags = { "Settings" },
        operationId = "GetSystemConfiguration",
        description = "Returns the system configuration",
        responses = {
            @ApiResponse(
                description = "The configuration",
                content = @Content(schema = @Schema(implementation = SystemConfiguration.class)))
        }
    )
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getConfiguration(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request
    ) {

        // A new object on every request, so the hash below always reflects the current
        // configuration values.
        SystemConfiguration systemConfiguration = new SystemConfiguration();
        systemConfiguration.setUserSessionTimeout(schedulerConfiguration.getUserSessionTimeout());
        systemConfiguration.setAuthTokenTtl(schedulerConfiguration.getAuthTokenTtl());
        systemConfiguration.setLibraryFileMaxSize(schedulerConfiguration.getLibraryFileMaxSize());

        // The two log fields are filled only when centralized logging is enabled; otherwise they
        // keep SystemConfiguration's defaults and are hashed that way.
        if (schedulerConfiguration.getEnableCentralizedLogging()) {
            systemConfiguration.setLogRetentionPeriod(schedulerConfiguration.getCentralizedLoggingRetention());
            systemConfiguration.setEarliestLogDate(schedulerApplication.getLoggingResource().getEarliestLog());
        }

        systemConfiguration.setJavaVersion(JavaUtils.getVersion());
        systemConfiguration.setJavaVendor(System.getProperty("java.vendor"));
        systemConfiguration.setJavaVersionBelowRecommended(JavaUtils.isVersionBelowRecommended());

        // Must come after every setter, because the hash stands for the body; a field set later
        // would change the body without changing the ETag.
        String lastHash = ResponseCache.getInstance().hashObject(systemConfiguration);

        try {
            // The hash and the request decide what ResponseCache returns; the built object is not
            // passed to it.
            return ResponseCache.getInstance()
                .getResponse(lastHash, request);
        } catch (CacheException e) {
            // Fallback path: a 200 carrying the full configuration, with the same hash as ETag so
            // later requests can be matched against it.
            return Response.status(Response.Status.OK)
                .header("ETag", lastHash)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(systemConfiguration)
                .build();
        }

    }

}
