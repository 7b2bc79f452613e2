/*
 * Exposes a root-mounted JAX-RS resource that hands almost every request to one ProxyWorker, which
 * the constructor creates and all handlers share. Literal paths for OIDC sign-in, log forms and
 * dataset uploads sit beside catch-all "{any: .*}" handlers for each HTTP method. JAX-RS matching
 * prefers templates with more literal characters, so the specific handlers win and everything else
 * falls through to the catch-alls. A dataset upload runs in steps: POST with rewritten headers,
 * PATCH chunks that the worker writes straight to the servlet response, PUT to finalize with
 * digests stored per upload id, and DELETE to abort. The digests live in the worker's storage
 * service and are cleared after a successful finalize or delete.
 */
package com.selmevik.scheduler.resources.Proxy;

import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.tus.utils.Utils;
import com.selmevik.scheduler.workers.Proxy.ProxyWorker;

import io.dropwizard.jersey.PATCH;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

@Path("/")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes({APPLICATION_JSON})
public class ProxyResource {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProxyResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    
    // Matches the hyphenated 8-4-4-4-12 layout of hexadecimal digits in either letter case, 36
    // characters in all; it has no ^ or $ anchors, so callers choose whole-string or partial
    // matching.
    public static final String datasetIdRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    
    private final SchedulerApplication schedulerApplication;
    // One worker serves every handler here; getProxyWorker hands the same instance to other code.
    private ProxyWorker proxyWorker;
    //</editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public ProxyResource(SchedulerApplication schedulerApplication) throws GeneralSecurityException {
        this.schedulerApplication = schedulerApplication;
        // The ProxyWorker constructor is the only step that can raise the declared
        // GeneralSecurityException, so a failure there stops the resource from being built.
        proxyWorker = new ProxyWorker(schedulerApplication);
    }
    
    public ProxyWorker getProxyWorker() {
        return proxyWorker;
    }
    //</editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="API">
    @POST
    @Path("/v1/users/oidcMicrosoftAuth")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response postOidcMicrosoftAuth(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, MultivaluedMap<String, String> form) {
        // The OIDC endpoints accept JSON or form bodies and pass the decoded form, not a raw body,
        // to the five-argument callApi overload with false as its last argument.
        return proxyWorker.callApi(request, null, form, uriInfo, false);
    }
    
    @POST
    @Path("/v1/users/oidcAuth")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response postOidcAuth(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, MultivaluedMap<String, String> form) {
        return proxyWorker.callApi(request, null, form, uriInfo, false);
    }
    
    @POST
    @Path("/v1/users/oidcResponse")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response postOidcResponse(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, MultivaluedMap<String, String> form) {
        return proxyWorker.callApi(request, null, form, uriInfo, false);
    }
    
    @POST
    @Path("/v1/scheduler/resources/logs/job")
    @Consumes({APPLICATION_FORM_URLENCODED})
    public Response postLogsJob(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, MultivaluedMap<String,String> form) {
        // Log requests are form-only; the form map goes through the four-argument overload.
        return proxyWorker.callApi(request, null, form, uriInfo);
    }
    
    @POST
    @Path("/v1/scheduler/resources/logs/system")
    @Consumes({APPLICATION_FORM_URLENCODED})
    public Response postLogsSystem(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, MultivaluedMap<String,String> form) {
        return proxyWorker.callApi(request, null, form, uriInfo);
    }

    /**
     * Upload Large File Dataset
     */
    @POST
    @Path ("/v1/scheduler/resources/dataset/{datasetId}/upload")
    public Response processPost(@Context HttpServletRequest request, @Context HttpServletResponse response, @Context UriInfo uriInfo, @PathParam("datasetId") String datasetId) {
        // Only getHeader is overridden, so code that reads getHeaders or getHeaderNames still sees
        // the client's original values. The switch compares names case-sensitively:
        // "Authorization" returns the worker's own bearer token, while a lookup of "authorization"
        // falls to the default and returns the client's header. A null name throws
        // NullPointerException in the switch.
        HttpServletRequest updatedRequest = new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                return switch (name) {
                    case "Authorization" -> {
                        yield "Bearer " + proxyWorker.getAuthToken();
                    }
                    case "X-Forwarded-Authorization" -> {
                        // super.getHeader reads the wrapped request, so the client's original
                        // Authorization value is relayed here in place of the worker token.
                        yield super.getHeader("Authorization");
                    }
                    // Client and server details are computed on each lookup, not cached.
                    case "X-Forwarded-Client-IP" -> Utils.buildRemoteIpList(request);
                    case "X-Forwarded-Server-IP" -> request.getLocalAddr();
                    case "X-Forwarded-Server-Name" -> request.getServerName();
                    case "X-Forwarded-Server-Role" -> schedulerApplication.getConfiguration().getRole().name();
                    default -> super.getHeader(name);
                };
            }
        };

        // No body or form is passed; the worker receives the wrapped request, so each header it
        // reads through getHeader is the rewritten one.
        return proxyWorker.callApi(updatedRequest, null, null, uriInfo);
    }

    @PATCH
    @Path("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public void processPatch(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
        // Returns nothing because the worker writes status and body directly to the servlet
        // response.
        proxyWorker.processDataSetRequest(datasetId, request, response);
    }

    @HEAD
    @Path ("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public Response processHead(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, String body) {
        return proxyWorker.callApi(request, body, null, uriInfo);
    }

    @PUT
    @Path ("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public Response processPut(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("datasetId") String datasetId, @PathParam("id") String id) {
        // Get Client Username
        String username = proxyWorker.getUsernameAllowedDataset(datasetId, request);
        // A null username means the user may not use this dataset. The upload is refused with 401
        // before any upstream call, and its stored digests stay in place.
        if (username == null) {
            LOGGER.error("Cannot finalize upload, user not authorized");
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // TreeMap keeps the extra headers sorted by name; the only one added is
        // X-Forwarded-For-User, carrying the authorized username upstream.
        Map<String, String> additionalHeaders = new TreeMap<>();
        additionalHeaders.put("X-Forwarded-For-User", username);

        // Get Hashes
        Map<String, String> hashes = proxyWorker.getProxyStorageService().getUploadIdDigests(id);

        String finalizeUploadResponse = null;
        try {
            // Sends the digests collected for this upload id as the PUT body to the upstream
            // proxyUpload path. For dataset "d1" and upload "u7" the path is
            // /v1/scheduler/resources/dataset/d1/proxyUpload/u7. The returned text is not used.
            finalizeUploadResponse = proxyWorker.callApi("/v1/scheduler/resources/dataset/" + datasetId + "/proxyUpload/" + id, "PUT", hashes, additionalHeaders, new GenericType<String>() {});
        } catch (ServerException e) {
            LOGGER.error("Cannot finalize upload", e);
            // On ServerException the digests are kept, so a repeated PUT for the same id can send
            // them again; other runtime exceptions propagate without clearing them either.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE).build();
        }

        // Clear hashes
        proxyWorker.getProxyStorageService().clearUploadIdDigests(id);

        // Reached only after a successful finalize and digest clear; the reply is an empty 200
        // whatever the upstream body was.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @DELETE
    @Path ("/v1/scheduler/resources/dataset/{datasetId}/upload/{id}")
    @Consumes(MediaType.WILDCARD)
    public Response processDelete(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("id") String id, String body) {
        Response response = proxyWorker.callApi(request, body, null, uriInfo);

        // Digests are dropped only when the upstream reports a 2xx status; after a failed delete
        // they remain for a later finalize or delete of the same id.
        if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            proxyWorker.getProxyStorageService().clearUploadIdDigests(id);
        }
        
        return response;
    }

    // The catch-all GET forwards with neither body nor form.
    @GET
    @Path("{any: .*}")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response proxyGet(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo) {
        return proxyWorker.callApi(request, null, null, uriInfo);
    }
    
    // The HEAD, DELETE, PUT, POST and PATCH catch-alls forward the raw body as a String with no
    // form.
    @HEAD
    @Path("{any: .*}")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response proxyHead(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, String body) {
        return proxyWorker.callApi(request, body, null, uriInfo);
    }
    
    @DELETE
    @Path("{any: .*}")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response proxyDelete(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, String body) {
        return proxyWorker.callApi(request, body, null, uriInfo);
    }

    @PUT
    @Path ("{any: .*}")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response proxyPut(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, String body) {
        return proxyWorker.callApi(request, body, null, uriInfo);
    }

    // Only the POST catch-all also accepts text/plain bodies.
    @POST
    @Path ("{any: .*}")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED, TEXT_PLAIN})
    public Response proxyPost(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, String body) {
        return proxyWorker.callApi(request, body, null, uriInfo);
    }
    
    @PATCH
    @Path("{any: .*}")
    @Consumes({APPLICATION_JSON, APPLICATION_FORM_URLENCODED})
    public Response postPatch(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo, String body) {
        // Catch-all PATCH for JSON or form bodies; PATCH on an upload id goes to processPatch,
        // which accepts any media type.
        return proxyWorker.callApi(request, body, null, uriInfo);
    }
    //</editor-fold>
}
