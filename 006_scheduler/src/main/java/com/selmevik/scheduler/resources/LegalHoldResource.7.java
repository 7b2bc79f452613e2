package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.NoticeUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
    private final SchedulerApplication schedulerApplication;
    private final Map<String, LegalHold> legalHolds;

    @Operation(
            tags = "Legal Hold",
            operationId = "AddLegalHold",
            summary = "Add Legal Hold",
            description = "Add a new legal hold",
            responses = {
                    @ApiResponse(
                            description = "The legal hold that was added",
                            content = @Content(schema = @Schema(implementation = LegalHold.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "A legal hold with the same name already exists"
                    ),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    public Response addLegalHold(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The legal hold to add", schema = @Schema(implementation = LegalHoldSubmission.class)) LegalHoldSubmission legalHoldSubmission) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Ensure create permission is set for the legal hold service.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
        // Creation needs CREATE on the built-in legal holds scope before the matter is even looked
        // up.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Ensure the matter ID exists and the user has modify or modify_children permissions for it.
        String matterId = legalHoldSubmission.getMatterId();
        Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
        if (matter == null) {
            return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{
                put("matterId", matterId);
            }}, Response.Status.BAD_REQUEST);
        }
        Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
        // Either MODIFY or MODIFY_CHILDREN on the matter is enough.
        if (!matterPermissions.contains(Permission.MODIFY) && !matterPermissions.contains(Permission.MODIFY_CHILDREN)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Ensure the matter is enabled.
        if (!matter.getEnabled()) {
            return ExceptionUtils.toResponse("matterNotEnabled", Response.Status.BAD_REQUEST);
        }

        // The client ID always comes from the matter and overwrites any value in the submission.
        legalHoldSubmission.setClientId(matter.getClientId());

        // Ensure the user has view permissions for the data repository and SMTP server IDs if either are set.
        if (legalHoldSubmission.getDataRepositoryId() != null) {
            // A fresh set is built per resource. VIEW on any one of the resources scope, the
            // all-repositories scope or the specific repository ID passes. A SystemBearerUser
            // skips this check.
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
            resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, legalHoldSubmission.getDataRepositoryId()));
            //System user has access to everything
            if(!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
        }
        if (legalHoldSubmission.getSmtpServerId() != null) {
            // Same rule as for the data repository, using the SMTP server scopes.
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_SMTP_SERVERS));
            resourceIdentifiers.add(new Identifier(IdentifierType.SMTP_SERVER_ID, legalHoldSubmission.getSmtpServerId()));
            //System user has access to everything
            if(!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
        }

        // Ensure legal hold name is set and does not already exists.
        String name = legalHoldSubmission.getName();
        // A null or whitespace-only name is rejected. The name is then trimmed and stored trimmed.
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("legalHoldNameMissing", Response.Status.BAD_REQUEST);
        }
        name = name.trim();
        // Uniqueness is case-insensitive against the cached legal holds, so " Case " conflicts
        // with an existing "case". This scans every cached hold on each add.
        for (LegalHold legalHold : legalHolds.values()) {
            if (name.equalsIgnoreCase(legalHold.getName())) {
                return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
            }
        }
        legalHoldSubmission.setName(name);

        // If the silent flag is not set, validate the notice configurations.
        if (legalHoldSubmission.getSilent() != Boolean.TRUE) {
            // Ensure that there is a valid hold notice configuration.
            NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
            // A null silent flag counts as not silent, so both hold and release notice
            // configurations are required unless silent is exactly TRUE.
            if (holdNoticeConfiguration == null) {
                return ExceptionUtils.toResponse("missingHoldNoticeConfiguration", Response.Status.BAD_REQUEST);
            }
            // Enabled and notice type are forced before isValid runs, so validation always sees an
            // enabled HOLD notice, whatever the client sent.
            holdNoticeConfiguration.setEnabled(true);
            holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);

            // The permission check comes before the validity and existence checks. A template the
            // user cannot view yields 403, not 400.
            if (!validatePermissionForNoticeTemplate(user, holdNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
            if (!holdNoticeConfiguration.isValid()) {
                return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
            }
            NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(holdNoticeConfiguration.getNoticeTemplateId());
            if (holdNoticeTemplate == null) {
                return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
                    put("noticeTemplateId", holdNoticeConfiguration.getNoticeTemplateId());
                }}, Response.Status.BAD_REQUEST);
            }
            // Overrides any client-chosen trigger when the hold template has no survey form
            // options. Only a template with such options keeps a supplied trigger.
            if (legalHoldSubmission.getSurveyNoticesTrigger() == null || !holdNoticeTemplate.hasSurveyFormOptions()) {
                // If no trigger is set or the hold notice has no survey form options, set the survey trigger to on hold.
                legalHoldSubmission.setSurveyNoticesTrigger(SurveyNoticesTrigger.ON_HOLD);
            }

            // Ensure that there is a valid release notice configuration.
            NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
            if (releaseNoticeConfiguration == null) {
                return ExceptionUtils.toResponse("missingReleaseNoticeConfiguration", Response.Status.BAD_REQUEST);
            }
            releaseNoticeConfiguration.setEnabled(true);
            releaseNoticeConfiguration.setNoticeType(NoticeType.RELEASE);

            if (!validatePermissionForNoticeTemplate(user, releaseNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
            if (!releaseNoticeConfiguration.isValid()) {
                return ExceptionUtils.toResponse("releaseNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
            }
            NoticeTemplate releaseNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(releaseNoticeConfiguration.getNoticeTemplateId());
            if (releaseNoticeTemplate == null) {
                return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
                    put("noticeTemplateId", releaseNoticeConfiguration.getNoticeTemplateId());
                }}, Response.Status.BAD_REQUEST);
            }

            // Ensure that the specified survey notice configurations are valid.
            Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
            if (surveyNoticeConfigurations != null) {
                for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
                    // Unlike hold and release, enabled is not forced here. A template is required
                    // to exist only when enabled is exactly TRUE, so a null flag skips that
                    // lookup.
                    surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);

                    if (!validatePermissionForNoticeTemplate(user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
                        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                    }
                    if (!surveyNoticeConfiguration.isValid()) {
                        return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
                    }
                    if ((surveyNoticeConfiguration.getEnabled() == Boolean.TRUE) && (schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(surveyNoticeConfiguration.getNoticeTemplateId()) == null)) {
                        return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
                            put("noticeTemplateId", surveyNoticeConfiguration.getNoticeTemplateId());
                        }}, Response.Status.BAD_REQUEST);
                    }
                }
            }

            // Ensure that all the parameters have a name and a value and that none of them use a built-in parameter name.
            Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = legalHoldSubmission.getParameters();
            if (parameters != null) {
                for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : parameters.values()) {
                    // Names and values are checked before normalization. A blank name or null
                    // value rejects the whole submission.
                    if (parameterModel.getName() == null || parameterModel.getName().trim().length() == 0 || parameterModel.getValue() == null) {
                        return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
                    }
                }

                // Normalize the parameters.
                parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);

                // The built-in name check runs on the normalized keys, so it catches names that
                // only match a built-in after normalization.
                for (String parameterName : parameters.keySet()) {
                    if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
                        return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
                            put("parameter", parameterName);
                        }}, Response.Status.BAD_REQUEST);
                    }
                }

                // Stores the normalized map so the saved legal hold carries the same keys that
                // were checked.
                legalHoldSubmission.setParameters(parameters);
            }
        }

        // Ensure that the specified collection configurations are valid.
        Map<String, CollectionConfiguration> collectionConfigurations = legalHoldSubmission.getCollectionConfigurations();
        // Collection configurations are validated whether or not the hold is silent.
        if (collectionConfigurations != null) {
            for (CollectionConfiguration collectionConfiguration : collectionConfigurations.values()) {
                // Set the collection to untriggered now that it's been added to the legal hold.
                collectionConfiguration.setTriggered(false);

                // As with notices, a template the user cannot view yields 403 before the
                // configuration's validity is checked.
                if (!validatePermissionForCollectionTemplate(user, collectionConfiguration.getCollectionTemplateId(), Permission.VIEW)) {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                }
                if (!collectionConfiguration.isValid()) {
                    return ExceptionUtils.toResponse("collectionConfigurationInvalid", Response.Status.BAD_REQUEST);
                }

                // Ensure that the collection template and its ECC profile exist for enabled collection configurations.
                if (collectionConfiguration.getEnabled() == Boolean.TRUE) {
                    CollectionTemplate collectionTemplate = schedulerApplication.getCollectionTemplateResource().getCollectionTemplate(collectionConfiguration.getCollectionTemplateId());
                    if (collectionTemplate == null) {
                        return ExceptionUtils.toResponse("cannotFindCollectionTemplate", new HashMap<String, String>() {{
                            put("id", collectionConfiguration.getCollectionTemplateId());
                        }}, Response.Status.BAD_REQUEST);
                    }

                    EccProfileModel eccProfile = schedulerApplication.getEccProfileResource().getEccProfile(collectionTemplate.getEccProfileId());
                    if (eccProfile == null) {
                        return ExceptionUtils.toResponse("cannotFindEccProfile", new HashMap<String, String>() {{
                            put("id", collectionTemplate.getEccProfileId());
                        }}, Response.Status.BAD_REQUEST);
                    }
                }
            }
        }

        // Ensure that all the Administrators are compatible with the way Legal Hold is configured.
        if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getAdministratorIds())) {
            return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
        }
        // Ensure that all the Custodians are compatible with the way Legal Hold is configured.
        if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getCustodianIds())) {
            return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
        }
        // Ensure that all the Administrators and Custodians are valid users.
        Response errorResponse = validateAdministratorAndCustodianUsers(legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds());
        if (errorResponse != null) {
            return errorResponse;
        }

        // Generate the unique legal hold ID and populate the legal hold information.
        String legalHoldId = UUID.randomUUID().toString();
        // The ID is a random UUID, so a client-supplied ID is never used.
        LegalHold legalHold = new LegalHold(legalHoldSubmission);
        legalHold.setId(legalHoldId);
        legalHold.setDefaults();
        // State is set after setDefaults, so a new hold always starts in DRAFT.
        legalHold.setState(LegalHoldState.DRAFT);
        legalHold.setTaskDone();

        // One UTC millisecond timestamp serves as both the created date and the audit event time,
        // so the two always match.
        long createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
        legalHold.setCreatedDate(createdDate);
        legalHold.setCreatedBy(user.getName());

        // Add the legal hold to the configuration database.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHold(legalHold);

        // Add the legal hold in the local cache.
        legalHolds.put(legalHoldId, legalHold);

        // Add the audit event for adding the legal hold.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), legalHoldId, createdDate, user.getName(), EventType.Type.LEGAL_HOLD_ADDED, "", (request != null) ? request.getRemoteAddr() : "N/A"));

        // Tracked before participants are added, so only the legal hold itself is counted at this
        // point.
        trackLegalHoldUtilization(legalHold);

        // Holds both roles for the database write and policy update. A separate list keeps
        // custodians only, for the custodian webhook and the created event.
        List<LegalHoldParticipation> legalHoldParticipations = new ArrayList<>();
        List<LegalHoldParticipation> custodiansAdded = new ArrayList<>();
        // Add the administrators and custodians to the legal hold.
        for (String administratorId : legalHoldSubmission.getAdministratorIds()) {
            LegalHoldParticipation legalHoldParticipation = new LegalHoldParticipation(legalHoldId, administratorId, LegalHoldRole.ADMINISTRATOR);
            legalHoldParticipations.add(legalHoldParticipation);
        }
        for (String custodianId : legalHoldSubmission.getCustodianIds()) {
            LegalHoldParticipation legalHoldParticipation = new LegalHoldParticipation(legalHoldId, custodianId, LegalHoldRole.CUSTODIAN);
            legalHoldParticipations.add(legalHoldParticipation);
            custodiansAdded.add(legalHoldParticipation);
        }
        // Add the administrators and custodians information into the configuration database.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(legalHoldParticipations);

        // Update the implicit policies for the new legal hold.
        updateLegalHoldImplicitPolicies(legalHoldId, legalHoldParticipations);

        // Reset the legal hold cache and notices for the legal holds in the cache so that they are updated with the new information.
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

        // Ensure that the user has the appropriate permissions for the newly added legal hold.
        LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

        // Trigger the webhook for the legal hold added event.
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ADDED, eventResult, user.getName());

        // The custodians webhook fires only when at least one custodian was added. An empty
        // custodian list sends just the added event.
        if (custodiansAdded.size() > 0) {
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(custodiansAdded), user.getName());
        }

        // Trigger the legal hold created event for the new legal hold.
        schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(LegalHoldEvent.LEGAL_HOLD_CREATED, legalHold, custodiansAdded);

        // Ensure that the user has the appropriate permissions for the added legal hold.
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = "Legal Hold",
            operationId = "UpdateLegalHold",
            summary = "Update Legal Hold",
            description = "Update the legal hold with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated legal hold",
                            content = @Content(schema = @Schema(implementation = LegalHold.class))
                    ),
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}")
    @PUT
    public Response updateLegalHold(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request,
                                    @PathParam("legalHoldId") String legalHoldId,
                                    @Parameter(description = "The information to update the legal hold with", schema = @Schema(implementation = LegalHoldSubmission.class)) LegalHoldSubmission legalHoldSubmission) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // Only the permissions from this result are used for validation. It is overwritten with
        // the updated hold's permissions after a successful update.
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

        // Validation uses the permissions computed on the stored legal hold before any change is
        // applied. A null response means the update may proceed.
        Response errorResponse = validateLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, result.getUserPermissions());
        if (errorResponse != null) {
            return errorResponse;
        }

        // Ensure that the legal hold is not currently running a command.
        if (isLegalHoldCommandInProgress(originalLegalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }

        try {
            // Perform the update of the legal hold.
            performLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, (request != null) ? request.getRemoteAddr() : "N/A");

            // Ensure that the user has the appropriate permissions for the legal hold.
            LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            // Trigger the webhook for the legal hold modified event.
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_MODIFIED, eventResult, user.getName());

            trackLegalHoldUtilization(originalLegalHold);
            // Reads the state after the update has been applied, so notice utilization is tracked
            // only when the updated hold is ACTIVE.
            if (originalLegalHold.getState().equals(LegalHoldState.ACTIVE)) {
                trackLegalHoldNoticesUtilization(originalLegalHold);
            }

            // Ensure that the user has the appropriate permissions for the updated legal hold.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            // Update the legal hold's implicit policies.
            updateLegalHoldImplicitPolicies(legalHoldId);

            // Reset the legal hold cache and notices for the legal holds in the cache so that they are updated with the new information.
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            // Same cache resets as on add: the whole list, plus this hold and its notices.
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } finally {
            // Runs on every exit from the try block, including exceptions, so the legal hold is
            // never left marked busy after this update. The early return for a command already in
            // progress sits outside the try, so that case leaves the other command's flag alone.
            originalLegalHold.setCommandInProgress(false);
        }
    }


}
