package com.selmevik.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.UserImportResult;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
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
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * REST endpoints for legal holds. Each read endpoint serves a cached response when possible and
 * otherwise filters the data by the caller's permissions on the hold.
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
  private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  private final SchedulerApplication schedulerApplication;
  private final Map<String, LegalHold> legalHolds;

  @GET
  @Operation(tags = {"Legal Hold"}, operationId = "GetLegalHolds", summary = "Get Legal Holds", description = "Get legal holds", responses = {
      @ApiResponse(description = "The list of legal holds", content = @Content(array = @ArraySchema(schema = @Schema(implementation = LegalHold.class))))})
  @SecurityRequirement(name = "Bearer_Token")
  public Response getLegalHolds(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request) {
    // Every endpoint checks the scheduler licence before reading any legal hold data.
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLDS, "");

    try {
      // A cached response is returned when one matches this modification time and session. The
      // list is built only when the cache throws CacheException.
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      List<LegalHold> viewableLegalHolds = new ArrayList<>();

      for (LegalHold legalHold : legalHolds.values()) {
        // Add user permissions to the legal hold
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        if (result.canView()) {
          viewableLegalHolds.add(result);
        }
      }

      // Names are compared case-insensitively, so "alpha" sorts before "Beta".
      viewableLegalHolds.sort(Comparator.comparing(LegalHold::getName, String.CASE_INSENSITIVE_ORDER));

      // The ETag combines the modification time with the short session ID. Results are filtered by
      // the caller's permissions, so a response cached for one session is never served to another.
      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(viewableLegalHolds).build();
    }
  }

  @GET
  @Path("/{legalHoldId}/auditLog")
  @Operation(tags = {"Legal Hold"}, operationId = "GetLegalHoldAuditLog", description = "Get Legal Hold Audit Log", summary = "Get legal holds audit log", responses = {
      @ApiResponse(description = "The audit log", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuditEvent.class))))})
  @SecurityRequirement(name = "Bearer_Token")
  public Response getAuditLogs(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    LegalHold originalLegalHold = getLegalHold(legalHoldId);
    if (originalLegalHold == null) {
      // An unknown legal hold ID returns 400 BAD_REQUEST, not 404.
      return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
        {
          put("legalHoldId", legalHoldId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);

    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
      // A caller without VIEW gets 200 with an empty list, not an error.
      if (!legalHold.getUserPermissions().contains(Permission.VIEW)) {
        // Return an empty list if the user cannot view the events
        return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
      }
      List<AuditEvent> auditEvents = schedulerApplication.getAuditLogDao().getAuditEvents(legalHoldId);
      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(auditEvents).build();
    }
  }

  @POST
  @Path("/{legalHoldId}/participations")
  @Operation(tags = {"Legal Hold"}, operationId = "AddLegalHoldParticipations", summary = "Add Legal Hold Participations", description = "Add legal hold participations", responses = {
      @ApiResponse(description = "The custodian import result", content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserImportResult.class))))})
  @SecurityRequirement(name = "Bearer_Token")
  public Response addLegalHoldParticipations(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
      @Parameter(description = "The identifier type") @QueryParam("identifier") String identifierType,
      @Parameter(description = "The identifier type") @QueryParam("role") LegalHoldRole legalHoldRole,
      @Parameter(description = "The list of user identifiers") List<String> userIdentifiers)
          throws IOException {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    LegalHold legalHold = getLegalHold(legalHoldId);
    if (legalHold == null) {
      return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
        {
          put("legalHoldId", legalHoldId);
        }
      }, Response.Status.BAD_REQUEST);
    }
    // Add user permissions to the legal hold
    LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    // Either MODIFY or MANAGE is enough to add participations.
    if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MANAGE)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    // Only accounts whose user service has user sync enabled can be matched. Accounts with no user
    // service ID are never matched by any identifier type.
    Set<String> userSyncEnabledUserServiceIds = schedulerApplication.getUsersResource().getUserSyncEnabledUserServiceIds();
    // Names and emails can be shared by several accounts, so each identifier maps to a set. With
    // "id" every key is unique and each set holds one account. putIfAbsent returns the set already
    // stored for a repeated key, so later accounts join that set.
    Map<String, Set<UserAccount>> identifierToUsers = new HashMap<>();
    // If the identifier query parameter is missing, switching on the null string throws
    // NullPointerException. An unknown type returns an error before anything is written.
    switch (identifierType) {
      case "id":
        Map<String, UserAccount> users = schedulerApplication.getUsersResource().getImmutableUsers();
        for (Map.Entry<String, UserAccount> userEntry : users.entrySet()) {
          if (userEntry.getValue().getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userEntry.getValue().getUserServiceId())) {
            Set<UserAccount> newMapping = new HashSet<>();
            Set<UserAccount> existingMapping = identifierToUsers.putIfAbsent(userEntry.getKey(), newMapping);
            if (existingMapping == null) {
              existingMapping = newMapping;
            }

            existingMapping.add(userEntry.getValue());
          }
        }
        break;
      case "name":
        for (UserAccount userAccount : schedulerApplication.getUsersResource().getImmutableUsers().values()) {
          if (userAccount.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId())) {
            Set<UserAccount> newMapping = new HashSet<>();
            Set<UserAccount> existingMapping = identifierToUsers.putIfAbsent(userAccount.getName(), newMapping);
            if (existingMapping == null) {
              existingMapping = newMapping;
            }

            existingMapping.add(userAccount);
          }
        }
        break;
      case "email":
        for (UserAccount userAccount : schedulerApplication.getUsersResource().getImmutableUsers().values()) {
          // Accounts without an email cannot be matched by email.
          if (userAccount.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId()) && userAccount.hasEmail()) {
            Set<UserAccount> newMapping = new HashSet<>();
            Set<UserAccount> existingMapping = identifierToUsers.putIfAbsent(userAccount.getEmail(), newMapping);
            if (existingMapping == null) {
              existingMapping = newMapping;
            }

            existingMapping.add(userAccount);
          }
        }
        break;
      default:
        return ExceptionUtils.toResponse("unknownIdentifierType");
    }

    String currentDate = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC")).format(
        Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis()));
    // The file name is "<yyyyMMdd> <hold name> (<first 5 characters of the ID>) - Custodian
    // Import.csv", passed through sanitizeFilename. The hold ID must be at least 5 characters
    // long, or substring throws StringIndexOutOfBoundsException.
    String fileName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(currentDate + " " + legalHold.getName() + " (" + legalHold.getId().substring(0, 5) + ") - Custodian Import.csv");
    // The total count is the number of identifiers submitted, including repeats.
    UserImportResult importResult = new UserImportResult(fileName, userIdentifiers.size());

    List<LegalHoldParticipation> newLegalHoldParticipations = new ArrayList<>();

    // Write user import CSV
    try (Writer writer = new StringWriter();
    CSVWriter csvWriter = new CSVWriter(writer)) {
      // The header's first column is the identifier type with its first letter in upper case, for
      // example "email" becomes "Email".
      csvWriter.writeNext(new String[] {identifierType.substring(0, 1).toUpperCase() + identifierType.substring(1), "Status", "Details"});

      // One array is reused for every row. Each row sets all three cells before writeNext writes
      // it out.
      String[] values = new String[3];
      List<String> addedUserIds = new ArrayList<>();
      for (String identifier : userIdentifiers) {
        values[0] = identifier;

        boolean userAdded = false;
        Set<UserAccount> userAccounts = identifierToUsers.get(identifier);
        if (userAccounts != null) {
          // An identifier can match several accounts. Each account is tried in turn until one is
          // added, so at most one participation is created per identifier. A row that adds nobody
          // shows the reason from the last account tried.
          for (UserAccount userAccount : identifierToUsers.get(identifier)) {

            values[2] = null;
            if (userAccount == null) {
              values[2] = iu.getString("LegalHoldResource.UserImport.CustodianNotFound");
            } else if (userAccount.getId() == null) {
              values[2] = iu.getString("LegalHoldResource.UserImport.UserMissingId");
            } else if (userAccount.getUserAccountState() == UserAccountState.DELETED) {
              values[2] = iu.getString("LegalHoldResource.UserImport.UserDeleted");
            } else if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
              switch (legalHoldRole) {
              case ADMINISTRATOR:
                if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                  values[2] = iu.getString("LegalHoldResource.UserImport.ManagedUserAdminRequiresSsoLinks");
                }
                break;
              case CUSTODIAN:
                if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                  values[2] = iu.getString("LegalHoldResource.UserImport.ManagedUserCustodianRequiresSsoLinks");
                }
                break;
              default: // No default handling
                break;
              } 
            } else {
              UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
              if (userService == null) {
                values[2] = iu.getString("LegalHoldResource.UserImport.UserServiceNotFound"); 
              } else {
                switch (legalHoldRole) {
                  case ADMINISTRATOR:
                    // Any value other than Boolean.TRUE, including null, marks the user as not
                    // eligible.
                    if (userService.getUsersEligibleLegalHoldAdministrator() != Boolean.TRUE) {
                      values[2] = iu.getString("LegalHoldResource.UserImport.UserNotEligibleAdmin");
                    }                  
                    break;
                  case CUSTODIAN:
                    if (userService.getUsersEligibleLegalHoldCustodian() != Boolean.TRUE) {
                      values[2] = iu.getString("LegalHoldResource.UserImport.UserNotEligibleCustodian");
                    }
                    break;
                  default: // No default handling
                    break;
                }
              }
            }

            // A null details cell means every eligibility check passed.
            if (values[2] == null) {
              // Check if the user is already assigned to the legal hold
              LegalHoldParticipation participation = schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipation(legalHoldId, userAccount.getId(), legalHoldRole);
              if (participation != null) {
                values[2] = iu.getString("LegalHoldResource.UserImport.CustodianAlreadyPresent");
              } else {
                // Add the details to the lists so it can be added to both participations and the admins list if it is an admin
                participation = new LegalHoldParticipation(legalHoldId, userAccount.getId(), legalHoldRole);
                newLegalHoldParticipations.add(participation);

                userAdded = true;
                values[1] = iu.getString("LegalHoldResource.UserImport.Added");
                // A successful row has an empty details cell.
                values[2] = "";
              }
            }

            if (userAdded) {
              addedUserIds.add(userAccount.getId());
              break;
            } else {
              values[1] = iu.getString("LegalHoldResource.UserImport.NotAdded");
            }
          }
        } else {
          values[1] = iu.getString("LegalHoldResource.UserImport.NotAdded");
          values[2] = iu.getString("LegalHoldResource.UserImport.CustodianNotFound");
        }

        csvWriter.writeNext(values);
      }

      // Update participations with state of custodians added so far
      schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newLegalHoldParticipations);

      importResult.setAddedUserIds(addedUserIds);
      // Failed is the number of submitted identifiers minus those added. For example, 10
      // identifiers with 7 added gives 3 failed. Repeated identifiers each count toward the total.
      importResult.setFailedCount(importResult.getTotalCount() - addedUserIds.size());
      importResult.setCsv(writer.toString());

      // There are new administrators, update
      if (legalHoldRole == LegalHoldRole.ADMINISTRATOR) {
        // Add the administrators to the legal hold
        legalHold.getAdministratorIds().addAll(addedUserIds);
        schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
      }
    }

    // The custodian webhook fires only when at least one custodian was added. For any other role,
    // the modified event and utilization tracking always run, even when nobody was added.
    if (legalHoldRole == LegalHoldRole.CUSTODIAN) {
      // Only trigger if new participations were added
      if (newLegalHoldParticipations.size() > 0) {
        // Notify using webhook
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(newLegalHoldParticipations), user.getName());
      }
    } else {
      LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_MODIFIED, eventResult, user.getName());
      trackLegalHoldUtilization(legalHold);
    }

    // Implicit policies are updated before the cache keys are reset, so the next read is rebuilt
    // after the policy change.
    updateLegalHoldImplicitPolicies(legalHoldId);

    // Reset the IDs for legal holds
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
    // The audit log and participations endpoints also use this cache key, so resetting it makes
    // them rebuild. The collection events key is not reset here.
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);

    return Response.status(Response.Status.OK).entity(importResult).build();
  }

  @GET
  @Path("/{legalHoldId}/participations")
  @Operation(tags = {"Legal Hold"}, operationId = "GetLegalHoldParticipations", summary = "Get Legal Hold Participations", description = "Get participations for a legal hold", responses = {
      @ApiResponse(description = "The participations for a legal hold", content = @Content(schema = @Schema(implementation = LegalHoldParticipations.class)))})
  @SecurityRequirement(name = "Bearer_Token")
  public Response getParticipations(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    LegalHold originalLegalHold = getLegalHold(legalHoldId);
    if (originalLegalHold == null) {
      return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
        {
          put("legalHoldId", legalHoldId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);

    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {      
      LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
      // Participations require canViewSensitive. Without it the caller gets 200 with an empty
      // participation list.
      if (!legalHold.canViewSensitive()) {
        // Return an empty list if the user cannot view the participations
        return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new LegalHoldParticipations(new ArrayList<>())).build();
      }

      List<LegalHoldParticipation> viewableParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId);

      Map<String, UserAccount> users = schedulerApplication.getUsersResource().getImmutableUsers(); 

      // Sort by role then email
      SortedMap<String, LegalHoldParticipation> sortedParticipations = new TreeMap<>();
      for (LegalHoldParticipation legalHoldParticipation : viewableParticipations) {
        UserAccount participationUser = users.get(legalHoldParticipation.getUserId());
        if (participationUser != null) {
          sortedParticipations.put(legalHoldParticipation.getRole() + "_" + participationUser.getEmail() + "_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
        } else {
          // The user is not found
          sortedParticipations.put(legalHoldParticipation.getRole() + "_N/A_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
        }
      }
      
      List<LegalHoldParticipation> sortedViewableParticipations = new ArrayList<>(sortedParticipations.values());

      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new LegalHoldParticipations(sortedViewableParticipations)).build();
    }
  }

  /**
   * Returns the stored participations for a hold without any permission check or sorting. This
   * method is not mapped to an HTTP path.
   */
  public List<LegalHoldParticipation> getParticipations(String legalHoldId) {
    List<LegalHoldParticipation> participations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId);

    return participations;
  }

  @GET
  @Path("/{legalHoldId}/collectionEvents")
  @Operation(tags = {"Legal Hold"}, operationId = "GetLegalHoldCollectionEvents", summary = "Get Legal Hold Collection Events", description = "Get collection events for a legal hold", responses = {
      @ApiResponse(description = "The collection events for a legal hold", content = @Content(array = @ArraySchema(schema = @Schema(implementation = CollectionEvent.class))))})
  @SecurityRequirement(name = "Bearer_Token")
  public Response getCollectionEvents(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    LegalHold originalLegalHold = getLegalHold(legalHoldId);
    if (originalLegalHold == null) {
      return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
        {
          put("legalHoldId", legalHoldId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.COLLECTION_EVENTS, legalHoldId);

    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
      // Collection events require canViewSensitive. Without it the caller gets 200 with an empty
      // list.
      if (!legalHold.canViewSensitive()) {
        // Return an empty list if the user cannot view the collection events
        return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
      }

      // The DAO result is copied so that sorting never changes the list the DAO returned.
      List<CollectionEvent> viewableCollectionEvents = new ArrayList<>(schedulerApplication.getSchedulerConfigurationDao().getLegalHoldCollectionEvents(legalHoldId));

      // Events are sorted oldest first. A null triggered date makes Comparator.comparing throw
      // NullPointerException.
      viewableCollectionEvents.sort(Comparator.comparing(CollectionEvent::getTriggeredDate));

      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(viewableCollectionEvents).build();
    }
  }

}
