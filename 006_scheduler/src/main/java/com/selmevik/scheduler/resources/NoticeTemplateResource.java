package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.notice.FormElementType;
import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplateSubmission;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.NoticeUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

/**
 * The {@link NoticeTemplateResource} manages all calls for
 * the Notice Templates resource object.
 */
@Path("/v1/scheduler/resources/noticeTemplate")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NoticeTemplateResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NoticeTemplateResource.class);

    /**
     * The default Notice Template resources that will be used to create default Notice Templates for the user.
     */
    private static final String[] defaultNoticeTemplateResources =
            {
                    "/templates/holdNoticeTemplate.json",
                    "/templates/releaseNoticeTemplate.json",
                    "/templates/reminderNoticeTemplate.json",
                    "/templates/escalationNoticeTemplate.json",
                    "/templates/sampleSurveyNoticeTemplate1.json",
                    "/templates/sampleSurveyNoticeTemplate2.json"
            };

    private final SchedulerApplication schedulerApplication;

    /* The Notice Templates by ID */
    private final Map<String, NoticeTemplate> noticeTemplates;

    /**
     * The map starts empty and is filled by initializeNoticeTemplatesFromStore. Templates added
     * through POST are put here as well.
     */
    public NoticeTemplateResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.noticeTemplates = new ConcurrentHashMap<>();
    }

    /**
     * Set the default Notice Templates for the system.
     */
    public void initializeDefaults() {
        LOGGER.info("Setting default Notice Templates");
        for (String noticeTemplateResource : NoticeTemplateResource.defaultNoticeTemplateResources) {
            try (InputStream stream = getClass().getResourceAsStream(noticeTemplateResource)) {
                String templateJson = IOUtils.toString(stream, StandardCharsets.UTF_8);
                NoticeTemplate noticeTemplate = SerializationUtils.fromJson(templateJson, NoticeTemplate.class);
                noticeTemplate.setId(UUID.randomUUID().toString());
                // Each default gets a fresh random ID and is written only to the store, not to the
                // in-memory map. It becomes visible once initializeNoticeTemplatesFromStore reads
                // the store.
                schedulerApplication.getSchedulerConfigurationDao().addNoticeTemplate(noticeTemplate);
            } catch (Exception e) {
                // A missing resource or unparsable JSON is logged and skipped, so one bad default
                // does not stop the others from loading.
                LOGGER.error("Error setting default Notice Template: " + noticeTemplateResource, e);
            }
        }
    }

    /**
     * Initialize all Notice Templates from the store.
     */
    public void initializeNoticeTemplatesFromStore() {
        LOGGER.info("Initializing Notice Templates from store");
        List<NoticeTemplate> noticeTemplates = schedulerApplication.getSchedulerConfigurationDao().getNoticeTemplates();
        for (NoticeTemplate template : noticeTemplates) {
            // The template is indexed before its version is repaired. The map and the store
            // therefore hold the same object.
            this.noticeTemplates.put(template.getId(), template);
            // Fix versions if needed
            if (template.getVersion() == null || template.getVersion().length() == 0) {
                // A null or empty version is replaced and then written back to the store.
                template.resetVersion();
                schedulerApplication.getSchedulerConfigurationDao().updateNoticeTemplate(template);
            }
            // Fix data upload default model naming pattern
            if (template.getSurveyFormOptions() != null) {
                for (FormOption formOption : template.getSurveyFormOptions()) {
                    if (formOption.getType() == FormElementType.DATA_UPLOAD &&
                            formOption.getModelNamingPattern() == null) {
                        // Data upload options without a naming pattern get this default in memory
                        // only. It is not written back unless the version repair above also saves
                        // the template.
                        formOption.setModelNamingPattern("{custodian_name} - Files");
                    }
                }
            }
        }
    }

    /**
     * Get the Notice Template with the given ID.
     *
     * @param noticeTemplateId The ID of the Notice Template
     * @return The notice template or null if not found
     */
    public NoticeTemplate getNoticeTemplate(String noticeTemplateId) {
        // Returns null for an unknown ID. The HTTP handlers turn that into a 404 with the ID in
        // the message.
        return noticeTemplateId == null ? null : this.noticeTemplates.get(noticeTemplateId);
    }

    /**
     * HTTP GET request for getting notice templates survey form options.
     *
     * @param user                  The authenticated user for the request
     * @param noticeTemplateId      The ID of the notice template
     * @param noticeTemplateVersion The version of the notice template
     */
    @Operation(tags = "Resources", operationId = "GetNoticeTemplatesSurveyFormOptions",
            summary = "Get Notice Templates Survey Form Options",
            description = "Get the list of notice templates survey form options",
            responses = @ApiResponse(description = "The list of notice templates survey form options",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FormOption.class))))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{noticeTemplateId}/surveyFormOptions/{noticeTemplateVersion}")
    @GET
    public Response getNoticeTemplateSurveyFormOptions(@Parameter(hidden = true) @Auth BearerUser user,
                                                       @Parameter(description = "The ID of the notice template") @PathParam("noticeTemplateId")
                                                       String noticeTemplateId,
                                                       @Parameter(description = "The version of the notice template") @PathParam("noticeTemplateVersion")
                                                       String noticeTemplateVersion) {

        // Assert correct module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Look up the resource and see if it matches the Notice Template we are looking for (ignore version for now, optimistically assume matches).
        Object noticeTemplate = getNoticeTemplate(noticeTemplateId);

        // Make sure we are looking for the correct version of the notice.
        if (noticeTemplate != null) {
            // A stored template whose version differs from the requested one is dropped here, so
            // the lookup falls back to the notices created from that version. Once an update
            // resets the version, requests for the old version are answered from the notices.
            if (!((NoticeTemplate) noticeTemplate).getVersion().equals(noticeTemplateVersion)) {
                noticeTemplate = null;
            }
        }

        // If Notice Template not found look at the notices.
        if (noticeTemplate == null) {
            // This labeled block lets the break end the search at the first matching notice. Later
            // matches are never seen.
            out:
            {
                for (Notice notice : schedulerApplication.getNoticeResource().getNotices()) {
                    NoticeConfiguration configuration = notice.getConfiguration();
                    if (configuration != null && configuration.getNoticeId() != null) {
                        // Match on the template ID and template version.
                        if (noticeTemplateId.equals(configuration.getNoticeTemplateId()) &&
                                noticeTemplateVersion.equals(configuration.getNoticeTemplateVersion())) {
                            // The matching notice stands in for the template. The final response
                            // casts it to NoticeTemplate and returns its survey form options.
                            noticeTemplate = notice;
                            break out;
                        }
                    }
                }
            }
        }

        // Can't find the resource, return a not found response.
        if (noticeTemplate == null) {
            return ExceptionUtils.toResponse("cannotFindNoticeTemplate",
                    new HashMap<String, String>() {{
                        put("noticeTemplateId", noticeTemplateId);
                    }}, Response.Status.NOT_FOUND);
        }

        // Check the permissions, if user has read permissions the notice template is returned.  User does not need MODIFY permissions.
        Set<Permission> noticePermissions;
        // Notice is tested first so the Notice overload of setUserPermissions is used when the
        // match came from the notices. Either way the caller only needs VIEW, not MODIFY.
        if (noticeTemplate instanceof Notice) {
            noticePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, (Notice) noticeTemplate).getUserPermissions();
        } else {
            noticePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, (NoticeTemplate) noticeTemplate).getUserPermissions();
        }
        if (!noticePermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Return the survey form options.
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(((NoticeTemplate) noticeTemplate).getSurveyFormOptions()).build();
    }

    /**
     * HTTP GET request for getting notice templates.
     *
     * @param user    The authenticated user for the request
     * @param request Information about the REST request
     */
    @Operation(tags = "Resources", operationId = "GetNoticeTemplates",
            summary = "Get Notice Templates",
            description = "Get the list of notice templates",
            responses = @ApiResponse(description = "The list of notice templates",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = NoticeTemplate.class))))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getNoticeTemplates(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context HttpServletRequest request) {

        // Assert correct module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Return the cached response if the client version matches the current cache version.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICE_TEMPLATES, "");
        try {
            // A CacheException means the client's cached copy cannot be reused, so the list is
            // rebuilt below.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());

        } catch (CacheException e) {

            // Iterate over the notice templates and find only the ones that fully match authenticated user - user has Permission.VIEW
            List<NoticeTemplate> viewableNoticeTemplates = new ArrayList<>();
            for (NoticeTemplate noticeTemplate : noticeTemplates.values()) {
                // Permissions are evaluated per user, which is why the list is filtered here
                // rather than cached once for everyone. It is also why the ETag below carries the
                // short session ID.
                NoticeTemplate result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeTemplate);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    viewableNoticeTemplates.add(result);
                }
            }
            // Order the notice templates by case insensitive name.
            viewableNoticeTemplates.sort(Comparator.comparing(NoticeTemplate::getName, String.CASE_INSENSITIVE_ORDER));

            // Return only the view-able notice templates to informed user.  Add the short session ID to the hash so every session can have their own ETag.
            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(viewableNoticeTemplates).build();
        }
    }

    /**
     * HTTP POST request for notice template.
     *
     * @param user           The authenticated user for the request
     * @param noticeTemplate The notice template to add
     */
    @Operation(tags = "Resources", operationId = "AddNoticeTemplate",
            summary = "Add Notice Template",
            description = "Add a new notice template",
            responses = {
                    @ApiResponse(description = "The notice template that was added",
                            content = @Content(schema = @Schema(implementation = NoticeTemplate.class))),
                    @ApiResponse(responseCode = "400", description = "A notice template with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addNoticeTemplate(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(description = "The notice template to create",
                                              schema = @Schema(implementation = NoticeTemplateSubmission.class)) NoticeTemplate noticeTemplate) {

        // Assert correct module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Assert CORPORATE or higher
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        // Check if user has permissions to add a notice template.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Holding MODIFY on either the general resources scope or the all-notice-templates scope
        // is enough to create a template.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // See if Notice Template by same name exists.
        String name = noticeTemplate.getName();
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("noticeTemplateNameMissing", Response.Status.BAD_REQUEST);
        }
        // The trimmed name is used both for the duplicate check and as the stored name.
        name = name.trim();
        for (NoticeTemplate template : this.noticeTemplates.values()) {
            // Every existing template is checked by name, whatever ID was submitted, because any
            // submitted ID is replaced by a new UUID before saving.
            // Names are compared ignoring case, so "Hold Notice " conflicts with an existing "hold
            // notice".
            if (name.equalsIgnoreCase(template.getName())) {
                return ExceptionUtils.toResponse("noticeTemplateNameExists", Response.Status.BAD_REQUEST);
            }
        }
        noticeTemplate.setName(name);

        // Make sure subject is not missing.
        String subject = noticeTemplate.getSubject();
        if (subject == null || subject.trim().length() == 0) {
            return ExceptionUtils.toResponse("noticeSubjectMissing", Response.Status.BAD_REQUEST);
        }

        // Normalize the parameters and fail if built-in parameter used.
        if (noticeTemplate.getParameters() != null) {
            // Parameters are normalized before the built-in check, so the check sees the names
            // exactly as they will be stored.
            noticeTemplate.setParameters(schedulerApplication.getNoticeUtils().normalizeParameters(noticeTemplate.getParameters()));
            for (String parameterName : noticeTemplate.getParameters().keySet()) {
                if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
                    return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
                        put("parameter", parameterName);
                    }}, Response.Status.BAD_REQUEST);
                }
            }
        }

        // Remove any blank allowed values.
        if (noticeTemplate.getSurveyFormOptions() != null) {
            for (FormOption option : noticeTemplate.getSurveyFormOptions()) {
                if (option.getAllowedValues() != null) {
                    // Entries that are null or whitespace-only are removed in place. For example,
                    // ["Yes", " ", null] becomes ["Yes"].
                    option.getAllowedValues().removeIf(v -> v == null || v.trim().length() == 0);
                }
            }
        }

        // Template looks good, assign an Id, set version and add to the template store.
        String noticeTemplateId = UUID.randomUUID().toString();
        // The ID and version are set before the store write, and the template enters the map only
        // after that write. If the store call throws, the map is unchanged.
        noticeTemplate.setId(noticeTemplateId);
        noticeTemplate.resetVersion();
        schedulerApplication.getSchedulerConfigurationDao().addNoticeTemplate(noticeTemplate);
        this.noticeTemplates.put(noticeTemplateId, noticeTemplate);

        // Add the user permissions and return information on the notice template.
        NoticeTemplate result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeTemplate);

        // reset the notice templates cache.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATES, "");

        // The cache was reset above, so earlier ETags for the list no longer match and the next
        // GET rebuilds it.
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result).build();
    }

    /**
     * HTTP PUT request for updating a notice template.
     *
     * @param user               The authenticated user for the request
     * @param noticeTemplateId   The ID of the notice template to update
     * @param updateNoticeTemplate The information used to update the notice template
     */
    @Operation(tags = "Resources", operationId = "UpdateNoticeTemplate",
            summary = "Update Notice Template",
            description = "Update the notice template with the specified ID",
            responses = @ApiResponse(description = "The updated notice template",
                    content = @Content(schema = @Schema(implementation = NoticeTemplate.class)))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{noticeTemplateId}")
    @PUT
    public Response updateNoticeTemplate(@Parameter(hidden = true) @Auth BearerUser user,
                                         @Parameter(description = "The ID of the notice template to update") @PathParam("noticeTemplateId") String noticeTemplateId,
                                         @Parameter(description = "The information to update the notice template with",
                                                 schema = @Schema(implementation = NoticeTemplateSubmission.class)) NoticeTemplate updateNoticeTemplate) {

        // Assert correct module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Assert CORPORATE or higher
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        // Look up the resource, if not found return a not found response.
        NoticeTemplate originalNoticeTemplate = getNoticeTemplate(noticeTemplateId);
        if (originalNoticeTemplate == null) {
            return ExceptionUtils.toResponse("cannotFindNoticeTemplate",
                    new HashMap<String, String>() {{
                        put("noticeTemplateId", noticeTemplateId);
                    }}, Response.Status.NOT_FOUND);

        }

        // If user does not have modify permissions return 403.
        Set<Permission> noticeTemplatePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNoticeTemplate).getUserPermissions();
        if (!noticeTemplatePermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // See if Notice Template by same name exists.
        String name = updateNoticeTemplate.getName();
        // A null name leaves the name unchanged and skips the duplicate check. The template being
        // updated is excluded from the check, so renaming to its own name succeeds.
        if (name != null) {
            for (NoticeTemplate template : this.noticeTemplates.values()) {
                // If names match but ID's don't then error
                if (template.getId().equals(noticeTemplateId)) {
                    continue;
                }
                if (name.trim().equalsIgnoreCase(template.getName())) {
                    return ExceptionUtils.toResponse("noticeTemplateNameExists", Response.Status.BAD_REQUEST);
                }
            }
        }

        // Normalize the parameters and fail if built-in parameter used.
        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = updateNoticeTemplate.getParameters();
        // Every check that can reject the request runs before originalNoticeTemplate is changed. A
        // rejected update therefore leaves the template as it was.
        if (parameters != null) {
            parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);
            for (String parameterName : parameters.keySet()) {
                if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
                    return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
                        put("parameter", parameterName);
                    }}, Response.Status.BAD_REQUEST);
                }
            }
            // The parameter map replaces the old one wholesale rather than being merged.
            // originalNoticeTemplate is the instance held in noticeTemplates, so the change is
            // visible at once without another put.
            originalNoticeTemplate.setParameters(parameters);
        }

        // Remove any blank allowed values and save.
        List<FormOption> surveyFormOptions = updateNoticeTemplate.getSurveyFormOptions();
        if (surveyFormOptions != null) {
            for (FormOption option : surveyFormOptions) {
                if (option.getAllowedValues() != null) {
                    option.getAllowedValues().removeIf(v -> v == null || v.trim().length() == 0);
                }
            }
            // The survey form options also replace the old list wholesale. Blank allowed values
            // are removed first, the same as on creation.
            originalNoticeTemplate.setSurveyFormOptions(surveyFormOptions);
        }

        // Apply all the other changes and save the notice template.
        // Name can be changed to the same name.
        if (name != null && name.trim().length() > 0) {
            // A blank name is ignored instead of rejected, so the existing name is kept.
            originalNoticeTemplate.setName(name.trim());
        }
        NoticeType type = updateNoticeTemplate.getType();
        if (type != null) {
            originalNoticeTemplate.setType(type);
        }
        String description = updateNoticeTemplate.getDescription();
        if (description != null) {
            originalNoticeTemplate.setDescription(description); // can be blank string
        }
        Boolean enabled = updateNoticeTemplate.getEnabled();
        if (enabled != null) {
            originalNoticeTemplate.setEnabled(enabled);
        }
        String subject = updateNoticeTemplate.getSubject();
        // A blank subject is ignored, keeping the existing one. A non-blank subject is stored as
        // sent, without trimming.
        if (subject != null && subject.trim().length() > 0) {
            originalNoticeTemplate.setSubject(subject);
        }
        String message = updateNoticeTemplate.getMessage();
        if (message != null) {
            originalNoticeTemplate.setMessage(message);
        }

        // Reset the version since we are updating.
        originalNoticeTemplate.resetVersion();

        // Write out the original notice template with all the changes.
        schedulerApplication.getSchedulerConfigurationDao().updateNoticeTemplate(originalNoticeTemplate);

        // Add the user permissions and return information on the notice template.
        NoticeTemplate result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNoticeTemplate);

        // reset the notice templates cache.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATES, "");
        // Both the list cache and this template's own cache entry are reset, because the version
        // and content have changed.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATE, noticeTemplateId);

        // The response carries the caller's permissions on the updated template.
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result).build();
    }

    /**
     * HTTP DELETE request for deleting a notice template.
     *
     * @param user             The authenticated user for the request
     * @param noticeTemplateId The ID of the notice template to delete
     */
    @Operation(tags = "Resources", operationId = "DeleteNoticeTemplate",
            summary = "Delete Notice Template",
            description = "Delete the notice template with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find notice template with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{noticeTemplateId}")
    @DELETE
    public Response deleteNoticeTemplate(@Parameter(hidden = true) @Auth BearerUser user, @PathParam("noticeTemplateId") String noticeTemplateId) {

        // Assert correct module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Assert CORPORATE or higher
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        // Look up the resource, if not found return a not found response.
        NoticeTemplate originalNoticeTemplate = getNoticeTemplate(noticeTemplateId);
        if (originalNoticeTemplate == null) {
            return ExceptionUtils.toResponse("cannotFindNoticeTemplate",
                    new HashMap<String, String>() {{
                        put("noticeTemplateId", noticeTemplateId);
                    }}, Response.Status.NOT_FOUND);
        }

        // If user does not have modify permissions return 403.
        Set<Permission> noticeTemplatePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNoticeTemplate).getUserPermissions();
        if (!noticeTemplatePermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // If notice template is in use return error - cannot delete notice templates that have been used
        // to configure legal holds.
        boolean templateIsUsedInLegalHold = this.schedulerApplication.getLegalHoldResource().getLegalHolds().stream().anyMatch(legalHold -> {
            // The hold, release and every survey configuration of each legal hold are gathered.
            // Any one of them pointing at this template blocks the delete.
            List<NoticeConfiguration> configurations = new ArrayList<>();
            configurations.add(legalHold.getHoldNoticeConfiguration());
            configurations.add(legalHold.getReleaseNoticeConfiguration());
            configurations.addAll(legalHold.getSurveyNoticeConfigurations().values());
            for (NoticeConfiguration configuration : configurations) {
                // Null configurations, such as a hold without a release notice, are skipped.
                if (configuration != null) {
                    // The call is made on the path ID, so a configuration with a null template ID
                    // simply does not match.
                    if (noticeTemplateId.equals(configuration.getNoticeTemplateId())) {
                        return true;
                    }
                }
            }
            return false;
        });
        // Deletion is refused while any legal hold still uses the template, and nothing has been
        // removed at this point.
        if (templateIsUsedInLegalHold) {
            return ExceptionUtils.toResponse("cannotDeleteUsedNoticeTemplate", Response.Status.BAD_REQUEST);
        }

        // Template is not in use, delete the template and return success.
        schedulerApplication.getSchedulerConfigurationDao().deleteNoticeTemplate(noticeTemplateId);
        // The template is removed from the store first, then from the in-memory map.
        this.noticeTemplates.remove(noticeTemplateId);

        // reset the notice templates cache.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATES, "");
        // Both cache keys are reset so neither the list nor a cached copy of this template
        // outlives the delete.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_TEMPLATE, noticeTemplateId);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("noticeTemplateDeleted")).build();
    }

}
