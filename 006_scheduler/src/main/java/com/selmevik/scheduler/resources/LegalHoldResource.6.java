package com.selmevik.scheduler.resources;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeInfo;
import com.selmevik.automate.utils.models.api.notice.UserNotice;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Read-only endpoints for a legal hold's notices. Each one checks the scheduler licence, then
 * looks up the hold, then serves a cached response keyed on the hold's NOTICES last-modified
 * value. It only builds a fresh body when the cache throws.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Path("/v1/scheduler/legalHold")
public class LegalHoldResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);
    private final SchedulerApplication schedulerApplication;

    /**
     * Returns the hold's notice dataset events as a map of lists. Callers without sensitive-view
     * permission get an empty map with status 200, not an error.
     */
    @SecurityRequirement(name = "Bearer_Token")
    @Operation(
        tags = {
            "Legal Hold"
        },
        operationId = "GetLegalHoldNoticeDatasetEvents",
        summary = "Get Legal Hold Notice Dataset Events",
        description = "Get notice dataset events for a legal hold",
    responses = {
        @ApiResponse(
            description = "The notice dataset events for a legal hold",
            content = @Content(
                array = @ArraySchema(
                    schema = @Schema(implementation = NoticeDatasetEvent.class)
                )
            )
        )
    }
    )
    @Path("/{legalHoldId}/noticeDatasetEvents")
    @GET
    public Response getNoticeDatasetEvents(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request,
        @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId
    ) {
        // Runs before any lookup, so an unlicensed call fails without touching the hold or the
        // cache.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if (originalLegalHold == null) {
            // A missing hold answers 400, not 404, with the requested ID echoed in the error
            // parameters.
            return ExceptionUtils.toResponse(
                "cannotFindLegalHold",
                new HashMap<String,String>() {{
                    put("legalHoldId", legalHoldId);
                }},
                Response.Status.BAD_REQUEST
            );
        }

        // The same value goes into the cache lookup and the ETag. A change to the hold's notices
        // moves it, and any response built against the old value is then no longer matched.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            // A CacheException is the normal miss path, not a failure. The catch below builds the
            // response instead of reporting it.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException cacheException) {
            // Permissions are applied only on a miss. A hit returns whatever was built for this
            // same session ID, so results stay per session.
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            if (!legalHold.canViewSensitive()) {
                // ETag is "<lastModified>-<shortSessionId>", for example 42 and "s1" give "42-s1".
                // The empty result carries it too, so denied callers also get a tag.
                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(new HashMap<String,List<com.selmevik.automate.utils.models.api.legalhold.NoticeDatasetEvent>>()).build();
            } else {
                Map<String, List<NoticeDatasetEvent>> viewableNoticeDatasetEvents = schedulerApplication.getLegalHoldUtils().getLegalHoldNoticeDatasetEvents(legalHoldId);
                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(viewableNoticeDatasetEvents).build();
            }
        }

    }

    /**
     * Returns the hold's notices as NoticeInfo entries with their events and evaluated built-in
     * parameters, oldest first. Needs sensitive-view permission, otherwise the list is empty.
     */
    @SecurityRequirement(name = "Bearer_Token")
    @Operation(
        tags = {
            "Legal Hold"
        },
        operationId = "GetLegalHoldNoticeInfos",
        summary = "Get Legal Hold Notice Infos",
        description = "Get notice infos for a legal hold",
    responses = {
        @ApiResponse(
            description = "The notice infos for a legal hold",
            content = @Content(
                array = @ArraySchema(
                    schema = @Schema(implementation = NoticeInfo.class)
                )
            )
        )
    }
    )
    @Path("/{legalHoldId}/noticeInfos")
    @GET
    public Response getLegalHoldNoticeInfos(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request,
        @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse(
                "cannotFindLegalHold",
                new HashMap<String,String>() {{
                    put("legalHoldId", legalHoldId);
                }},
                Response.Status.BAD_REQUEST
            );
        }

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException cacheException) {
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            if (!legalHold.canViewSensitive()) {
                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<NoticeInfo>()).build();
            } else {
                List<com.selmevik.automate.utils.models.api.notice.Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
                List<NoticeInfo> noticeInfos = new ArrayList<>();

                // Each notice is built on its own. A failure is logged and that notice is left
                // out, so one bad notice never fails the whole list.
                for(com.selmevik.automate.utils.models.api.notice.Notice noticeModel: noticeModels) {
                    try {
                        List<NoticeEvent> noticeEvents = schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeModel.getId());
                        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);
                        NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeEvents);
                        noticeInfo.evaluateParameters(noticeParameters);
                        noticeInfos.add(noticeInfo);
                    } catch(Exception exception) {
                        LOGGER.error("Failed creating noticeInfo for: " + noticeModel.getId(), exception);
                    }
                }

                // Sorts ascending by created date. Comparator.comparing throws on a null key, so
                // every kept entry needs a created date.
                noticeInfos.sort(Comparator.comparing(NoticeInfo::getCreatedDate));

                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(noticeInfos).build();
            }
        }

    }


    /**
     * Returns only the calling user's notice events on this hold, oldest sent first. This endpoint
     * needs plain view permission, not sensitive-view, since the events are fetched for the
     * caller's own ID.
     */
    @SecurityRequirement(name = "Bearer_Token")
    @Operation(
        tags = {
            "Legal Hold"
        },
        operationId = "GetLegalHoldUserNotices",
        summary = "Get Legal Hold User Notices",
        description = "Get legal hold notices for user",
        responses = {
            @ApiResponse(
                description = "The user notices",
                content = @Content(
                    array = @ArraySchema(
                        schema = @Schema(implementation = UserNotice.class)
                    )
                )
            )
        }
    )
    @Path("/{legalHoldId}/userNotices")
    @GET
    public Response getLegalHoldUserNoticeModels(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request,
        @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse(
                "cannotFindLegalHold",
                new HashMap<String,String>() {{
                    put("legalHoldId", legalHoldId);
                }},
                Response.Status.BAD_REQUEST
            );
        }

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException cacheException) {
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(user.getId());
            // A caller with no ID, no matching account, or no view permission gets an empty list
            // with status 200.
            if (user.getId() == null || userAccount == null || !legalHold.canView()) {
                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<UserNotice>()).build();
            }

            List<com.selmevik.automate.utils.models.api.notice.Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
            List<UserNotice> userNotices = new ArrayList<>();

            for(com.selmevik.automate.utils.models.api.notice.Notice noticeModel: noticeModels) {
                // One UserNotice per event addressed to this user, so a notice sent to the user
                // several times appears several times.
                for(NoticeEvent noticeEvent: schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(noticeModel.getId(), user.getId())) {
                    UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
                    // Each built notice carries its own view check. Entries failing it are dropped
                    // even though the hold itself is viewable.
                    if (userNotice.canView()) {
                        userNotices.add(userNotice);
                    }
                }
            }

            // Comparator.comparing throws on a null key, so every kept notice needs a sent date.
            userNotices.sort(Comparator.comparing(UserNotice::getSentDate));
            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE).entity(userNotices).build();
        }
    }

}
