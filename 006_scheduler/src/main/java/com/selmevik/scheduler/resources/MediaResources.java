/*
 * Serves icons, user pictures and branding files under /v1/media, each returned as a byte array
 * wrapped in an in-memory stream. Operation icons come from base64 strings in the Icons singleton,
 * looked up through a name map loaded once at construction. MIME-type and file-extension icons are
 * delegated to FileExtensionIconWorker. User icons try a chain of sources in turn: a bundled SVG
 * for built-in principal names, then UserImageWorker, then an initials SVG built from a template.
 * Branding endpoints check the licence edition first and then read paths from the branding
 * configuration; most successful responses set Expires and Cache-Control from the same millisecond
 * span.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.processingjob.OperationMimeType;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.workers.FileExtensionIconWorker;
import com.selmevik.scheduler.workers.UserImageWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/media")
@Produces(MediaType.APPLICATION_JSON)
public class MediaResources {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MediaResources.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    /**
     * Filled once in the constructor and only read afterwards; keys are matched exactly as they
     * arrive in the path.
     */
    private Map<String, IconType> operationNameToIconType;
    private UserImageWorker userImageWorker;
    private FileExtensionIconWorker fileExtensionIconWorker;

    /**
     * Both workers are built from the application object here, so one instance of each serves
     * every request to this resource. The user-icon endpoint reads its settings through
     * schedulerApplication.getConfiguration(), while the branding endpoints read the
     * schedulerConfiguration field.
     */
    public MediaResources(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;

        this.userImageWorker = new UserImageWorker(schedulerApplication);
        this.fileExtensionIconWorker = new FileExtensionIconWorker(schedulerApplication);

        LOGGER.info("Initializing MediaResources");
        operationNameToIconType = Icons.getInstance().getOperationIcons();
    }

    @GET
    @Produces("image/svg+xml")
    @Path("/operationIcon/{operationName}")
    public Response getOperationIcon(@PathParam("operationName") String operationName) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening to
        // long; the header below becomes max-age=86400 seconds.
        long expirationMs = 24 * 60 * 60 * 1000;

        IconType iconType = operationNameToIconType.get(operationName);
        // An unmapped operation name falls back to the UNKNOWN icon, so this endpoint never
        // answers 404.
        if (iconType == null) {
            iconType = IconType.UNKNOWN;
        }
        String base64Image = Icons.getInstance().getImageBase64(iconType);
        // Icons stores images as base64 text, so the bytes are decoded on every request before
        // streaming.
        byte[] byteImage = Base64.getDecoder().decode(base64Image);
        InputStream streamImage = new ByteArrayInputStream(byteImage);
        // Expires is an absolute time, now in UTC plus the span; max-age carries the same span in
        // seconds, so both headers agree.
        return Response.ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + expirationMs))
                .cacheControl(CacheControl.valueOf("max-age=" + (expirationMs / 1000)))
                .build();
    }

    @POST
    @Path("/mimeTypeIcon")
    public Response getMimeTypeIcon(@Parameter(hidden = true) @Auth BearerUser user, OperationMimeType operationMimeType, @QueryParam("getLargeIcon") boolean getLargeIcon) {
        String mimeType = operationMimeType.getMimeType();
        // A body without a MIME type gets 204 No Content rather than 404, so callers can tell
        // "nothing asked" from "nothing found".
        if (mimeType == null) {
            return Response.noContent().build();
        }

        byte[] byteImage = fileExtensionIconWorker.getMimeTypeIcon(mimeType, getLargeIcon);
        // A null from the worker means no icon for this type; the 404 has a JSON content type but
        // no body.
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteImage);
        // The image/PNG type is always set here, whatever bytes the worker returned; unlike the
        // operation icon, no caching headers are added.
        return Response.ok(streamImage).type(new MediaType("image", "PNG")).build();
    }

    @GET
    @Path("/fileIcon/{extension}")
    public Response getFileIconFromExtension(@Parameter(hidden = true) @Auth BearerUser user, @PathParam("extension") String extension, @QueryParam("getLargeIcon") boolean getLargeIcon) {
        // The extension is passed on exactly as it appears in the path; any normalisation happens
        // in the worker.
        byte[] byteImage = fileExtensionIconWorker.getExtensionIcon(extension, getLargeIcon);
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteImage);
        return Response.ok(streamImage).type(new MediaType("image", "PNG")).build();
    }

    @GET
    @Path("/userIcon/{username}")
    public Response getUserIcon(@Parameter(hidden = true) @Auth BearerUser user, @PathParam("username") String username) throws IOException {
        byte[] byteImage = null;
        MediaType mediaType = null;
        if (!schedulerApplication.getConfiguration().getDisableUserIcons()) {
            // Only names that map to a built-in principal look for a bundled SVG; any other name
            // goes straight to the worker.
            BuiltInPrincipalIdentifiers identifier = BuiltInPrincipalIdentifiers.fromString(username);
            if (identifier != null) {
                try {
                    String resourceName = "/icons/users/" + username + ".svg";
                    try (InputStream stream = this.getClass().getResourceAsStream(resourceName)) {
                        byteImage = IOUtils.toByteArray(stream);
                    }
                    // An empty resource counts as missing, so the worker is tried next instead of
                    // serving a blank image.
                    if (byteImage.length == 0) {
                        byteImage = null;
                    }
                    mediaType = new MediaType("image", "svg+xml");
                } catch (IOException e) {
                    // Simply try searching in other locations
                }
            }
            if (byteImage == null) {
                // The worker gets the calling user as well as the requested username. Its result
                // is labelled image/jpg, replacing the SVG type set above when the bundled icon
                // was not found.
                byteImage = userImageWorker.getUserImage(user, username);
                mediaType = new MediaType("image", "jpg");
            }
            if (byteImage == null) {
                try {
                    String resourceName = "/icons/users/userInitialsTemplate.svg";
                    String svgTemplateString;
                    try (InputStream stream = this.getClass().getResourceAsStream(resourceName)) {
                        svgTemplateString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                    }
                    // The template holds the placeholder text AB between tags and the fill colour
                    // #2850a0; both are swapped for values derived from the username, so a given
                    // name always yields the same initials and colour.
                    svgTemplateString = svgTemplateString.replace(">AB<", ">" + FormattingUtils.usernameToInitials(username) + "<");
                    svgTemplateString = svgTemplateString.replace("#2850a0", FormattingUtils.colorToHex(FormattingUtils.usernameToColor(username)));
                    byteImage = svgTemplateString.getBytes(StandardCharsets.UTF_8);
                    mediaType = new MediaType("image", "svg+xml");
                } catch (Exception e) {
                    // Just send 404 instead if this failed
                }
            }
        }
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindUserImage", new HashMap<String, String>() {{
                        put("username", username);
                    }}))
                    .build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteImage);
        // The keep-alive setting is in milliseconds and max-age uses integer division, so
        // 3,600,000 gives max-age=3600 and 1,500 gives max-age=1.
        return Response.ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getUserImageCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getUserImageCacheKeepAlive() / 1000)))
                .build();

    }

    @GET
    @Path("/branding/logoImage")
    public Response getBrandingLogoImage() {
        // The edition check comes first, before the configuration or the disk is touched.
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        byte[] byteImage = null;
        MediaType mediaType = null;
        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getLogoImagePath() != null) {
                // The media type follows the path's extension, ignoring case: Logo.SVG is served
                // as image/svg+xml, x.png as image/png, and anything else, such as .gif, is
                // labelled image/jpg.
                String logoLowerCase = schedulerConfiguration.getBranding().getLogoImagePath().toLowerCase();
                if (logoLowerCase.endsWith(".svg")) {
                    mediaType = new MediaType("image", "svg+xml");
                } else if (logoLowerCase.endsWith(".png")) {
                    mediaType = new MediaType("image", "png");
                } else {
                    mediaType = new MediaType("image", "jpg");
                }
                // The whole file is read from disk on every request; no copy is kept between
                // calls.
                byteImage = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getLogoImagePath()));
            }
        } catch (IOException e) {
            // After a failed read, byteImage stays null and the caller gets the 404 with its
            // translation key.
            LOGGER.error("Cannot read brandingLogoImage", e);
        }
        if (byteImage == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindBrandingLogoImage"))
                    .build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteImage);
        return Response.ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive() / 1000)))
                .build();
    }

    @GET
    @Path("/branding/logoStyle")
    public Response getBrandingLogoStyle() {
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        byte[] byteData = null;
        // The type is fixed to text/css, whatever the configured file holds.
        MediaType mediaType = new MediaType("text", "css");
        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getLogoStylePath() != null) {
                // A missing branding section or path leaves byteData null, which gives the same
                // 404 as a read failure.
                byteData = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getLogoStylePath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read brandingLogoStyle", e);
        }

        if (byteData == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindBrandingLogoStyle"))
                    .build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteData);
        return Response.ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive() / 1000)))
                .build();
    }

    @GET
    @Path("/branding/headerStyle")
    public Response getBrandingHeaderStyle() {
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        byte[] byteData = null;
        MediaType mediaType = new MediaType("text", "css");
        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getHeaderStylePath() != null) {
                // Same read-and-404 pattern as the logo style, but for the header style path.
                byteData = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getHeaderStylePath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read brandingLogoStyle", e);
        }

        if (byteData == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindBrandingHeaderStyle"))
                    .build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteData);
        return Response.ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive() / 1000)))
                .build();
    }

    @GET
    @Path("/branding/title")
    public Response getTitle() {
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getTitle() != null) {
            // The title string itself is the JSON entity; no file is read and no caching headers
            // are set.
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(schedulerConfiguration.getBranding().getTitle())
                    .build();
        } else {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindBrandingTitle"))
                    .build();
        }
    }

    @GET
    @Path("/branding/favicon")
    public Response getBrandingFavicon() {
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        byte[] byteData = null;
        // The type is fixed to image/x-icon, whatever format the configured file is in.
        MediaType mediaType = new MediaType("image", "x-icon");
        try {
            if (schedulerConfiguration.getBranding() != null && schedulerConfiguration.getBranding().getFaviconPath() != null) {
                // Same pattern as the other branding files: no section or path, or a failed read,
                // leads to 404.
                byteData = Files.readAllBytes(Paths.get(schedulerConfiguration.getBranding().getFaviconPath()));
            }
        } catch (IOException e) {
            LOGGER.error("Cannot read cannotFindBrandingFavicon", e);
        }

        if (byteData == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindBrandingFavicon"))
                    .build();
        }
        InputStream streamImage = new ByteArrayInputStream(byteData);
        return Response.ok(streamImage)
                .expires(new Date(DateTime.now(DateTimeZone.UTC).getMillis() + schedulerApplication.getConfiguration().getBrandingCacheKeepAlive()))
                .type(mediaType)
                .cacheControl(CacheControl.valueOf("max-age=" + (schedulerApplication.getConfiguration().getBrandingCacheKeepAlive() / 1000)))
                .build();
    }

    /**
     * Returns the same UserImageWorker instance that getUserIcon uses.
     */
    public UserImageWorker getUserImageWorker() {
        return userImageWorker;
    }
}
