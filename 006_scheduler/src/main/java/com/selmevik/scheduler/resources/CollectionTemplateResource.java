/*
 * Serves the REST endpoints that list, add, update and delete collection templates. An in-memory
 * map of templates keyed by id is the working copy, and the scheduler configuration DAO holds the
 * stored copy. initializeCollectionTemplatesFromStore fills the map from the DAO, and each change
 * is made on the map first and then written through to the DAO. Each HTTP endpoint checks the
 * scheduler module licence, then the caller's permissions through the security policy utility,
 * which also stamps per-user permissions on the templates it returns. Successful changes fire a
 * webhook event, write an audit event and reset the template response cache keys.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplateSubmission;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/collections/templates")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CollectionTemplateResource 
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CollectionTemplateResource.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Gives access to the configuration and audit DAOs, the licence and security policy utilities,
	 * the webhook worker and the ECC profile and legal hold resources.
	 */
	private SchedulerApplication schedulerApplication;

	/**
	 * Shared by all the methods here, keyed by template id. Iteration follows the ascending string
	 * order of the ids, not insertion or creation order.
	 */
	private Map<String, CollectionTemplate> collectionTemplates;

	public CollectionTemplateResource(SchedulerApplication schedulerApplication)
	{
		this.schedulerApplication = schedulerApplication;
		
		// A sorted concurrent map keyed by template id. It stays empty until
		// initializeCollectionTemplatesFromStore runs.
		this.collectionTemplates = new ConcurrentSkipListMap<>();
	}

	/**
	 * Must run before the endpoints are useful, since the constructor leaves the map empty.
	 */
	public void initializeCollectionTemplatesFromStore() 
	{
		LOGGER.info("Initializing Collection Templates from store");

		List<CollectionTemplate> templates = schedulerApplication.getSchedulerConfigurationDao().getCollectionTemplates();

		// A new map is built and then assigned, so the previous entries are dropped rather than
		// merged. If the store returns two templates with the same id, the later one in the list
		// wins because put overwrites. An empty list leaves an empty map.
		this.collectionTemplates = new ConcurrentSkipListMap<String, CollectionTemplate>();

		for(CollectionTemplate t : templates)
			collectionTemplates.put(t.getId(), t);
	}

	/**
	 * Returns the templates the user may view, each with its user permissions set. The list
	 * follows the map's id order, so for ids "a1" and "b2" the template "a1" comes first. An empty
	 * map gives an empty list.
	 */
	public List<CollectionTemplate> getCollectionTemplatesVisibleByUser(BearerUser user)
	{
		List<CollectionTemplate> allowedTemplates = new ArrayList<>();

		for(CollectionTemplate template : collectionTemplates.values())
		{
			CollectionTemplate t = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, template);

			if (t.getUserPermissions().contains(Permission.VIEW))
				allowedTemplates.add(t);
		}

		return allowedTemplates;
	}
	
	/**
	 * The null check keeps null away from the map's get, which throws for a null key under natural
	 * ordering.
	 */
	public CollectionTemplate getCollectionTemplate(String collectionTemplateId)
	{
		if (collectionTemplateId != null)
			return this.collectionTemplates.get(collectionTemplateId);

		// A null id and an unknown id both give null, so callers cannot tell the two apart.
		return null;
	}

	@Operation(
		tags = "Collection Templates",
		operationId = "GetCollectionTemplates",
		summary = "Get Collection Templates",
		description = "Get the list of collection templates",
		responses = {@ApiResponse(description = "The list of collections", content = @Content(array = @ArraySchema(schema = @Schema(implementation = CollectionTemplate.class))))}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response getCollectionTemplates(@Parameter(hidden = true) @Auth BearerUser user,
										   @Parameter(hidden = true) @Context HttpServletRequest request)
	{
		// The licence is asserted before the map is read.
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		List<CollectionTemplate> allowedCollectionTemplates = new ArrayList<CollectionTemplate>();

		// Note: this is not scalable, as it requires iterating through all items in memory.
		// If there are large amounts of collection templates, we may need to do pagination on the DAO level.
		for(CollectionTemplate collectionTemplate : collectionTemplates.values())
		{
			// Permissions are worked out per caller, so two users can get different lists and
			// therefore different hashes and ETags.
			CollectionTemplate t = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collectionTemplate);

			if (t.getUserPermissions().contains(Permission.VIEW))
				allowedCollectionTemplates.add(t);
		}

		// Sort by creation time because the map iterates by random UUID id, not by age. The
		// same visible set then always gives the same order and the same hash.
		allowedCollectionTemplates.sort(Comparator.comparing(CollectionTemplate::getCreatedDate));

		// The hash of the sorted, filtered list is the cache key and also the ETag. If getResponse
		// throws CacheException, the empty catch falls through to building a full 200 response
		// below.
		String lastHash = ResponseCache.getInstance().hashObject(allowedCollectionTemplates);

		try
		{
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}
		catch (CacheException e) { /* Dirty, resource modified */}

		// The ETag header carries the same hash that was used for the cache lookup.
		return Response.status(Response.Status.OK)
				.header("ETag", lastHash)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(allowedCollectionTemplates)
				.build();
	}
	
	@Operation(
		tags = "Collection Templates",
		operationId = "AddCollectionTemplate",
		summary = "Add Collection Template",
		description = "Add a new Collection Template",
		responses = 
		{
			@ApiResponse(description = "The collection template that was added", content = @Content(schema = @Schema(implementation = CollectionTemplateSubmission.class))),
			@ApiResponse(responseCode = "400", description = "A collection template with the same name already exists")
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addCollectionTemplate(@Parameter(hidden = true) @Auth BearerUser user,
										  @Parameter(hidden = true) @Context HttpServletRequest request,
										  @Parameter(description = "The collection template to add", schema = @Schema(implementation = CollectionTemplateSubmission.class)) CollectionTemplate collectionTemplate)
	{
		// Adding needs both the scheduler module licence and at least the CORPORATE edition.
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		this.schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

		// The caller's identifiers are checked for CREATE against a set that holds the built-in
		// resources scope and the all-collection-templates scope.
		Set<Identifier> resourceIdentifier = new HashSet<Identifier>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES));

		if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.CREATE))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
	
		// The required fields are checked in order, and the first failure decides the message key.
		// Name, ECC profile id and ECC configuration id are trimmed before the length test, so "
		// " is rejected like an empty value. Collection type and log strategy only need to be
		// present.
		if (collectionTemplate.getName() == null || collectionTemplate.getName().trim().length() == 0)
			return ExceptionUtils.toResponse("errorAddingCollectionTemplate", null, Response.Status.BAD_REQUEST);

		if (collectionTemplate.getEccProfileId() == null || collectionTemplate.getEccProfileId().trim().length() == 0)
			return ExceptionUtils.toResponse("errorAddingCollectionTemplateEccProfile", null, Response.Status.BAD_REQUEST);

		if (collectionTemplate.getEccConfigurationId() == null || collectionTemplate.getEccConfigurationId().trim().length() == 0)
			return ExceptionUtils.toResponse("errorAddingCollectionTemplateConfiguration", null, Response.Status.BAD_REQUEST);

		if (collectionTemplate.getCollectionType() == null)
			return ExceptionUtils.toResponse("errorAddingCollectionTemplateType", null, Response.Status.BAD_REQUEST);

		if (collectionTemplate.getLogStrategy() == null)
			return ExceptionUtils.toResponse("errorAddingCollectionTemplateLogStrategy", null, Response.Status.BAD_REQUEST);

		// The duplicate check uses String.equals on the names as sent, so it is case-sensitive and
		// untrimmed. "Alpha" and "alpha" can both exist, and "Alpha " does not clash with "Alpha".
		for(CollectionTemplate existingTemplate : this.collectionTemplates.values())
		{
			if (existingTemplate.getName().equals(collectionTemplate.getName()))
				return ExceptionUtils.toResponse("collectionTemplateSameNameExists", null, Response.Status.BAD_REQUEST);
		}
	
		// Only ECC templates must name an existing ECC profile that the caller may view. For other
		// types the profile id only needs to be non-blank.
		if(collectionTemplate.getCollectionType() == CollectionType.ECC)
		{
			EccProfileModel eccProfileModel = schedulerApplication.getEccProfileResource().getEccProfile(collectionTemplate.getEccProfileId());

			if (eccProfileModel == null)
				return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
					put("eccProfileId", collectionTemplate.getEccProfileId());
				}}, Response.Status.BAD_REQUEST);

			Set<Identifier> eccResourceIdentifier = new HashSet<Identifier>();
			eccResourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			eccResourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
			eccResourceIdentifier.add(new Identifier(IdentifierType.ECC_PROFILE_ID, collectionTemplate.getEccProfileId()));

			// To create an ECC collection, user must have CREATE permission on collection, and VIEW on assigned ECC profile
			if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), eccResourceIdentifier, Permission.VIEW))
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
		}
		
		// The server always assigns a fresh random id, which overwrites any id in the request
		// body. The created date is the current UTC time in epoch milliseconds, and the
		// last-state-changed date starts equal to it.
		collectionTemplate.setId(UUID.randomUUID().toString());
		collectionTemplate.setCreatedBy(user.getName());
		collectionTemplate.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
		collectionTemplate.setLastStateChangedDate(collectionTemplate.getCreatedDate());

		// Permissions are worked out on the new template before it is stored. A non-system caller
		// who could create it but would not hold MODIFY on it is refused with 403, and nothing
		// reaches the map or the DAO. A SystemBearerUser skips this check.
		CollectionTemplate result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collectionTemplate);
	
		if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);

		// The map entry comes from the permission-stamped result, while the DAO is given the
		// submitted template object.
		this.collectionTemplates.put(result.getId(), result);
		
		this.schedulerApplication.getSchedulerConfigurationDao().addCollectionTemplate(collectionTemplate);

		this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_TEMPLATE_ADDED, result, user.getName());

		// The audit event records the template id, the UTC time, the user and the remote address.
		// The address is "N/A" when no request is available.
		this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
				result.getId(),
				new DateTime(DateTimeZone.UTC).getMillis(),
				user.getName(),
				EventType.Type.COLLECTION_TEMPLATE_ADDED,
				"",
				request != null ? request.getRemoteAddr() : "N/A"));

		// Only the list key is reset, because no per-template entry can exist yet for a new id.
		ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_TEMPLATES, "");

		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(result)
					   .build();
	}

	@Operation(
		tags = "Collection Templates",
		operationId = "UpdateCollectionTemplate",
		summary = "Update Collection Template",
		description = "Update the collection template with the specified ID",
		responses = {@ApiResponse(description = "The updated collection template", content = @Content(schema = @Schema(implementation = CollectionTemplateSubmission.class)))}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{collectionTemplateId}")
	@PUT
	public Response updateCollectionTemplate(@Parameter(hidden = true) @Auth BearerUser user,
											@Parameter(hidden = true) @Context HttpServletRequest request,
											@Parameter(description = "The ID of the collection template to update") @PathParam("collectionTemplateId") String collectionTemplateId,
											@Parameter(description = "The information to update the collection template with", schema = @Schema(implementation = CollectionTemplateSubmission.class)) CollectionTemplate collectionTemplate)
	{
		// Updating does not assert an edition, unlike adding.
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// An unknown id returns 404 before any permission check.
		CollectionTemplate originalCollectionTemplate = collectionTemplates.get(collectionTemplateId);

		if (originalCollectionTemplate == null)
			return ExceptionUtils.toResponse("collectionTemplateNotFound", new HashMap<String, String>() {{
				put("collectionTemplateId", collectionTemplateId);
			}}, Response.Status.NOT_FOUND);

		CollectionTemplate result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalCollectionTemplate);

		// MODIFY is needed on the stored template, judged by its current values before any change
		// is applied.
		if (!result.getUserPermissions().contains(Permission.MODIFY))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);

		// A name clash is searched only among other ids, so sending a template's own current name
		// back is allowed.
		if(collectionTemplate.getName() != null)
		{
			for(CollectionTemplate existingTemplate : this.collectionTemplates.values())
			{
				if (!existingTemplate.getId().equals(collectionTemplateId))
				{
					if (collectionTemplate.getName().equals(existingTemplate.getName()))
						return ExceptionUtils.toResponse("collectionTemplateSameNameExists", null, Response.Status.BAD_REQUEST);
				}
			}
		}

		// If we're updating the profile of an ECC-based collection, ensure that user has access to the new profile as well
		if(originalCollectionTemplate.getCollectionType() == CollectionType.ECC)
		{
			// Check new ECC profile IDs for permission
			if(collectionTemplate.getEccProfileId() != null && !collectionTemplate.getEccProfileId().equals(originalCollectionTemplate.getEccProfileId()))
			{
				Set<Identifier> eccResourceIdentifier = new HashSet<Identifier>();
				eccResourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
				eccResourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
				eccResourceIdentifier.add(new Identifier(IdentifierType.ECC_PROFILE_ID, collectionTemplate.getEccProfileId()));

				// To update an ECC collection, user must have MODIFY permission on collection, and VIEW on assigned ECC profile
				if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), eccResourceIdentifier, Permission.VIEW))
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);

				originalCollectionTemplate.setEccProfileId(collectionTemplate.getEccProfileId());
			}

			// (ecc configuration can be null, if editing other attributes)
			if(collectionTemplate.getEccConfigurationId() != null)
				originalCollectionTemplate.setEccConfigurationId(collectionTemplate.getEccConfigurationId());
		}

		// Fields left null in the body keep their stored values, so a body with only a description
		// changes only the description. These edits change the map's object in place, before the
		// DAO write.
		if(collectionTemplate.getName() != null)
			originalCollectionTemplate.setName(collectionTemplate.getName());

		if(collectionTemplate.getDescription() != null)
			originalCollectionTemplate.setDescription(collectionTemplate.getDescription());

		if(collectionTemplate.getLogStrategy() != null)
			originalCollectionTemplate.setLogStrategy(collectionTemplate.getLogStrategy());
		
		// The state-change time is bumped on every accepted update, even if no field changed.
		originalCollectionTemplate.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

		// When the DAO reports zero rows updated, the template is inserted instead, so the stored
		// copy exists after the call either way.
		if (this.schedulerApplication.getSchedulerConfigurationDao().updateCollectionTemplate(originalCollectionTemplate) == 0)
			this.schedulerApplication.getSchedulerConfigurationDao().addCollectionTemplate(originalCollectionTemplate);

		// Both the list key and this template's own key are reset, since either cached response
		// may now hold stale data.
		ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_TEMPLATES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_TEMPLATE, originalCollectionTemplate.getId());
			
		// Permissions are worked out again on the edited template, so the webhook and the response
		// reflect the new values.
		result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalCollectionTemplate);
			
		this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_TEMPLATE_MODIFIED, result, user.getName());

		this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
				result.getId(),
				new DateTime(DateTimeZone.UTC).getMillis(),
				user.getName(),
				EventType.Type.COLLECTION_TEMPLATE_MODIFIED,
				"",
				request != null ? request.getRemoteAddr() : "N/A"));

		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(result)
					   .build();
	}

	@Operation(
		tags = "Collection Templates",
		operationId = "DeleteCollectionTemplate",
		summary = "Delete Collection Template",
		description = "Delete the collection template with the specified ID",
		responses = 
		{
			@ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
			@ApiResponse(responseCode = "404", description = "Cannot find Collection template with the specified ID")
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{collectionTemplateId}")
	@DELETE
	public Response deleteCollectionTemplate(@Parameter(hidden = true) @Auth BearerUser user,
											 @Parameter(hidden = true) @Context HttpServletRequest request,
											 @Parameter(description = "The ID of the collection template to delete") @PathParam("collectionTemplateId") String collectionTemplateId)
	{
		// As in update, a missing id gives 404 and MODIFY on the stored template is required
		// before anything else.
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		CollectionTemplate deletedCollectionTemplate = collectionTemplates.get(collectionTemplateId);

		if (deletedCollectionTemplate == null)
			return ExceptionUtils.toResponse("collectionTemplateNotFound", new HashMap<String, String>() {{
				put("collectionTemplateId", collectionTemplateId);
			}}, Response.Status.NOT_FOUND);

		CollectionTemplate result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedCollectionTemplate);

		if (!result.getUserPermissions().contains(Permission.MODIFY))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);

		// A template cannot be deleted while a legal hold in an editable state references it.
		// Holds with null configurations or in other states are not counted.
		Set<String> legalHoldsThatUseTemplate = new HashSet<>();

		for(LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds())
		{
			Map<String, CollectionConfiguration> collectionConfigurations = legalHold.getCollectionConfigurations();

			if(collectionConfigurations != null)
			{
				if(LegalHold.editableStates.contains(legalHold.getState()))
				{
					for(CollectionConfiguration configuration : collectionConfigurations.values())
					{
						if(collectionTemplateId.equals(configuration.getCollectionTemplateId()))
						{
							legalHoldsThatUseTemplate.add(legalHold.getName());
							// One match is enough to name a hold, so the scan moves on to the next
							// hold.
							break;
						}
					}
				}
			}
		}

		// The refusal lists the blocking hold names joined by newlines; holds "A" and "B" give
		// "A\nB", in whatever order the HashSet yields. Equal names collapse into one entry, and
		// the response carries NOT_FOUND status.
		if(legalHoldsThatUseTemplate.size() > 0)
			return ExceptionUtils.toResponse("collectionTemplateUsedInLegalHoldCollections", new HashMap<String, String>() {{
				put("legalHoldNames", String.join("\n", legalHoldsThatUseTemplate));
			}}, Response.Status.NOT_FOUND);

		// The map entry is removed before the DAO delete, webhook, audit and cache reset. The
		// webhook still receives the permission-stamped copy that was taken before removal.
		this.collectionTemplates.remove(collectionTemplateId);
		
		this.schedulerApplication.getSchedulerConfigurationDao().deleteCollectionTemplate(deletedCollectionTemplate.getId());
		
		this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_TEMPLATE_DELETED, result, user.getName());

		this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
				result.getId(),
				new DateTime(DateTimeZone.UTC).getMillis(),
				user.getName(),
				EventType.Type.COLLECTION_TEMPLATE_DELETED,
				"",
				request != null ? request.getRemoteAddr() : "N/A"));

		ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_TEMPLATES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_TEMPLATE, deletedCollectionTemplate.getId());
		
		// The response body is a translation key rather than the deleted template.
		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(new TranslationResponseStatus("collectionTemplateDeleted"))
					   .build();
	}
}
