/*
 * Serves the legal hold REST endpoints from an in-memory map of holds that is loaded once from the
 * configuration DAO and then changed in place by the handlers. Next to that map it keeps at most
 * one implicit administrator policy and one implicit custodian policy per hold, rebuilt from the
 * hold's participations whenever its state or membership changes. Most write handlers follow the
 * same path: check the licence, look up the hold, compute the caller's permissions, validate,
 * mutate the hold, persist it, write an audit event, fire webhooks and schedule events, then reset
 * the matching response cache keys. Commands and updates set a command-in-progress flag inside
 * try/finally, and together with the worker's queue this refuses overlapping changes to one hold.
 * The export endpoints stream a zip of CSV overviews, survey responses and per-user notice HTML,
 * and several helpers send utilization records for holds, notices and silent-hold custodians.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldTaskState;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.LegalHoldWorker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.Command;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldCommand;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import io.dropwizard.auth.AuthenticationException;
import java.util.Optional;
import javax.ws.rs.FormParam;
import au.com.bytecode.opencsv.CSVWriter;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.selmevik.automate.utils.models.api.notice.FormElementType;
import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeInfo;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.scheduler.utils.NoticeHtmlBuilder;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;
import org.apache.commons.io.IOUtils;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.selmevik.automate.utils.models.api.legalhold.UserImportResult;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import com.selmevik.automate.utils.models.api.notice.UserNotice;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.NoticeUtils;
import javax.ws.rs.PUT;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.CustodianActivity;
import com.selmevik.automate.utils.utilization.CustodianNotice;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import javax.ws.rs.DELETE;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * REST resource for legal holds. Keeps the legal holds in memory together with their
 * implicit administrator and custodian security policies.
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger( LegalHoldResource.class );
  /**
   * Localized text lookup used for task error messages, admin email descriptions, audit change
   * details and the CSV cell values and statuses written by the export and import code.
   */
  private final InternationalizationUtils iu = InternationalizationUtils.getInstance( "SchedulerText" );

  private final SchedulerApplication schedulerApplication;
  /**
   * Created by this resource, so its queue belongs to this instance; isLegalHoldCommandInProgress
   * asks it whether background work for a hold is still pending.
   */
  private final LegalHoldWorker legalHoldWorker;

  /**
   * Holds keyed by ID. Handlers change the LegalHold objects in this map directly and then persist
   * them, so this map is the working copy that every endpoint reads. A concurrent map is used
   * because requests run in parallel; getLegalHolds hands out its live values view.
   */
  private final Map<String, LegalHold> legalHolds;
  /**
   * At most one implicit administrator policy per hold ID. Written only by
   * updateLegalHoldImplicitPolicies, which removes the entry first and adds it back only while the
   * hold is in a manage state with at least one administrator.
   */
  private final Map<String, SecurityPolicy> implicitAdministratorPolicies;
  /**
   * At most one implicit custodian policy per hold ID. It is present only while the hold is in a
   * reply state and has at least one custodian, as decided in updateLegalHoldImplicitPolicies.
   */
  private final Map<String, SecurityPolicy> implicitCustodianPolicies;

  /**
   * Creates empty maps only; nothing is read from the store here. initializeLegalHoldsFromStore
   * must run before the endpoints can find any existing hold.
   */
  public LegalHoldResource( SchedulerApplication schedulerApplication ) {
    this.schedulerApplication = schedulerApplication;
    this.legalHoldWorker = new LegalHoldWorker( schedulerApplication );
    this.legalHolds = new ConcurrentHashMap<>();
    this.implicitAdministratorPolicies = new HashMap<>();
    this.implicitCustodianPolicies = new HashMap<>();
  }

  /**
   * Loads every stored hold into the map, normalizes its task state and builds its implicit
   * policies. The task state change happens on the in-memory object only; this method does not
   * write it back through the DAO.
   */
  public void initializeLegalHoldsFromStore() {
    LOGGER.info( "Initializing Legal Holds from store" );
    List<LegalHold> legalHolds = schedulerApplication.getSchedulerConfigurationDao().getLegalHolds();
    for ( LegalHold legalHold : legalHolds ) {
      this.legalHolds.put(legalHold.getId(), legalHold);

      // A missing Task State becomes "Done"; any task not in the "Done" or "Error" state is marked as interrupted.
      if (legalHold.getTaskState() == null) {
        // A hold stored with no task state is treated as finished.
        legalHold.setTaskDone();
      } else if (!( legalHold.getTaskState() == LegalHoldTaskState.DONE
              || legalHold.getTaskState() == LegalHoldTaskState.ERROR ) ) {
        // Any state other than DONE or ERROR becomes ERROR, with a localized interrupted message
        // that embeds the localized name of the state it was in, so the hold no longer reports a
        // task as running after a reload.
        legalHold.setTaskError(iu.getFormattedString( "LegalHoldWorker.TaskInterrupted",
                legalHold.getTaskState().getLocalizedString() ));
      }

      // Each call also resets the whole SECURITY_POLICIES cache key, so loading N holds resets it
      // N times.
      updateLegalHoldImplicitPolicies(legalHold.getId());
    }
  }

  /**
   * Passing null makes the two-argument overload read the participations from the DAO itself.
   */
  public void updateLegalHoldImplicitPolicies( String legalHoldId ) {
    updateLegalHoldImplicitPolicies(legalHoldId, null);
  }

  /**
   * Rebuilds both implicit policies for one hold. Callers that have just written the
   * participations, such as addLegalHold, pass them in to avoid a second DAO read. A null list
   * means "load from the DAO". Roles other than ADMINISTRATOR and CUSTODIAN are ignored.
   */
  public void updateLegalHoldImplicitPolicies( String legalHoldId, List<LegalHoldParticipation> legalHoldParticipations ) {
    // Removal comes first, so a hold that was deleted from the map or has left the manage states
    // ends with no implicit policy at all.
    implicitAdministratorPolicies.remove(legalHoldId);
    implicitCustodianPolicies.remove(legalHoldId);

    LegalHold legalHold = legalHolds.get(legalHoldId);

    // Example: a RELEASED hold whose state is not in manageStates keeps no policies, even with
    // participants; a hold in a manage state with two administrators and no custodians gets only
    // the administrator policy.
    if (legalHold != null
            && LegalHold.manageStates.contains(legalHold.getState())) {
      List<LegalHoldParticipation> administrators = new ArrayList<>();
      List<LegalHoldParticipation> custodians = new ArrayList<>();

      // The passed-in list is used as given, so it must hold every participation of the hold and
      // not only the new ones; otherwise the policies would cover part of the members.
      if ( legalHoldParticipations == null ) {
        legalHoldParticipations = schedulerApplication.getSchedulerConfigurationDao()
                .getLegalHoldParticipations(legalHold.getId());
      }

      // Splits the participations by role in one pass; each list feeds one policy builder.
      for (LegalHoldParticipation legalHoldParticipation : legalHoldParticipations) {
        if (legalHoldParticipation.getRole() == LegalHoldRole.ADMINISTRATOR) {
          administrators.add(legalHoldParticipation);
        } else if (legalHoldParticipation.getRole() == LegalHoldRole.CUSTODIAN) {
          custodians.add(legalHoldParticipation);
        }
      }

      // Only add implicit Administrator policy if there is at least one Administrator
      if (administrators.size() > 0) {
        SecurityPolicy administratorPolicy = schedulerApplication.getLegalHoldUtils()
                .buildAdministratorImplicitPolicy(legalHold, administrators);
        implicitAdministratorPolicies.put(legalHold.getId(), administratorPolicy);
      }

      // Only add implicit Custodian policy if there is at least one Custodian and the legal hold is in a reply state
      if (custodians.size() > 0 && LegalHold.replyStates.contains(legalHold.getState())) {
        // Requires both a custodian and a reply state. For example, a hold in a manage state that
        // is not a reply state gets an administrator policy but no custodian policy.
        SecurityPolicy custodianPolicy = schedulerApplication.getLegalHoldUtils()
                .buildCustodianImplicitPolicy(legalHold);
        implicitCustodianPolicies.put(legalHold.getId(), custodianPolicy);
      }
    }

    // Reset the entire SECURITY_POLICIES cache.
    ResponseCache.getInstance().resetKeyId(CacheKey.SECURITY_POLICIES, "");
  }

  /**
   * The null guard matters because ConcurrentHashMap.get throws NullPointerException for a null
   * key. Returns null for an unknown ID, which every endpoint turns into a cannotFindLegalHold
   * response.
   */
  public LegalHold getLegalHold( String legalHoldId ) {
    return legalHoldId == null ? null : legalHolds.get(legalHoldId);
  }

  /**
   * Returns the map's live values view, not a snapshot, so later adds and deletes show through it
   * and removing through it removes holds from the map.
   */
  public Collection<LegalHold> getLegalHolds() {
    return legalHolds.values();
  }

  /**
   * Builds a new list with administrator policies first, then custodian policies. The list itself
   * is a fresh copy, but the SecurityPolicy objects are the same instances kept in the maps.
   */
  public List<SecurityPolicy> getLegalHoldImplicitPolicies() {
    List<SecurityPolicy> implicitPolicies = new ArrayList<>(implicitAdministratorPolicies.values());
    implicitPolicies.addAll(implicitCustodianPolicies.values());

    return implicitPolicies;
  }

  /**
   * A hold is busy if a command or update has set its in-progress flag, or if the worker still has
   * queued or running work for its ID, for example an issue-holds task submitted by an earlier
   * command.
   */
  private boolean isLegalHoldCommandInProgress( LegalHold existingLegalHold ) {
    return existingLegalHold.getCommandInProgress() ||
            legalHoldWorker.containsWorkForLegalHold( existingLegalHold.getId() );
  }


  /**
   * Send a command to a legal hold.
   *
   * @param user the bearer user
   * @param request the http servlet request
   * @param legalHoldId the legal hold ID
   * @param legalHoldCommand the legal hold command
   * @return the legal hold updated after the command
   */
  @Operation(
    tags = "Legal Hold",
    operationId = "SendLegalHoldCommand",
    summary = "Send Legal Hold Command",
    description = "Process legal hold commands",
    responses = {
      @ApiResponse(
          description = "The legal hold updated after the command",
          content = @Content(schema = @Schema(implementation = LegalHold.class))
      )
    }
  )
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{legalHoldId}/command")
  @POST
  public Response sendLegalHoldCommand(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context HttpServletRequest request,
                                       @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
                                       @Parameter(description = "The legal hold command") LegalHoldCommand legalHoldCommand) {
    // Licence, module and edition are asserted before the hold is even looked up.
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

    LegalHold legalHold = getLegalHold(legalHoldId);
    if (legalHold == null) {
      return ExceptionUtils.toResponse("cannotFindLegalHold",
          new HashMap<String, String>() {{ put("legalHoldId", legalHoldId); }}, Status.BAD_REQUEST);
    }

    // Commands in this set need MODIFY. Any other command also accepts MANAGE.
    Set<Command> modifyOnlyCommands = new HashSet<>(Arrays.asList(
        Command.ARCHIVE
    ));

    Command command = legalHoldCommand.getCommand();
    LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    // Worked cases: a MANAGE-only user sending ARCHIVE gets 403, because ARCHIVE is modify-only.
    // The same user sending RELEASE passes, since MANAGE is present. A user with neither
    // permission gets 403 for every command. A MODIFY user passes for all of them.
    if (!result.getUserPermissions().contains(Permission.MODIFY) &&
        (modifyOnlyCommands.contains(command) || !result.getUserPermissions().contains(Permission.MANAGE))) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
    }

    // Rejects the command while another command, an update or background worker task for this hold
    // is still running.
    if (isLegalHoldCommandInProgress(legalHold)) {
      return ExceptionUtils.toResponse("legalHoldCommandInProgress", Status.BAD_REQUEST);
    }

    // From here on the in-progress flag is set, and the finally block clears it on every exit,
    // including the early error returns inside the switch.
    try {
      legalHold.setCommandInProgress(true);

      // One UTC millisecond timestamp serves as the start or end date, the last-changed date and
      // the audit event time, so they all match exactly.
      long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
      // The request can be null, for example on internal calls; the audit entry and worker tasks
      // then record "N/A".
      String remoteAddress = (request != null) ? request.getRemoteAddr() : "N/A";

      // Each switch case fills in what it needs from these variables. Any left null skips the
      // matching step after the switch: the schedule trigger, the audit event or the admin email.
      LegalHoldEvent scheduleTriggerEvent = null;
      List<LegalHoldParticipation> affectedCustodianParticipations = null;

      EventType.Type eventType = null;
      String eventDetails = null;

      EmailType emailType = null;
      String emailDescription = null;

      // Only an explicit true makes the hold silent; null counts as not silent.
      boolean silentLegalHold = legalHold.getSilent() == Boolean.TRUE;

      switch (command) {
        // ACTIVATE is allowed only from DRAFT. It checks, in order: data repository, ECC profiles,
        // disabled administrators and custodians, then, for non-silent holds, an administrator, an
        // SMTP server and a scheduler URL. Only after all checks pass are notices built and the
        // state changed.
        case ACTIVATE: {
          if (!LegalHoldState.DRAFT.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotDraft", Status.BAD_REQUEST);
          }

          // Verify if there is a data repository configured
          String dataRepositoryId = legalHold.getDataRepositoryId();
          // The repository ID alone is not enough; it must resolve to an existing repository.
          boolean hasDataRepository = (dataRepositoryId != null &&
                                       schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null);

          // Any linked collection configuration requires a data repository
          boolean requiresDataRepository = (legalHold.getCollectionConfigurations() != null) && (legalHold.getCollectionConfigurations().size() > 0);

          // Check if any of the notices require a data repository
          Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHold.getSurveyNoticeConfigurations();
          // Notice templates are inspected only when the repository is missing, no collection
          // already requires one, and the hold is not silent. Silent holds build no notices, so
          // their templates cannot require a repository.
          if (!hasDataRepository && !requiresDataRepository && !silentLegalHold) {
            List<NoticeConfiguration> noticeConfigurations = new ArrayList<>();
            noticeConfigurations.add(legalHold.getHoldNoticeConfiguration());
            noticeConfigurations.add(legalHold.getReleaseNoticeConfiguration());

            if (surveyNoticeConfigurations != null) {
              noticeConfigurations.addAll(surveyNoticeConfigurations.values());
            }

            for (NoticeConfiguration noticeConfiguration : noticeConfigurations) {
              // Disabled notices, and notices whose enabled flag is null, are ignored for the
              // repository requirement.
              if (!Boolean.TRUE.equals(noticeConfiguration.getEnabled())) {
                continue;
              }

              NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());
              if (noticeTemplate.requiresDataRepository()) {
                requiresDataRepository = true;
                break;
              }
            }
          }

          // Example: no repository, no collection configurations, and an enabled hold notice whose
          // template requires a repository gives activeLegalHoldRequiresDataRepository. If no
          // template requires one, activation goes on without a repository.
          if (!hasDataRepository && requiresDataRepository) {
            return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Status.BAD_REQUEST);
          }

          // Check that the ECC profiles of the enabled collection templates sync with AD
          if (legalHold.getCollectionConfigurations() != null) {
            // Only enabled collection configurations are checked. Their template's ECC profile
            // must return true from getSyncWithAd, otherwise the error names the first failing
            // template.
            for (CollectionConfiguration collectionConfiguration : legalHold.getCollectionConfigurations().values()) {
              if (collectionConfiguration.getEnabled() != Boolean.TRUE) {
                continue;
              }

              CollectionTemplate collectionTemplate = schedulerApplication.getCollectionTemplateResource().getCollectionTemplate(collectionConfiguration.getCollectionTemplateId());

              EccProfileModel eccProfile = schedulerApplication.getEccProfileResource().getEccProfile(collectionTemplate.getEccProfileId());
              // Only an explicit true passes; a null sync flag is rejected too.
              if (eccProfile.getSyncWithAd() != Boolean.TRUE) {
                return ExceptionUtils.toResponse("activateLinkedCollectionsInvalidTemplateEccProfile",
                    new HashMap<String, String>() {{ put("name", collectionTemplate.getName()); }}, Status.BAD_REQUEST);
              }
            }
          }

          List<LegalHoldParticipation> administratorParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.ADMINISTRATOR);
          List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

          List<String> disabledUserNames = new ArrayList<>();
          for (LegalHoldParticipation legalHoldParticipation : administratorParticipations) {
            // A participant counts as disabled when getUserAndServiceIsEnabled is false. The
            // message uses the account name, or the raw user ID when the account no longer exists.
            if (!schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(legalHoldParticipation.getUserId())) {
              UserAccount disabledUser = schedulerApplication.getUsersResource().getUser(legalHoldParticipation.getUserId());
              if (disabledUser == null) {
                disabledUserNames.add(legalHoldParticipation.getUserId());
              }
              else {
                disabledUserNames.add(disabledUser.getName());
              }
            }
          }

          if (disabledUserNames.size() > 0) {
            return ExceptionUtils.toResponse("cannotActivateWithDisabledAdministrators",
              new HashMap<String, String>() {{ put("names", String.join("\n", disabledUserNames)); }}, Status.BAD_REQUEST);
          }

          // Same check for custodians. The names are joined with newlines into the error's "names"
          // parameter.
          for (LegalHoldParticipation legalHoldParticipation : custodianParticipations) {
            if (!schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(legalHoldParticipation.getUserId())) {
              UserAccount disabledUser = schedulerApplication.getUsersResource().getUser(legalHoldParticipation.getUserId());
              if (disabledUser == null) {
                disabledUserNames.add(legalHoldParticipation.getUserId());
              }
              else {
                disabledUserNames.add(disabledUser.getName());
              }
            }
          }

          if (disabledUserNames.size() > 0) {
            return ExceptionUtils.toResponse("cannotActivateWithDisabledCustodians",
              new HashMap<String, String>() {{ put("names", String.join("\n", disabledUserNames)); }}, Status.BAD_REQUEST);
          }

          // Silent holds skip the administrator, SMTP and URL requirements and build no notices.
          if (!silentLegalHold) {
            if (administratorParticipations.size() == 0) {
              return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Status.BAD_REQUEST);
            }

            String smtpServerId = legalHold.getSmtpServerId();
            // The SMTP server ID must be set and must resolve to an existing server.
            if (smtpServerId == null ||
                schedulerApplication.getSmtpServerResource().getSmtpServer(smtpServerId) == null)  {
              return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Status.BAD_REQUEST);
            }

            String schedulerUrl = legalHold.getSchedulerUrl();
            if (schedulerUrl == null || schedulerUrl.trim().length() == 0) {
              return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Status.BAD_REQUEST);
            }

            // Builds or updates the notice records: hold notice first, then enabled survey
            // notices, then the release notice. This happens before the state flips to ACTIVE.
            schedulerApplication.getNoticeUtils().buildOrUpdateNotices(legalHoldId, legalHold.getHoldNoticeConfiguration());

            if (surveyNoticeConfigurations != null) {
              for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
                if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE) {
                  schedulerApplication.getNoticeUtils().buildOrUpdateNotices(legalHoldId, surveyNoticeConfiguration);
                }
              }
            }

            schedulerApplication.getNoticeUtils().buildOrUpdateNotices(legalHoldId, legalHold.getReleaseNoticeConfiguration());
          }

          legalHold.setState(LegalHoldState.ACTIVE);
          legalHold.setStartDate(lastChangedDate);

          // Queues issue-holds work for every current custodian. That queued work also makes
          // isLegalHoldCommandInProgress report busy until it finishes.
          legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

          scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_ACTIVATED;
          affectedCustodianParticipations = custodianParticipations;

          eventType = EventType.Type.LEGAL_HOLD_ACTIVATED;
          eventDetails = "";

          emailType = EmailType.LEGAL_HOLD_ACTIVATED;
          emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldActivatedEmailDescription", legalHold.getName());

          // Permissions are recomputed on the now-active hold, so the webhook payload carries the
          // permissions for its new state.
          LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
          SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ACTIVATED, eventResult, user.getName());

          trackLegalHoldUtilization(legalHold);
          trackLegalHoldNoticesUtilization(legalHold);
          break;
        }

        // RELEASE is allowed only from ACTIVE and releases holds for all current custodians.
        case RELEASE: {
          if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotActive", Status.BAD_REQUEST);
          }

          List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

          // The release task is queued while the in-memory state is still ACTIVE; RELEASED is set
          // on the next lines.
          legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

          legalHold.setState(LegalHoldState.RELEASED);
          legalHold.setEndDate(lastChangedDate);

          scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_RELEASED;
          affectedCustodianParticipations = custodianParticipations;

          eventType = EventType.Type.LEGAL_HOLD_RELEASED;
          eventDetails = "";

          emailType = EmailType.LEGAL_HOLD_RELEASED;
          emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldReleasedEmailDescription", legalHold.getName());

          LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
          SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_RELEASED, eventResult, user.getName());

          trackLegalHoldUtilization(legalHold);
          break;
        }

        // ARCHIVE is allowed only from RELEASED, and only if no job uses the hold;
        // verifyNotUsedInJobs returns a ready error response otherwise.
        case ARCHIVE: {
          if (!LegalHoldState.RELEASED.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotReleased", Status.BAD_REQUEST);
          }

          // A non-null response from the job check is returned as is, so the hold stays RELEASED.
          Response errorResponse = schedulerApplication.getLegalHoldUtils().verifyNotUsedInJobs(user, legalHoldId);
          if (errorResponse != null) {
            return errorResponse;
          }

          legalHold.setState(LegalHoldState.ARCHIVED);

          // After archiving, the worker disables the release notice. The implicit policies are
          // then rebuilt, and they drop the hold if ARCHIVED is not among the manage states.
          legalHoldWorker.submitDisableReleaseNoticeTask(legalHold);

          eventType = EventType.Type.LEGAL_HOLD_ARCHIVED;
          eventDetails = "";

          emailType = EmailType.LEGAL_HOLD_ARCHIVED;
          emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldArchivedEmailDescription", legalHold.getName());

          LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
          SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ARCHIVED, eventResult, user.getName());

          trackLegalHoldUtilization(legalHold);

          // Update the implicit policies of the archived legal hold
          updateLegalHoldImplicitPolicies(legalHoldId);
          break;
        }

        // ISSUE_HOLD needs an ACTIVE hold. It first adds any requested users who are eligible and
        // not yet custodians, then issues holds to both existing and new custodians. No audit
        // event, email or schedule trigger follows, because eventType and scheduleTriggerEvent
        // stay null.
        case ISSUE_HOLD: {
          if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotActive", Status.BAD_REQUEST);
          }

          List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold, legalHoldCommand.getUserIds());
          legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);
          break;
        }

        // RELEASE_HOLD also adds requested users who are not yet custodians before releasing them,
        // so a release can create new custodian participations.
        case RELEASE_HOLD: {
          if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotActive", Status.BAD_REQUEST);
          }

          List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold, legalHoldCommand.getUserIds());
          legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);
          break;
        }

        // An unknown command returns an error; the finally block still clears the in-progress
        // flag.
        default:
          return ExceptionUtils.toResponse("noSuchCommand");
      }

      // Every successful command, including ISSUE_HOLD and RELEASE_HOLD, updates last-changed
      // fields and persists the whole hold.
      legalHold.setLastChangedDate(lastChangedDate);
      legalHold.setLastChangedBy(user.getName());
      schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);

      // Only ACTIVATE, RELEASE and ARCHIVE set an event type, so only those write an audit entry.
      if (eventType != null) {
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), legalHold.getId(), lastChangedDate, user.getName(), eventType, eventDetails, remoteAddress));
      }

      // Administrator emails go out only when the command set an email type and the hold's SMTP
      // server still exists.
      SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(legalHold.getSmtpServerId());
      if (emailType != null && smtpServerModel != null) {
        schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold, emailType, emailDescription);
      }

      // Resets the hold list, this hold's entry and its notices, so the next GETs are rebuilt with
      // the new state.
      ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
      ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
      ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

      // Trigger the schedule event after the legal hold state value has been updated in the database
      if (scheduleTriggerEvent != null) {
        schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(scheduleTriggerEvent, legalHold, affectedCustodianParticipations);
      }

      // Permissions are computed again after the change, because they can depend on the new state.
      result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
      return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }
    finally {
      // Runs on every exit path, so a validation error never leaves the hold stuck as in progress.
      legalHold.setCommandInProgress(false);
    }
  }

  /**
   * Returns the custodian participations for userIds, creating new ones as needed. userIds must
   * not be null, since it is copied into a HashSet.
   */
  private List<LegalHoldParticipation> addAndGetCustodianParticipationsForUserIds(LegalHold legalHold, Set<String> userIds) {
    Set<String> newUserIds = new HashSet<>(userIds);

    // The filter has a side effect: it keeps existing custodians that were requested and removes
    // them from newUserIds. Example: userIds {a,b,c} and custodians {a,d} give the list [a] and
    // leave newUserIds {b,c}.
    List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
        .stream()
        .filter(participation -> newUserIds.remove(participation.getUserId()))
        .collect(Collectors.toList());

    List<LegalHoldParticipation> newCustodianParticipations = new ArrayList<>();
    // Each remaining ID is kept only if the account exists, is eligible for the custodian role and
    // is compatible with the hold. Skipped users are only logged at info level; the caller is not
    // told about them.
    for (String userId : newUserIds) {
      UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
      if (userAccount == null) {
        LOGGER.info("Skipping user " + userId + ", not found");
        continue;
      }

      if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
        LOGGER.info("Skipping user " + userAccount.getName() + ", not eligible for Legal Hold custodian");
        continue;
      }

      if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
        LOGGER.info("Skipping user " + userAccount.getName() + " (" + userAccount.getPlatform() + "), not compatible with Legal Hold");
        continue;
      }

      LegalHoldParticipation custodianParticipation = new LegalHoldParticipation(legalHold.getId(), userAccount.getId(), LegalHoldRole.CUSTODIAN);
      newCustodianParticipations.add(custodianParticipation);
    }

    // Persists only the newly created participations; the call is made even when the list is
    // empty.
    schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newCustodianParticipations);

    // Existing custodians come first, then new ones. Continuing the example: if b is unknown and c
    // passes, the result is [a, c] and only c is written.
    custodianParticipations.addAll(newCustodianParticipations);
    return custodianParticipations;
  }


  /**
   * Builds utilization Notice records for a hold. A silent hold yields one synthetic notice.
   * Otherwise hold, release and survey configurations are grouped under their NoticeType names,
   * the reminder and escalation configurations they reference are added, and one record is made
   * per configuration that already has a built notice.
   */
  private List<Notice> getLegalHoldNoticesUtilization(final LegalHold legalHold) {
    final List<Notice> notices = new ArrayList<>();

    // Only an explicit true counts as silent.
    if (legalHold.getSilent() != null && legalHold.getSilent()) {
      notices.add(getSilentNotice(legalHold));
    } else {
      Map<String, List<NoticeConfiguration>> noticeConfigurations = new HashMap<>();

      List<NoticeConfiguration> holdConfigurations = new ArrayList<>();
      holdConfigurations.add(legalHold.getHoldNoticeConfiguration());
      noticeConfigurations.put(NoticeType.HOLD.name(), holdConfigurations);

      List<NoticeConfiguration> releaseConfigurations = new ArrayList<>();
      releaseConfigurations.add(legalHold.getReleaseNoticeConfiguration());
      noticeConfigurations.put(NoticeType.RELEASE.name(), releaseConfigurations);

      List<NoticeConfiguration> surveyConfigurations = new ArrayList<>();
      if (legalHold.getSurveyNoticeConfigurations() != null) {
        surveyConfigurations.addAll(legalHold.getSurveyNoticeConfigurations().values());
      }
      noticeConfigurations.put(NoticeType.SURVEY.name(), surveyConfigurations);

      List<NoticeConfiguration> reminderConfigurations = new ArrayList<>();
      List<NoticeConfiguration> escalationConfigurations = new ArrayList<>();
      // The reminder and escalation lists are added to the map only after this loop, so only HOLD,
      // RELEASE and SURVEY configurations are scanned; a reminder's own reminder is not followed.
      for (String noticeType : noticeConfigurations.keySet()) {
        for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
          if (noticeConfiguration.getReminderNoticeId() != null) {
            com.selmevik.automate.utils.models.api.notice.Notice reminderNoticeModel =
                schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getReminderNoticeId());
            reminderConfigurations.add(reminderNoticeModel.getConfiguration());
          }
          if (noticeConfiguration.getEscalateNoticeId() != null) {
            com.selmevik.automate.utils.models.api.notice.Notice escalateNoticeModel =
                schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getEscalateNoticeId());
            escalationConfigurations.add(escalateNoticeModel.getConfiguration());
          }
        }
      }
      noticeConfigurations.put(NoticeType.REMINDER.name(), reminderConfigurations);
      noticeConfigurations.put(NoticeType.ESCALATION.name(), escalationConfigurations);

      // Iterates a HashMap, so the order of the returned records by type is not fixed.
      for (String noticeType : noticeConfigurations.keySet()) {
        for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
          // Configurations without a notice ID have not been built into a notice yet, so they
          // produce no record. Example: a draft hold's configurations are normally skipped here.
          if (noticeConfiguration.getNoticeId() == null) {
            continue;
          }

          Notice utilizationNotice = new Notice();
          utilizationNotice.setNoticeId(noticeConfiguration.getNoticeId());
          utilizationNotice.setLegalHoldId(legalHold.getId());
          utilizationNotice.setNoticeType(noticeType);
          utilizationNotice.setNoticeTemplateId(noticeConfiguration.getNoticeTemplateId());
          notices.add(utilizationNotice);
        }
      }
    }
    return notices;
  }

  /**
   * Form-post variant of the export. The caller sends a UI token and the options as JSON in form
   * fields instead of an Authorization header and a JSON body, then the same internal export runs.
   */
  @POST
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{legalHoldId}/export")
  @Produces("application/zip")
  @Consumes("application/x-www-form-urlencoded")
  public Response getLegalHoldResponsesAsCsvForm(@FormParam("token") final String token,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
      @Parameter(description = "The notice export options",
          schema = @Schema(implementation = LegalHoldExportOptions.class)) @FormParam("formData") String formDataJson)
      throws AuthenticationException {
    // An empty Optional, meaning the token did not authenticate, gives 403 instead of 401.
    Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
    if (user.isEmpty()) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // The options arrive as a JSON string inside the form field and are deserialized here.
    LegalHoldExportOptions noticeExportOptions =
        SerializationUtils.fromJson(formDataJson, LegalHoldExportOptions.class);
    return getLegalHoldResponsesAsCsvInternal(user.get(), legalHoldId, noticeExportOptions);
  }

  @POST
  @Operation(tags = "Legal Hold", operationId = "GetLegalHoldResponses",
      summary = "Get Legal Hold Responses", description = "Download custodian responses as a zipped csv file",
      responses = {@ApiResponse(description = "Custodian responses as a CSV string",
          content = @Content(schema = @Schema(implementation = String.class)))})
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{legalHoldId}/export")
  @Produces("application/zip")
  @Consumes({"application/json"})
  public Response getLegalHoldResponsesAsCsv(@Parameter(hidden = true) @Auth final BearerUser user,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
      @Parameter(description = "The notice export options") LegalHoldExportOptions noticeExportOptions) {
    return getLegalHoldResponsesAsCsvInternal(user, legalHoldId, noticeExportOptions);
  }


    /**
     * Checks licence, existence and permission, then returns a 200 response at once whose zip body
     * is only produced when the container calls write. All data is therefore read while the
     * response is being streamed, not when the request is accepted.
     */
    private Response getLegalHoldResponsesAsCsvInternal(BearerUser user, String legalHoldId, LegalHoldExportOptions noticeExportOptions) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        LegalHold legalHold = getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{ put("legalHoldId", legalHoldId); }}, Response.Status.BAD_REQUEST);
        }

        // Set the user permissions on the retrieved legal hold
        final LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

        // Check if the user has the permissions to view the results
        if (!result.getUserPermissions().contains(Permission.VIEW_SENSITIVE) && !result.getUserPermissions().contains(Permission.MANAGE)) {
            // Exporting needs VIEW_SENSITIVE or MANAGE; VIEW alone is not enough.
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // These fields are filled at the start of write and read by the helper methods below, so
        // each helper depends on write having loaded the data its option needs.
        StreamingOutput streamingOutput = new StreamingOutput() {
            Set<String> noticeIds;

            Map<String, List<NoticeEvent>> noticeIdToEvents;

            Map<String, List<NoticeDatasetEvent>> userToNoticeDatasetEvents;

            Map<String, List<CollectionEvent>> userToCollectionEvents;

            List<LegalHoldParticipation> custodianParticipations;

            @Override
            public void write(OutputStream outputStream) throws WebApplicationException {
                // try-with-resources closes the zip, which writes the zip's central directory and
                // closes the response stream. Exceptions are logged, not rethrown.
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
                    // Custodians, dataset events and collection events are loaded when either
                    // overview is requested, because both writers read all three.
                    if (noticeExportOptions.getExportCustodiansOverview() || noticeExportOptions.getExportDatasetsOverview()) {
                        custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

                        // Build the user to notice dataset events map
                        userToNoticeDatasetEvents = schedulerApplication.getLegalHoldUtils().getLegalHoldNoticeDatasetEvents(legalHoldId);

                        // Build the user to collection events map
                        userToCollectionEvents = new HashMap<>();
                        // Groups collection events by user ID, so each writer can look up one
                        // custodian's events directly.
                        for (CollectionEvent collectionEvent : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldCollectionEvents(legalHoldId)) {
                            userToCollectionEvents.computeIfAbsent(collectionEvent.getUserId(), k -> new ArrayList<>()).add(collectionEvent);
                        }
                    }

                    // Notice IDs and events are needed by the notices overview, the survey
                    // responses and the HTML export. IDs whose notice has since been deleted are
                    // dropped here, so the later getNotice calls find a notice for each ID.
                    if (noticeExportOptions.getExportNoticesOverview() || noticeExportOptions.getExportNoticeResponses() || noticeExportOptions.getExportUserNoticeHtml()) {
                        // Only use the IDs of the notices that still exist (were not deleted)
                        noticeIds = noticeExportOptions.getNoticeIds().stream().filter(id -> schedulerApplication.getNoticeResource().getNotice(id) != null).collect(Collectors.toSet());
                        // The source is a Set, so toMap never sees a duplicate key.
                        noticeIdToEvents = noticeIds.stream().collect(Collectors.toMap(noticeId -> noticeId, noticeId -> schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeId)));
                    }

                    // Each section is written as its own zip entry, in this fixed order, and a
                    // failure inside one writer is logged by that writer without stopping the
                    // rest.
                    if (noticeExportOptions.getExportCustodiansOverview()) {
                        writeCustodiansOverview(zipOutputStream);
                    }

                    if (noticeExportOptions.getExportDatasetsOverview()) {
                        writeDatasetsOverview(zipOutputStream);
                    }

                    // Silent holds have no notices, so the three notice sections are skipped even
                    // if the options ask for them.
                    if (legalHold.getSilent() != Boolean.TRUE) {
                        if (noticeExportOptions.getExportNoticesOverview()) {
                            writeNoticesOverview(zipOutputStream);
                        }

                        if (noticeExportOptions.getExportNoticeResponses()) {
                            writeNoticeResponses(zipOutputStream);
                        }

                        if (noticeExportOptions.getExportUserNoticeHtml()) {
                            writeUserNoticeHtmls(zipOutputStream);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error during legal hold export: " + legalHoldId, e);
                }
            }

            // Writes one six-column row per custodian into an in-memory CSV and adds it to the zip
            // as one entry. The entry is created only after all rows are built, so an error
            // partway through leaves the entry out entirely.
            private void writeCustodiansOverview(ZipOutputStream zipOutputStream) {
                try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                    String[] overviewHeaders = {"Status", "Name", "Email", "Has Uploaded Data", "Has Collected Data", "Has Collections"};
                    csvWriter.writeNext(overviewHeaders);

                    for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
                        String[] values = new String[6];

                        // The custodian state becomes a localized label through the
                        // "CustodianState." key prefix.
                        values[0] = iu.getString("CustodianState." + custodianParticipation.getCustodianState());

                        // First try to get the name of the user and fall back to the user ID if the user account cannot be retrieved
                        String userId = custodianParticipation.getUserId();

                        // A missing account still gets a row: the name column shows the user ID
                        // and the email column is empty.
                        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
                        if (userAccount != null) {
                            values[1] = userAccount.getName();
                            values[2] = userAccount.getEmail();
                        } else {
                            values[1] = custodianParticipation.getUserId();
                            values[2] = "";
                        }

                        // "Has Uploaded Data" means the user has at least one notice dataset
                        // event.
                        boolean hasUploadedData = userToNoticeDatasetEvents.containsKey(userId);
                        values[3] = iu.getString("LegalHoldResource.Boolean." + hasUploadedData);

                        // Has Collections needs any collection event. Has Collected Data needs an
                        // event with at least one dataset ID. Example: events with IDs [] and
                        // ["d1"] give true for both; events with only empty ID lists give Has
                        // Collections true and Has Collected Data false.
                        boolean hasCollections = false, hasCollectedData = false;
                        List<CollectionEvent> collectionEvents = userToCollectionEvents.get(userId);
                        if (collectionEvents != null && collectionEvents.size() > 0) {
                            hasCollections = true;
                            for (CollectionEvent collectionEvent : collectionEvents) {
                                if (collectionEvent.getDatasetIds() != null && collectionEvent.getDatasetIds().size() > 0) {
                                    hasCollectedData = true;
                                    break;
                                }
                            }
                        }
                        // Booleans are written as localized labels by appending true or false to
                        // the key prefix.
                        values[4] = iu.getString("LegalHoldResource.Boolean." + hasCollectedData);
                        values[5] = iu.getString("LegalHoldResource.Boolean." + hasCollections);

                        csvWriter.writeNext(values);
                    }

                    String custodiansOverviewCsvName = "Custodians Overview.csv";
                    // Overview files sit at the zip root with fixed names.
                    zipOutputStream.putNextEntry(new ZipEntry(custodiansOverviewCsvName));
                    zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Error writing custodians overview info CSV", e);
                }
            }

            // Writes one row per dataset: one per notice upload event and one per dataset ID in
            // each collection event. Custodians with neither kind of event produce no rows.
            private void writeDatasetsOverview(ZipOutputStream zipOutputStream) {
                try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                    String[] overviewHeaders = {"Name", "Email", "Dataset ID", "Dataset Type", "Dataset Name", "Collection ID", "Collection Name"};
                    csvWriter.writeNext(overviewHeaders);

                    // The account is looked up once per custodian and passed to buildDatasetEvent
                    // for every row of that custodian.
                    for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
                        String userId = custodianParticipation.getUserId();

                        // First try to get the name of the user and fall back to the user ID if the user account cannot be retrieved
                        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);

                        // Add a record for each notice dataset event
                        List<NoticeDatasetEvent> noticeDatasetEvents = userToNoticeDatasetEvents.get(custodianParticipation.getUserId());
                        // Rows from notice uploads pass a null collection ID, so their collection
                        // columns are empty.
                        if (noticeDatasetEvents != null) {
                            for (NoticeDatasetEvent noticeDatasetEvent : noticeDatasetEvents) {
                                String[] values = buildDatasetEvent(userAccount, userId, noticeDatasetEvent.getDatasetId(), null);
                                csvWriter.writeNext(values);
                            }
                        }

                        // Add a record for each collection event
                        List<CollectionEvent> collectionEvents = userToCollectionEvents.get(custodianParticipation.getUserId());
                        // A collection event with dataset IDs [d1, d2] produces two rows, both
                        // carrying the same collection ID.
                        if (collectionEvents != null) {
                            for (CollectionEvent collectionEvent : collectionEvents) {
                                if (collectionEvent.getDatasetIds() != null) {
                                    for (String datasetId : collectionEvent.getDatasetIds()) {
                                        String[] values = buildDatasetEvent(userAccount, userId, datasetId, collectionEvent.getCollectionId());
                                        csvWriter.writeNext(values);
                                    }
                                }
                            }
                        }
                    }

                    String datasetsOverviewCsvName = "Datasets Overview.csv";
                    zipOutputStream.putNextEntry(new ZipEntry(datasetsOverviewCsvName));
                    zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Error writing datasets overview info CSV", e);
                }
            }

            // Builds one seven-column row: name and email, with the user ID and an empty email
            // when the account is gone; dataset ID, type and name; collection ID and name. Dataset
            // type and name stay null when the dataset no longer exists.
            private String[] buildDatasetEvent(UserAccount userAccount, String userId, String datasetId, String collectionId) {
                String[] values = new String[7];

                if (userAccount != null) {
                    values[0] = userAccount.getName();
                    values[1] = userAccount.getEmail();
                } else {
                    values[0] = userId;
                    values[1] = "";
                }

                values[2] = datasetId;

                // The dataset type is shown localized, not as the raw enum name.
                Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
                if (dataset != null) {
                    values[3] = LocalizableEnumUtils.getLocalizedString("SchedulerText", dataset.getType());
                    values[4] = dataset.getName();
                }

                // Written fully qualified because java.util.Collection is also imported.
                com.selmevik.automate.utils.models.api.collection.Collection collection = null;
                if (collectionId != null) {
                    values[5] = collectionId;
                    collection = schedulerApplication.getCollectionResource().getCollection(collectionId);
                } else {
                    values[5] = "";
                }
                if (collection != null) {
                    values[6] = collection.getName();
                } else {
                    values[6] = "";
                }

                return values;
            }

            // Writes one row per existing notice with its type, evaluated subject and event counts
            // taken from NoticeInfo. noticeIds comes from Collectors.toSet, so the row order is
            // not fixed.
            private void writeNoticesOverview(ZipOutputStream zipOutputStream) {
                try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                    String[] overviewHeaders = {"Type", "Subject", "Sent", "Viewed", "Responded", "Escalated"};
                    csvWriter.writeNext(overviewHeaders);

                    for (String noticeId : noticeIds) {
                        com.selmevik.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);

                        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);

                        NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeIdToEvents.get(noticeId));
                        // Replaces parameter placeholders in the subject with the notice's
                        // built-in parameter values before the subject is written.
                        noticeInfo.evaluateParameters(noticeParameters);

                        String[] values = {
                                LocalizableEnumUtils.getLocalizedString("SchedulerText", noticeInfo.getType()),
                                noticeInfo.getSubject(),
                                String.valueOf(noticeInfo.getEventsCount()),
                                String.valueOf(noticeInfo.getViewedCount()),
                                String.valueOf(noticeInfo.getRespondedCount()),
                                String.valueOf(noticeInfo.getEscalatedCount()),
                        };
                        csvWriter.writeNext(values);
                    }

                    String noticesOverviewCsvName = "Notices Overview.csv";
                    zipOutputStream.putNextEntry(new ZipEntry(noticesOverviewCsvName));
                    zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Error writing notices overview info CSV", e);
                }
            }

            // Writes one Responses.csv per notice that has survey form options, inside that
            // notice's folder. Each notice has its own try block, so one failing notice drops only
            // its own file.
            private void writeNoticeResponses(ZipOutputStream zipOutputStream) {
                // Times are written in UTC with a zone label; for example epoch 0 ms becomes
                // "1970-01-01 00:00:00 UTC".
                DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("UTC"));


                for (String noticeId : noticeIds) {
                    com.selmevik.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);

                    // Notices without a survey have no answers to export.
                    if (!noticeModel.hasSurveyFormOptions()) {
                        continue;
                    }

                    Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);

                    // The CSV is built in memory and becomes a zip entry only after all rows are
                    // written.
                    try(Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                        List<String> responseHeaders = Arrays.asList("Custodian", "Response Date", "Escalated Date");
                        List<String> headers = new ArrayList<>(responseHeaders);

                        // Copy the survey form options of the notice
                        List<FormOption> formOptions = new ArrayList<>(noticeModel.getSurveyFormOptions());
                        // Remove any header elements
                        formOptions.removeIf(formOption -> formOption.getType() == FormElementType.HEADER);
                        // Checkbox and upload options use their label as the column title; every
                        // other type uses its description. The title then goes through parameter
                        // evaluation.
                        for (FormOption formOption : formOptions) {
                            String description;
                            switch (formOption.getType()) {
                                case DATA_UPLOAD:
                                case CHECKBOX: {
                                    description = formOption.getLabel();
                                    break;
                                }
                                default: {
                                    description = formOption.getDescription();
                                    break;
                                }
                            }

                            // Evaluate the description in case it has any parameters as well for this notice
                            description = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, description);
                            headers.add(description);
                        }
                        // Header order matches the formOptions order, which the value loop below
                        // relies on.
                        csvWriter.writeNext(headers.toArray(new String[0]));

                        // Write the notice responses to the currently open CSV
                        for (NoticeEvent noticeEventModel : noticeIdToEvents.get(noticeId)) {
                            // Each row array has the same length as the header, so index i + 3
                            // holds form option i.
                            String[] values = new String[headers.size()];

                            UserAccount noticeEventUser = schedulerApplication.getUsersResource().getUser(noticeEventModel.getUserId());

                            Long respondedDate = noticeEventModel.getLastRespondedDate();
                            Long escalatedDate = noticeEventModel.getEscalatedDate();

                            // A user who no longer exists shows "N/A"; a missing response date
                            // also shows "N/A", while a missing escalation date stays empty.
                            if (noticeEventUser != null) {
                                values[0] = noticeEventUser.getName();
                            } else {
                                values[0] = "N/A";
                            }
                            if (respondedDate != null) {
                                values[1] = excelDateTimeFormatter.format(Instant.ofEpochMilli(respondedDate));
                            } else {
                                values[1] = "N/A";
                            }
                            if (escalatedDate != null) {
                                values[2] = excelDateTimeFormatter.format(Instant.ofEpochMilli(escalatedDate));
                            } else {
                                values[2] = "";
                            }

                            Map<String, String> surveyFormValues = noticeEventModel.getSurveyFormValues();

                            // Each form option gets a value only when the event has a response
                            // date and a non-null value under the option's key; otherwise the cell
                            // is empty.
                            for (int i = 0; i < formOptions.size(); i++) {
                                FormOption formOption = formOptions.get(i);

                                // A stored answer without a response date is still left blank, so
                                // unanswered events never show values.
                                if (respondedDate != null && surveyFormValues != null && surveyFormValues.get(formOption.getKey()) != null) {
                                    String value = surveyFormValues.get(formOption.getKey());

                                    // Boolean.parseBoolean is true only for "true", ignoring case,
                                    // so any other stored text shows as the unchecked label.
                                    if (formOption.getType() == FormElementType.CHECKBOX) {
                                        // For checkbox, use checked/unchecked
                                        if (Boolean.parseBoolean(value)) {
                                            value = iu.getString("LegalHoldResource.SurveyValue.Checked");
                                        } else {
                                            value = iu.getString("LegalHoldResource.SurveyValue.Unchecked");
                                        }
                                    }


                                    // For upload fields the stored value is a dataset ID. It is
                                    // replaced with one line per root file: the relative path, or
                                    // "N/A", then " / " and the display size.
                                    if (formOption.getType() == FormElementType.DATA_UPLOAD) {
                                        List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(value);
                                        // Join the file infos of the dataset, one per line
                                        value = datasetFileInfos.stream().map(fileInfo -> {
                                            String relativePath = fileInfo.getRelativePath();
                                            if (relativePath == null) {
                                                relativePath = "N/A";
                                            }
                                            return relativePath+" / "+FormattingUtils.sizeToDisplaySize(fileInfo.getSize());
                                        }).collect(Collectors.joining("\n"));
                                    }
                                    // Example: the second form option (i = 1) goes to column 4.
                                    values[i + responseHeaders.size()] = value;
                                } else {
                                    values[i + responseHeaders.size()] = "";
                                }
                            }

                            csvWriter.writeNext(values);
                        }

                        // The folder name comes from the notice subject and ID, so the responses
                        // CSV and that notice's HTML files normally land in the same folder.
                        String noticeModelCsvName = getNoticeFolderName(noticeModel, noticeParameters)+"/Responses.csv";
                        zipOutputStream.putNextEntry(new ZipEntry(noticeModelCsvName));
                        zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        LOGGER.error("Error writing notice CSV for "+noticeId, e);
                    }
                }
            }

            // Adds the notice stylesheet, then one HTML file per notice event, under the notice's
            // folder in an HTML subfolder. The builder is created once and shared by every notice
            // and event.
            private void writeUserNoticeHtmls(ZipOutputStream zipOutputStream) throws IOException {
                NoticeHtmlBuilder noticeHtmlBuilder = new NoticeHtmlBuilder(schedulerApplication, user, noticeExportOptions);

                // Add the CSS inline if the config is set to, otherwise add it to the zip as a separate file
                try (InputStream stylesInputStream = getClass().getResourceAsStream("/templates/userNoticeStyles.css")) {
                    // Depending on configuration, the CSS is put inside each HTML page, or written
                    // once as styles.css at the zip root and linked.
                    if (schedulerApplication.getConfiguration().getInlineUserNoticeCss()) {
                        String cssText = IOUtils.toString(stylesInputStream, StandardCharsets.UTF_8);
                        noticeHtmlBuilder.addStyleElement(cssText);
                    } else {
                        zipOutputStream.putNextEntry(new ZipEntry("styles.css"));

                        // Copies the stylesheet into the current zip entry through NIO channels.
                        // Closing this channel is not needed, since the stylesheet stream closes
                        // at the end of the try block.
                        ReadableByteChannel stylesReadableChannel = Channels.newChannel(stylesInputStream);
                        WritableByteChannel zipWriteableChannel = Channels.newChannel(zipOutputStream);

                        // An 8192-byte buffer is reused for every chunk.
                        ByteBuffer buffer = ByteBuffer.allocate(8192);

                        while (stylesReadableChannel.read(buffer) != -1) {
                            buffer.flip();

                            // write may take only part of the buffer, so it loops until the buffer
                            // is empty before reading more.
                            while (buffer.hasRemaining()) {
                                zipWriteableChannel.write(buffer);
                            }

                            // compact moves any unread bytes to the front and switches the buffer
                            // back to filling for the next read.
                            buffer.compact();
                        }

                        noticeHtmlBuilder.linkStyleSheet("../../styles.css");
                    }
                } catch(Exception e) {
                    // A missing or unreadable stylesheet is logged and the HTML files are still
                    // written, just without styling.
                    LOGGER.error("Cannot add HTML notice CSS", e);
                }

                // Each notice is imprinted into the builder before its events are printed, so each
                // event is rendered for the notice it belongs to.
                for (String noticeId : noticeIds) {
                    com.selmevik.automate.utils.models.api.notice.Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeId);

                    noticeHtmlBuilder.imprintNotice(notice);

                    for (NoticeEvent noticeEvent : noticeIdToEvents.get(noticeId)) {
                        String htmlResult = noticeHtmlBuilder.printNoticeEvent(noticeEvent);

                        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeEventParameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);

                        // Evaluate any remaining parameters in the HTML
                        String html = schedulerApplication.getNoticeUtils().evaluateParameters(noticeEventParameters, htmlResult);

                        UserAccount noticeEventUser = schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());
                        // Falls back to the event ID when the account is gone, then strips
                        // characters not allowed in file names.
                        String username = noticeEventUser != null ? noticeEventUser.getName() : noticeEvent.getId();
                        username = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(username);
                        // The file name adds the first five characters of the event ID, so two
                        // users with the same display name still get separate files, for example
                        // "<user> (abcde).html". The event ID must be at least five characters
                        // long.
                        String userNoticeHtmlName = getNoticeFolderName(notice, noticeEventParameters)+"/HTML/"+username+" ("+noticeEvent.getId().substring(0, 5)+").html";

                        zipOutputStream.putNextEntry(new ZipEntry(userNoticeHtmlName));
                        zipOutputStream.write(html.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }

            // The folder name is the subject plus " (" and the first five characters of the notice
            // ID plus ")". Parameters are evaluated first, then the result is sanitized for use as
            // a file name.
            private String getNoticeFolderName(com.selmevik.automate.utils.models.api.notice.Notice noticeModel, Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters) {
                String folderName = noticeModel.getSubject()+" ("+noticeModel.getId().substring(0, 5)+")";

                // Evaluate any parameters in the subject
                String evaluatedFolderName = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, folderName);

                // Sanitizing comes after evaluation, so characters brought in by parameter values
                // are cleaned as well.
                return com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(evaluatedFolderName);
            }
        };

        // Create the file name using the format "yyyyMMdd legalHoldName (shortId).zip"
        DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC"));
        // The download name is the current UTC date as yyyyMMdd, a space, the hold name and the
        // first five ID characters in parentheses, all sanitized, then ".zip" is added in the
        // header.
        String fileName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(fileDateTimeFormatter.format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis())) + " " + legalHold.getName() + " (" + legalHold.getId().substring(0, 5) + ")");
        // The entity is the StreamingOutput, so the zip is written only after the status and
        // headers have been sent.
        return Response.status(Response.Status.OK)
                .type("application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\""+fileName+".zip\"")
                .entity(streamingOutput)
                .build();
    }


  /**
   * Lists the holds the caller may view. The response cache is tried first, and a CacheException
   * means the list must be built fresh.
   */
  @GET
  @Operation(tags = {"Legal Hold"}, operationId = "GetLegalHolds", summary = "Get Legal Holds", description = "Get legal holds", responses = {
      @ApiResponse(description = "The list of legal holds", content = @Content(array = @ArraySchema(schema = @Schema(implementation = LegalHold.class))))})
  @SecurityRequirement(name = "Bearer_Token")
  public Response getLegalHolds(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    // The last-modified stamp for the "" key changes whenever any handler resets LEGAL_HOLDS, and
    // it is part of the ETag.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLDS, "");

    try {
      // The cache lookup uses the last-modified stamp, the request and the session, so cached
      // lists are kept per session.
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      List<LegalHold> viewableLegalHolds = new ArrayList<>();

      // Permissions are set on each hold for this caller, and holds the caller cannot view are
      // left out.
      for (LegalHold legalHold : legalHolds.values()) {
        // Add user permissions to the legal hold
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        if (result.canView()) {
          viewableLegalHolds.add(result);
        }
      }

      // Sorting ignores case; for example "alpha" comes before "Beta".
      viewableLegalHolds.sort(Comparator.comparing(LegalHold::getName, String.CASE_INSENSITIVE_ORDER));

      // The ETag combines the stamp and the session, for example stamp 1700 and session s1 give
      // "1700-s1".
      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(viewableLegalHolds).build();
    }
  }

  /**
   * Returns the hold's audit events. A caller without VIEW gets an empty list with 200 instead of
   * 403. It is cached under the per-hold LEGAL_HOLD key.
   */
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
      return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
        {
          put("legalHoldId", legalHoldId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    // Shares the LEGAL_HOLD key with the participations endpoint, so a reset of that key makes
    // both refresh.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);

    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
      // The permission check runs only when the cache misses.
      if (!legalHold.getUserPermissions().contains(Permission.VIEW)) {
        // Return an empty list if the user cannot view the events
        return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
      }
      List<AuditEvent> auditEvents = schedulerApplication.getAuditLogDao().getAuditEvents(legalHoldId);
      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(auditEvents).build();
    }
  }

  /**
   * Imports users into a role by ID, name or email, writes a per-identifier status CSV and
   * persists the new participations. The result carries the CSV text, the added user IDs and the
   * failure count.
   */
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
    // Either MODIFY or MANAGE is enough to import.
    if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MANAGE)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    // Only accounts from user services with user sync enabled are indexed, so users from any other
    // service are reported as not found.
    Set<String> userSyncEnabledUserServiceIds = schedulerApplication.getUsersResource().getUserSyncEnabledUserServiceIds();
    Map<String, Set<UserAccount>> identifierToUsers = new HashMap<>();
    // Builds an index from the chosen identifier to accounts. A name or email can match several
    // accounts, hence sets. Any other identifier type is rejected.
    switch (identifierType) {
      case "id":
        Map<String, UserAccount> users = schedulerApplication.getUsersResource().getImmutableUsers();
        for (Map.Entry<String, UserAccount> userEntry : users.entrySet()) {
          if (userEntry.getValue().getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userEntry.getValue().getUserServiceId())) {
            Set<UserAccount> newMapping = new HashSet<>();
            // putIfAbsent returns the set already in the map, or null after storing newMapping;
            // either way existingMapping ends up being the set held in the map.
            Set<UserAccount> existingMapping = identifierToUsers.putIfAbsent(userEntry.getKey(), newMapping);
            if (existingMapping == null) {
              existingMapping = newMapping;
            }

            existingMapping.add(userEntry.getValue());
          }
        }
        break;
      // Names are matched exactly as typed, with case and spacing kept.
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
      // Accounts without an email are left out of the email index.
      case "email":
        for (UserAccount userAccount : schedulerApplication.getUsersResource().getImmutableUsers().values()) {
          // The email match is exact; case and spacing in the imported list must match the
          // account.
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
        // An unknown identifier type returns before any CSV or participation is made.
        return ExceptionUtils.toResponse("unknownIdentifierType");
    }

    String currentDate = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC")).format(
        Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis()));
    String fileName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(currentDate + " " + legalHold.getName() + " (" + legalHold.getId().substring(0, 5) + ") - Custodian Import.csv");
    UserImportResult importResult = new UserImportResult(fileName, userIdentifiers.size());

    List<LegalHoldParticipation> newLegalHoldParticipations = new ArrayList<>();

    // Write user import CSV
    try (Writer writer = new StringWriter();
    CSVWriter csvWriter = new CSVWriter(writer)) {
      // The first header cell is the identifier type with its first letter capitalized, for
      // example "email" becomes "Email".
      csvWriter.writeNext(new String[] {identifierType.substring(0, 1).toUpperCase() + identifierType.substring(1), "Status", "Details"});

      // One array is reused for every row. writeNext writes the row out immediately, and each path
      // below sets the status and details again before the next write.
      String[] values = new String[3];
      List<String> addedUserIds = new ArrayList<>();
      // Each matching account for an identifier is tried in turn until one is added; the row shows
      // the outcome of the last account tried.
      for (String identifier : userIdentifiers) {
        values[0] = identifier;

        boolean userAdded = false;
        // An identifier with no indexed account gets Not Added and Custodian Not Found.
        Set<UserAccount> userAccounts = identifierToUsers.get(identifier);
        if (userAccounts != null) {
          for (UserAccount userAccount : identifierToUsers.get(identifier)) {

            // Details are reset for each account, so a null here means the account passed every
            // check so far.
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
              // The account's user service must exist and must allow its users in the requested
              // role; only an explicit true passes.
              UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
              if (userService == null) {
                values[2] = iu.getString("LegalHoldResource.UserImport.UserServiceNotFound"); 
              } else {
                switch (legalHoldRole) {
                  case ADMINISTRATOR:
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

            // Accounts that passed are checked against participations already stored and against
            // those added earlier in this request.
            if (values[2] == null) {
              // Check if the user is already assigned to the legal hold
              LegalHoldParticipation participation = schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipation(legalHoldId, userAccount.getId(), legalHoldRole);
              // The in-request check catches duplicates: an identifier listed twice gives Added
              // first and Already Present second.
              if (participation != null || addedUserIds.contains(userAccount.getId())) {
                values[2] = iu.getString("LegalHoldResource.UserImport.CustodianAlreadyPresent");
              } else {
                // Add the details to the lists so it can be added to both participations and the admins list if it is an admin
                participation = new LegalHoldParticipation(legalHoldId, userAccount.getId(), legalHoldRole);
                newLegalHoldParticipations.add(participation);

                userAdded = true;
                values[1] = iu.getString("LegalHoldResource.UserImport.Added");
                values[2] = "";
              }
            }

            // Stops at the first added account, so one identifier adds at most one user.
            if (userAdded) {
              addedUserIds.add(userAccount.getId());
              break;
            } else {
              values[1] = iu.getString("LegalHoldResource.UserImport.NotAdded");
            }
          }
        } else {
          // Sets both cells, since the reused array may still hold text from the previous row.
          values[1] = iu.getString("LegalHoldResource.UserImport.NotAdded");
          values[2] = iu.getString("LegalHoldResource.UserImport.CustodianNotFound");
        }

        csvWriter.writeNext(values);
      }

      // Update participations with state of custodians added so far
      schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newLegalHoldParticipations);

      // Example: 5 identifiers with 3 added gives a failed count of 2.
      importResult.setAddedUserIds(addedUserIds);
      // Identifiers that resolve to the same account count once as added and once as failed.
      importResult.setFailedCount(importResult.getTotalCount() - addedUserIds.size());
      importResult.setCsv(writer.toString());

      // There are new administrators, update
      if (legalHoldRole == LegalHoldRole.ADMINISTRATOR) {
        // Add the administrators to the legal hold
        legalHold.getAdministratorIds().addAll(addedUserIds);
        // For administrator imports, the added IDs are also written into the hold's administrator
        // ID set and the hold is persisted, in addition to the participations.
        schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
      }
    }

    // A custodian import fires the custodians-added webhook only when something was added. An
    // administrator import always fires a modified webhook and tracks utilization, even when
    // nothing was added.
    if (legalHoldRole == LegalHoldRole.CUSTODIAN) {
      // Only trigger if new participations were added
      if (newLegalHoldParticipations.size() > 0) {
        // Notify using webhook
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(newLegalHoldParticipations), user.getName());
      }
    } else {
      // Permissions are recomputed after the administrator set has changed, for the webhook
      // payload.
      LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_MODIFIED, eventResult, user.getName());
      trackLegalHoldUtilization(legalHold);
    }

    // The implicit policies are rebuilt from the stored participations, which now include the new
    // ones.
    updateLegalHoldImplicitPolicies(legalHoldId);

    // Reset the IDs for legal holds
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);

    return Response.status(Response.Status.OK).entity(importResult).build();
  }

  /**
   * Returns the hold's participations sorted by role, then email, then user ID. A caller without
   * sensitive view gets an empty wrapper with 200. Cached under the per-hold LEGAL_HOLD key.
   */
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
      // canViewSensitive is used here instead of a permission lookup.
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
          // The key is role, email and user ID joined by "_". Roles sort by name, so ADMINISTRATOR
          // rows come before CUSTODIAN rows, and the user ID suffix keeps apart two participants
          // with the same role and email.
          sortedParticipations.put(legalHoldParticipation.getRole() + "_" + participationUser.getEmail() + "_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
        } else {
          // The user is not found
          sortedParticipations.put(legalHoldParticipation.getRole() + "_N/A_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
        }
      }
      
      // TreeMap values come out in ascending key order, which gives the sorted list.
      List<LegalHoldParticipation> sortedViewableParticipations = new ArrayList<>(sortedParticipations.values());

      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new LegalHoldParticipations(sortedViewableParticipations)).build();
    }
  }

  /**
   * Plain DAO passthrough for other components, with no permission check and no cache.
   */
  public List<LegalHoldParticipation> getParticipations(String legalHoldId) {
    return schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId);
  }

  /**
   * Returns collection events sorted by triggered date, oldest first. A caller without sensitive
   * view gets an empty list. Cached under COLLECTION_EVENTS for this hold.
   */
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

    // Uses its own cache key, so only resets of COLLECTION_EVENTS for this hold refresh it.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.COLLECTION_EVENTS, legalHoldId);

    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
      if (!legalHold.canViewSensitive()) {
        // Return an empty list if the user cannot view the collection events
        return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
      }

      // The DAO result is copied before sorting, so the list the DAO returned is left as it was.
      List<CollectionEvent> viewableCollectionEvents = new ArrayList<>(schedulerApplication.getSchedulerConfigurationDao().getLegalHoldCollectionEvents(legalHoldId));

      // Ascending order by the triggered date's natural ordering.
      viewableCollectionEvents.sort(Comparator.comparing(CollectionEvent::getTriggeredDate));

      return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(viewableCollectionEvents).build();
    }
  }


    /**
     * Returns notice dataset events grouped by user ID. A caller without sensitive view gets an
     * empty map. Cached under the NOTICES key for this hold.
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

        // NOTICES is reset by commands, updates, add and delete, so those refresh this response.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException cacheException) {
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            // The literal header name "ETag" is the same header the other endpoints set through
            // HttpHeaders.ETAG.
            if (!legalHold.canViewSensitive()) {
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
     * Builds a NoticeInfo for every notice of the hold, with event counts and evaluated subject,
     * sorted by creation date. A caller without sensitive view gets an empty list.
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
                // Reads all notices stored for the hold, not only those listed in the hold's
                // configurations.
                List<com.selmevik.automate.utils.models.api.notice.Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
                List<NoticeInfo> noticeInfos = new ArrayList<>();

                for(com.selmevik.automate.utils.models.api.notice.Notice noticeModel: noticeModels) {
                    // A notice that fails to build is logged and left out, so the others are still
                    // returned.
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

                // Ascending creation date, so the oldest notice comes first.
                noticeInfos.sort(Comparator.comparing(NoticeInfo::getCreatedDate));

                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(noticeInfos).build();
            }
        }

    }


    /**
     * Returns the calling user's own notices in this hold, sorted by sent date. Callers with no
     * ID, no account or no view permission get an empty list.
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

            // The caller's own user ID is used as the account key, so only notices sent to the
            // caller are listed.
            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(user.getId());
            // All three conditions produce the same empty 200 response.
            if (user.getId() == null || userAccount == null || !legalHold.canView()) {
                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<UserNotice>()).build();
            }

            List<com.selmevik.automate.utils.models.api.notice.Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
            List<UserNotice> userNotices = new ArrayList<>();

            for(com.selmevik.automate.utils.models.api.notice.Notice noticeModel: noticeModels) {
                // Only events addressed to the caller are turned into user notices.
                for(NoticeEvent noticeEvent: schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(noticeModel.getId(), user.getId())) {
                    UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
                    // Each built user notice has its own view check; notices it rejects are left
                    // out.
                    if (userNotice.canView()) {
                        userNotices.add(userNotice);
                    }
                }
            }

            // Ascending sent date, oldest first.
            userNotices.sort(Comparator.comparing(UserNotice::getSentDate));
            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                .type(MediaType.APPLICATION_JSON_TYPE).entity(userNotices).build();
        }
    }


    /**
     * Creates a DRAFT hold. Checks run in this order: create permission, matter access and enabled
     * state, repository and SMTP visibility, unique name, notice configurations (non-silent only),
     * collection configurations, and user compatibility and eligibility. The submission is changed
     * along the way (client ID, trimmed name, notice types and flags, trigger, parameters), and
     * the hold is built from it.
     */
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
        // Create permission is checked against the built-in legal holds scope only.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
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
        // Either MODIFY or MODIFY_CHILDREN on the matter allows creating a hold under it.
        Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
        if (!matterPermissions.contains(Permission.MODIFY) && !matterPermissions.contains(Permission.MODIFY_CHILDREN)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Ensure the matter is enabled.
        if (!matter.getEnabled()) {
            return ExceptionUtils.toResponse("matterNotEnabled", Response.Status.BAD_REQUEST);
        }

        // The client always follows the matter, whatever client ID the caller sent.
        legalHoldSubmission.setClientId(matter.getClientId());

        // Ensure the user has view permissions for the data repository and SMTP server IDs if either are set.
        if (legalHoldSubmission.getDataRepositoryId() != null) {
            // Viewing the repository is allowed through any of these identifiers: all resources,
            // all repositories, or this one. SystemBearerUser skips the check.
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
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("legalHoldNameMissing", Response.Status.BAD_REQUEST);
        }
        // The trimmed name is what gets compared and stored. The comparison ignores case, so "
        // Hold A " clashes with an existing "hold a".
        name = name.trim();
        // A linear scan over every hold in memory.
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
            if (holdNoticeConfiguration == null) {
                return ExceptionUtils.toResponse("missingHoldNoticeConfiguration", Response.Status.BAD_REQUEST);
            }
            holdNoticeConfiguration.setEnabled(true);
            holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);

            // Template view permission is checked before the configuration's validity, so a caller
            // without access gets 403 even for a configuration that is also invalid.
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
            // Example: a submitted trigger of ON_HOLD_RESPONSE is changed to ON_HOLD when the hold
            // template has no survey form options; a null trigger always becomes ON_HOLD.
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
                    surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);

                    if (!validatePermissionForNoticeTemplate(user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
                        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                    }
                    if (!surveyNoticeConfiguration.isValid()) {
                        return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
                    }
                    // A disabled survey can reference a template that no longer exists and still
                    // pass.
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
                    // Every parameter needs a non-blank name and a non-null value, and this is
                    // checked before normalization.
                    if (parameterModel.getName() == null || parameterModel.getName().trim().length() == 0 || parameterModel.getValue() == null) {
                        return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
                    }
                }

                // Normalize the parameters.
                parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);

                for (String parameterName : parameters.keySet()) {
                    if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
                        return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
                            put("parameter", parameterName);
                        }}, Response.Status.BAD_REQUEST);
                    }
                }

                legalHoldSubmission.setParameters(parameters);
            }
        }

        // Ensure that the specified collection configurations are valid.
        Map<String, CollectionConfiguration> collectionConfigurations = legalHoldSubmission.getCollectionConfigurations();
        if (collectionConfigurations != null) {
            // Collection configurations are checked whether or not the hold is silent, and each is
            // marked untriggered first.
            for (CollectionConfiguration collectionConfiguration : collectionConfigurations.values()) {
                // Set the collection to untriggered now that it's been added to the legal hold.
                collectionConfiguration.setTriggered(false);

                // View permission on collection templates is checked before the configuration's
                // validity.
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
            // When the hold is neither silent nor has login links, administrators must exist and
            // must not be managed accounts; custodians face the same check on the next lines.
            return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
        }
        // Ensure that all the Custodians are compatible with the way Legal Hold is configured.
        if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getCustodianIds())) {
            return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
        }
        // Ensure that all the Administrators and Custodians are valid users.
        Response errorResponse = validateAdministratorAndCustodianUsers(legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds());
        // Eligibility is checked last, administrators before custodians; the response lists the
        // offending users.
        if (errorResponse != null) {
            return errorResponse;
        }

        // Generate the unique legal hold ID and populate the legal hold information.
        String legalHoldId = UUID.randomUUID().toString();
        // The hold is built from the submission already changed above. Defaults are applied before
        // the state and task state are forced, so the new hold is always a DRAFT with no running
        // task.
        LegalHold legalHold = new LegalHold(legalHoldSubmission);
        legalHold.setId(legalHoldId);
        // setDefaults runs before state and task are set, so those two values always win over any
        // default.
        legalHold.setDefaults();
        legalHold.setState(LegalHoldState.DRAFT);
        legalHold.setTaskDone();

        // The same timestamp is used for the created date and the audit event.
        long createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
        legalHold.setCreatedDate(createdDate);
        legalHold.setCreatedBy(user.getName());

        // Add the legal hold to the configuration database.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHold(legalHold);

        // Add the legal hold in the local cache.
        legalHolds.put(legalHoldId, legalHold);

        // Add the audit event for adding the legal hold.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), legalHoldId, createdDate, user.getName(), EventType.Type.LEGAL_HOLD_ADDED, "", (request != null) ? request.getRemoteAddr() : "N/A"));

        // Utilization is tracked after the hold has been stored and added to the map.
        trackLegalHoldUtilization(legalHold);

        // Both roles go into one list for a single DAO write and for the policy rebuild;
        // custodians are also collected separately for the custodians-added webhook and the
        // schedule event.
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
            // A user listed as both administrator and custodian gets two participations, one per
            // role.
            custodiansAdded.add(legalHoldParticipation);
        }
        // Add the administrators and custodians information into the configuration database.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(legalHoldParticipations);

        // Update the implicit policies for the new legal hold.
        updateLegalHoldImplicitPolicies(legalHoldId, legalHoldParticipations);

        // Reset the legal hold cache and notices for the legal holds in the cache so that they are updated with the new information.
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        // Resetting LEGAL_HOLDS makes the new hold appear in list results; the per-hold keys make
        // sure nothing cached under this ID is served.
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

        // Ensure that the user has the appropriate permissions for the newly added legal hold.
        LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

        // Trigger the webhook for the legal hold added event.
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ADDED, eventResult, user.getName());

        // The custodians webhook fires only when the submission named custodians.
        if (custodiansAdded.size() > 0) {
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(custodiansAdded), user.getName());
        }

        // Trigger the legal hold created event for the new legal hold.
        schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(LegalHoldEvent.LEGAL_HOLD_CREATED, legalHold, custodiansAdded);

        // Ensure that the user has the appropriate permissions for the added legal hold.
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        // Responds with the hold carrying the caller's permissions.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Applies a partial update. Fields left null in the submission keep their current values.
     * Validation runs before the in-progress check, so an invalid submission is refused even while
     * the hold is busy.
     */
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

        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

        // Returns the first rule broken, or null when the submission may be applied.
        Response errorResponse = validateLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, result.getUserPermissions());
        if (errorResponse != null) {
            return errorResponse;
        }

        // Ensure that the legal hold is not currently running a command.
        if (isLegalHoldCommandInProgress(originalLegalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }

        try {
            // Set before changing anything and cleared in finally, so a concurrent command or
            // update sees the hold as busy.
            originalLegalHold.setCommandInProgress(true);

            // Perform the update of the legal hold.
            performLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, (request != null) ? request.getRemoteAddr() : "N/A");

            // Ensure that the user has the appropriate permissions for the legal hold.
            LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            // Trigger the webhook for the legal hold modified event.
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_MODIFIED, eventResult, user.getName());

            trackLegalHoldUtilization(originalLegalHold);
            // Notice utilization is tracked only for ACTIVE holds, whose notices have been built.
            if (originalLegalHold.getState().equals(LegalHoldState.ACTIVE)) {
                trackLegalHoldNoticesUtilization(originalLegalHold);
            }

            // Ensure that the user has the appropriate permissions for the updated legal hold.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            // Update the legal hold's implicit policies.
            updateLegalHoldImplicitPolicies(legalHoldId);

            // Reset the legal hold cache and notices for the legal holds in the cache so that they are updated with the new information.
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } finally {
            // Clears the flag even if performLegalHoldUpdate throws.
            originalLegalHold.setCommandInProgress(false);
        }
    }


  /**
   * MODIFY may change any allowed field. A MANAGE-only user may send fields only with their
   * current values, which effectively limits them to participant changes other than
   * administrators. Only DRAFT and ACTIVE holds can be updated, and the matter can never be
   * changed here. Returns null when every rule holds.
   */
  private Response validateLegalHoldUpdate(
      BearerUser user,
      LegalHold originalLegalHold,
      LegalHoldSubmission legalHoldSubmission,
      Set<Permission> permissions) {
    final boolean canModify = permissions.contains(Permission.MODIFY);
    final boolean canManage = permissions.contains(Permission.MANAGE);
    if (!canModify && !canManage) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    // Any state other than DRAFT and ACTIVE is refused with the state's name in the error.
    final boolean isDraft = originalLegalHold.getState() == LegalHoldState.DRAFT;
    final boolean isActive = originalLegalHold.getState() == LegalHoldState.ACTIVE;
    if (!isDraft && !isActive) {
      return ExceptionUtils.toResponse("cannotModifyLegalHold", new HashMap<String, String>(){{
        put("state", originalLegalHold.getState().toString());
      }}, Response.Status.FORBIDDEN);
    }

    final String name = legalHoldSubmission.getName();
    final String matterId = legalHoldSubmission.getMatterId();
    final String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
    final String smtpServerId = legalHoldSubmission.getSmtpServerId();

    // A different matter is always refused, even with MODIFY; sending the current matter or none
    // passes.
    if ((matterId != null) && (!matterId.equals(originalLegalHold.getMatterId()))) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // A blank name means "unchanged". A different name needs MODIFY and must not match, ignoring
    // case, any other hold's name.
    if (((name != null) && (name.trim().length() > 0))
        && (!name.equals(originalLegalHold.getName()))) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      // The hold being updated is skipped, so changing only the case of its own name is allowed.
      for (LegalHold legalHold : legalHolds.values()) {
        if (!legalHold.getId().equals(originalLegalHold.getId())) {
          if (name.equalsIgnoreCase(legalHold.getName())) {
            return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
          }
        }
      }
    }
    // A new repository needs MODIFY and view access through one of the three identifiers, unless
    // the caller is SystemBearerUser.
    if ((dataRepositoryId != null)
        && (!dataRepositoryId.equals(originalLegalHold.getDataRepositoryId()))) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }

      final Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
      resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, dataRepositoryId));
      // SystemBearerUser bypasses resource checks here, as in addLegalHold.
      if (!((user instanceof SystemBearerUser))
          && !schedulerApplication
              .getSecurityPolicyUtil()
              .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
    }

    // SMTP server changes follow the same rule as repository changes.
    if ((smtpServerId != null)
        && (!smtpServerId.equals(originalLegalHold.getSmtpServerId()))) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      final Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_SMTP_SERVERS));
      resourceIdentifiers.add(new Identifier(IdentifierType.SMTP_SERVER_ID, smtpServerId));
      if (!((user instanceof SystemBearerUser))
          && !schedulerApplication
              .getSecurityPolicyUtil()
              .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
    }

    // Submitted and current configurations are paired, so each section below can tell an unchanged
    // value from a change.
    final NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
    final NoticeConfiguration originalHoldNoticeConfiguration = originalLegalHold.getHoldNoticeConfiguration();
    final NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
    final NoticeConfiguration originalReleaseNoticeConfiguration = originalLegalHold.getReleaseNoticeConfiguration();
    final Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
    final Map<String, NoticeConfiguration> originalSurveyNoticeConfigurations = originalLegalHold.getSurveyNoticeConfigurations();

    Boolean silent = legalHoldSubmission.getSilent();
    // Changing the silent flag needs MODIFY and is allowed only on a DRAFT.
    if ((silent != null) && (silent != originalLegalHold.getSilent())) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      if (!isDraft) {
        return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSilentState", Response.Status.BAD_REQUEST);
      }
    }
    // From here on silent means the effective value: the submitted one if given, otherwise the
    // stored one.
    if (silent == null) {
      silent = originalLegalHold.getSilent();
    }

    // Notice checks apply only when the effective hold is not silent; for a silent hold the notice
    // configurations in the submission are not validated.
    if (silent != Boolean.TRUE) {
      final SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
      if ((surveyNoticesTrigger != null)
          && (surveyNoticesTrigger != originalLegalHold.getSurveyNoticesTrigger())) {
        if (!canModify) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        if (!isDraft) {
          return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSurveyNoticesTrigger", Response.Status.BAD_REQUEST);
        }
        // Switching to ON_HOLD_RESPONSE checks the hold template of the currently stored hold
        // notice, not one submitted in this same request.
        if (surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD_RESPONSE) {
          final NoticeTemplate holdNoticeTemplate =
              schedulerApplication
                  .getNoticeTemplateResource()
                  .getNoticeTemplate(originalHoldNoticeConfiguration.getNoticeTemplateId());
          if (!holdNoticeTemplate.hasSurveyFormOptions()) {
            return ExceptionUtils.toResponse("holdNoticeHasNoSurveyFormOptionsForSurveyTrigger", Response.Status.BAD_REQUEST);
          }
        }
      }

      // The submitted hold notice is forced to enabled and HOLD before being compared, so the
      // comparison matches how it would be stored.
      if (holdNoticeConfiguration != null) {
        holdNoticeConfiguration.setEnabled(true);
        holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);
        // A MANAGE-only caller may resend the configuration only if it is not different from the
        // current one.
        if (!canModify && holdNoticeConfiguration.different(originalHoldNoticeConfiguration)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        // Template permission is checked only on a real change: no stored configuration, or a
        // non-null template ID that differs. Example: stored template t1 with a submitted null ID
        // skips the check; t1 to t2 runs it.
        final boolean changedNoticeTemplateId =
            (originalHoldNoticeConfiguration == null)
                || (((holdNoticeConfiguration.getNoticeTemplateId() != null)
                    && (!holdNoticeConfiguration
                        .getNoticeTemplateId()
                        .equals(originalHoldNoticeConfiguration.getNoticeTemplateId()))));
        if (changedNoticeTemplateId
            && !validatePermissionForNoticeTemplate(
                user, holdNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        final NoticeTemplate holdNoticeTemplate =
            schedulerApplication
                .getNoticeTemplateResource()
                .getNoticeTemplate(holdNoticeConfiguration.getNoticeTemplateId());
        if (holdNoticeTemplate == null) {
          return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>(){{
            put("noticeTemplateId", holdNoticeConfiguration.getNoticeTemplateId());
          }}, Response.Status.BAD_REQUEST);
        }
        // The configuration must be valid on its own, and the stored configuration must accept the
        // change, for example when parts of it have already been triggered.
        if (!holdNoticeConfiguration.isValid()
            || ((originalHoldNoticeConfiguration != null)
                && (!originalHoldNoticeConfiguration.isChangeValid(holdNoticeConfiguration)))) {
          return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
        }
      }

      // The release notice follows the same steps as the hold notice, typed RELEASE.
      if (releaseNoticeConfiguration != null) {
        releaseNoticeConfiguration.setEnabled(true);
        releaseNoticeConfiguration.setNoticeType(NoticeType.RELEASE);
        if (!canModify && releaseNoticeConfiguration.different(originalReleaseNoticeConfiguration)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        final boolean changedNoticeTemplateId =
            (originalReleaseNoticeConfiguration == null)
                || (((releaseNoticeConfiguration.getNoticeTemplateId() != null)
                    && (!releaseNoticeConfiguration
                        .getNoticeTemplateId()
                        .equals(originalReleaseNoticeConfiguration.getNoticeTemplateId()))));
        if (changedNoticeTemplateId
            && !validatePermissionForNoticeTemplate(
                user, releaseNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        final NoticeTemplate releaseNoticeTemplate =
            schedulerApplication
                .getNoticeTemplateResource()
                .getNoticeTemplate(releaseNoticeConfiguration.getNoticeTemplateId());
        if (releaseNoticeTemplate == null) {
          return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>(){{
            put("noticeTemplateId", releaseNoticeConfiguration.getNoticeTemplateId());
          }}, Response.Status.BAD_REQUEST);
        }
        if (!releaseNoticeConfiguration.isValid()
            || ((originalReleaseNoticeConfiguration != null)
                && (!originalReleaseNoticeConfiguration.isChangeValid(releaseNoticeConfiguration)))) {
          return ExceptionUtils.toResponse("releaseNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
        }
      }

      // A null survey map means "keep". A submitted map is treated as the full new set and is
      // checked against the stored one.
      if (surveyNoticeConfigurations != null) {
        if (!canModify) {
          // For MANAGE-only callers, any difference in count, an unknown key, or a different
          // configuration counts as a change and is refused.
          boolean surveyNoticeConfigurationsChanged =
              (originalSurveyNoticeConfigurations == null)
                  || (originalSurveyNoticeConfigurations.size() != surveyNoticeConfigurations.size());
          if (!surveyNoticeConfigurationsChanged) {
            for (String key : surveyNoticeConfigurations.keySet()) {
              final NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(key);
              final NoticeConfiguration originalSurveyNoticeConfiguration = originalSurveyNoticeConfigurations.get(key);
              if ((originalSurveyNoticeConfiguration != null)
                      && (!originalSurveyNoticeConfiguration.different(surveyNoticeConfiguration))) {
                continue;
              }

              surveyNoticeConfigurationsChanged = true;
              break;
            }
          }
          if (surveyNoticeConfigurationsChanged) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
          }
        }
        // Every submitted survey is typed SURVEY, then permission, template presence and validity
        // are checked.
        for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
          surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);
          // Defaults to changed, so a survey that is new or whose stored map is missing always
          // gets the template permission check.
          boolean changedNoticeTemplateId = true;
          if (originalSurveyNoticeConfigurations != null) {
            final NoticeConfiguration originalSurveyNoticeConfiguration =
                originalSurveyNoticeConfigurations.get(surveyNoticeConfiguration.getId());
            changedNoticeTemplateId =
                (originalSurveyNoticeConfiguration == null)
                    || (((surveyNoticeConfiguration.getNoticeTemplateId() != null)
                        && (!surveyNoticeConfiguration
                            .getNoticeTemplateId()
                            .equals(originalSurveyNoticeConfiguration.getNoticeTemplateId()))));
          }
          if (changedNoticeTemplateId
              && !validatePermissionForNoticeTemplate(
                  user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
          }

          // Only enabled surveys must point at an existing template.
          if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE) {
            final NoticeTemplate noticeTemplate =
                schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(surveyNoticeConfiguration.getNoticeTemplateId());
            if (noticeTemplate == null) {
              return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>(){{
                put("noticeTemplateId", surveyNoticeConfiguration.getNoticeTemplateId());
              }}, Response.Status.BAD_REQUEST);
            }
          }

          if (!surveyNoticeConfiguration.isValid()) {
            return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
          }
        }
        // Every stored survey must accept its submitted counterpart. A survey missing from the
        // submission is passed as null, and isChangeValid decides whether that removal is allowed.
        if (originalSurveyNoticeConfigurations != null) {
          for (NoticeConfiguration originalSurveyNoticeConfiguration :
              originalSurveyNoticeConfigurations.values()) {
            final NoticeConfiguration surveyNoticeConfiguration =
                surveyNoticeConfigurations.get(originalSurveyNoticeConfiguration.getId());
            if (!originalSurveyNoticeConfiguration.isChangeValid(surveyNoticeConfiguration)) {
              return ExceptionUtils.toResponse("cannotChangeTriggeredNoticeConfiguration", Response.Status.BAD_REQUEST);
            }
          }
        }
      }
    }

    // A null map means "keep the stored parameters".
    Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = legalHoldSubmission.getParameters();
    final Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> originalParameters = originalLegalHold.getParameters();

    // For MANAGE-only callers, only the values are compared, by key; any change in count, an
    // unknown key or a different value is refused.
    if (parameters != null) {
      if (!canModify) {
        // When the counts match, each submitted key must exist in the stored map with an equal
        // value.
        boolean parametersChanged = (originalParameters == null) || (originalParameters.size() != parameters.size());
        if (!parametersChanged) {
          for (String key : parameters.keySet()) {
            final com.selmevik.automate.utils.models.api.processingjob.Parameter parameter = parameters.get(key);
            final com.selmevik.automate.utils.models.api.processingjob.Parameter originalParameter = originalParameters.get(key);
            if ((originalParameter != null) && (originalParameter.getValue().equals(parameter.getValue()))) {
              continue;
            }

            parametersChanged = true;
            break;
          }
        }
        if (parametersChanged) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
      }

      // The presence check runs before normalization, as in addLegalHold.
      for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameter : parameters.values()) {
        if ((parameter.getName() == null)
            || (parameter.getName().trim().length() == 0)
            || (parameter.getValue() == null)) {
          return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
        }
      }
      // The normalized map is used only for the built-in name check; performLegalHoldUpdate stores
      // the parameters as the submission holds them.
      parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);
      for (String parameterName : parameters.keySet()) {
        if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
          return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>(){{
            put("parameter", parameterName);
          }}, Response.Status.BAD_REQUEST);
        }
      }
    }

    final Map<String, CollectionConfiguration> collectionConfigurations =
        legalHoldSubmission.getCollectionConfigurations();
    final Map<String, CollectionConfiguration> originalCollectionConfigurations =
        originalLegalHold.getCollectionConfigurations();
    // Collection configurations follow the same pattern as surveys: MANAGE-only callers may not
    // change them, changed templates need view permission, enabled ones need an existing template
    // and ECC profile, and stored ones must accept the change.
    if (collectionConfigurations != null) {
      if (!canModify) {
        boolean collectionConfigurationsChanged = (originalCollectionConfigurations == null) || (originalCollectionConfigurations.size() != collectionConfigurations.size());
        if (!collectionConfigurationsChanged) {
          for (String key : collectionConfigurations.keySet()) {
            final CollectionConfiguration collectionConfiguration = collectionConfigurations.get(key);
            final CollectionConfiguration originalCollectionConfiguration = originalCollectionConfigurations.get(key);
            if ((originalCollectionConfiguration != null) && (!originalCollectionConfiguration.different(collectionConfiguration))) {
              continue;
            }

            collectionConfigurationsChanged = true;
            break;
          }
        }
        if (collectionConfigurationsChanged) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
      }

      // Each submitted configuration is paired with the stored one by its own ID.
      for (CollectionConfiguration collectionConfiguration :
          collectionConfigurations.values()) {
        boolean changedCollectionTemplateId = true;
        if (originalCollectionConfigurations != null) {
          final CollectionConfiguration originalCollectionConfiguration =
              originalCollectionConfigurations.get(collectionConfiguration.getId());
          changedCollectionTemplateId =
              (originalCollectionConfiguration == null)
                  || (((collectionConfiguration.getCollectionTemplateId() != null)
                      && (!collectionConfiguration
                          .getCollectionTemplateId()
                          .equals(originalCollectionConfiguration.getCollectionTemplateId()))));
        }
        if (changedCollectionTemplateId
            && !validatePermissionForCollectionTemplate(
                user, collectionConfiguration.getCollectionTemplateId(), Permission.VIEW)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Only enabled configurations must resolve to a template and an ECC profile; unlike
        // activation, the profile's AD sync flag is not checked here.
        if (collectionConfiguration.getEnabled() == Boolean.TRUE) {
          final CollectionTemplate collectionTemplate =
              schedulerApplication
                  .getCollectionTemplateResource()
                  .getCollectionTemplate(collectionConfiguration.getCollectionTemplateId());
          if (collectionTemplate == null) {
            return ExceptionUtils.toResponse("cannotFindCollectionTemplate", new HashMap<String, String>(){{
              put("id", collectionConfiguration.getCollectionTemplateId());
            }}, Response.Status.BAD_REQUEST);
          }
          final EccProfileModel eccProfile =
              schedulerApplication
                  .getEccProfileResource()
                  .getEccProfile(collectionTemplate.getEccProfileId());
          if (eccProfile == null) {
            return ExceptionUtils.toResponse("cannotFindEccProfile", new HashMap<String, String>(){{
              put("id", collectionTemplate.getEccProfileId());
            }}, Response.Status.BAD_REQUEST);
          }
        }
        if (!collectionConfiguration.isValid()) {
          return ExceptionUtils.toResponse("collectionConfigurationInvalid", Response.Status.BAD_REQUEST);
        }
      }

      // Stored configurations missing from the submission are passed as null to isChangeValid.
      if (originalLegalHold.getCollectionConfigurations() != null) {
        for (CollectionConfiguration originalCollectionConfiguration :
            originalLegalHold.getCollectionConfigurations().values()) {
          final CollectionConfiguration collectionConfiguration =
              collectionConfigurations.get(originalCollectionConfiguration.getId());
          if (!originalCollectionConfiguration.isChangeValid(collectionConfiguration)) {
            return ExceptionUtils.toResponse("cannotChangeTriggeredCollectionConfiguration", Response.Status.BAD_REQUEST);
          }
        }
      }
    }

    final Set<String> administratorIds = legalHoldSubmission.getAdministratorIds();
    final Set<String> originalAdministratorIds = originalLegalHold.getAdministratorIds();

    // For MANAGE-only callers the administrator set must stay the same; equal size plus
    // containsAll means equal sets.
    if (!canModify && (administratorIds != null)) {
      final boolean administratorsChanged =
          (originalAdministratorIds == null)
              || (originalAdministratorIds.size() != administratorIds.size())
              || !originalAdministratorIds.containsAll(administratorIds);
      if (administratorsChanged) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
    }

    final String schedulerUrl = legalHoldSubmission.getSchedulerUrl();
    // Changing the scheduler URL also needs MODIFY.
    if (!canModify && (schedulerUrl != null) && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl())) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    // Extra rules for ACTIVE holds, applied only to fields actually submitted. For non-silent
    // holds an explicitly empty administrator set, an unknown SMTP server or a blank URL is
    // refused.
    if (isActive) {
      if (originalLegalHold.getSilent() != Boolean.TRUE) {
        // An empty administrator set is refused, but a null one keeps the current administrators
        // and passes.
        if (administratorIds != null && administratorIds.size() == 0) {
          return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Response.Status.BAD_REQUEST);
        }
        if (smtpServerId != null && schedulerApplication.getSmtpServerResource().getSmtpServer(smtpServerId) == null) {
          return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Response.Status.BAD_REQUEST);
        }
        if (schedulerUrl != null && schedulerUrl.trim().length() == 0) {
          return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Response.Status.BAD_REQUEST);
        }
      }

      // A repository counts if either the submitted ID or the stored ID resolves to an existing
      // repository.
      final boolean hasDataRepository =
          (((dataRepositoryId != null) && (schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null))
              || ((originalLegalHold.getDataRepositoryId() != null)
                  && (schedulerApplication.getDataRepositoryResource().getDataRepository(originalLegalHold.getDataRepositoryId()) != null)));
      if (!hasDataRepository) {
        // Submitted collection configurations replace the stored ones for this decision. Example:
        // submitting an empty map with stored collections present means collections do not require
        // a repository.
        boolean requiresDataRepository =
            ((collectionConfigurations != null)
                ? collectionConfigurations.size() > 0
                : ((originalCollectionConfigurations != null)
                    && (originalCollectionConfigurations.size() > 0)));
        if (!requiresDataRepository && (originalLegalHold.getSilent() != Boolean.TRUE)) {
          // Uses the effective notice configurations: submitted ones where given, stored ones
          // otherwise.
          final List<NoticeConfiguration> noticeConfigurations = new ArrayList<NoticeConfiguration>();
          noticeConfigurations.add(
              (holdNoticeConfiguration != null) ? holdNoticeConfiguration : originalHoldNoticeConfiguration);
          noticeConfigurations.add(
              (releaseNoticeConfiguration != null)
                  ? releaseNoticeConfiguration
                  : originalReleaseNoticeConfiguration);
          if (surveyNoticeConfigurations != null) {
            noticeConfigurations.addAll(surveyNoticeConfigurations.values());
          } else if (originalSurveyNoticeConfigurations != null) {
            noticeConfigurations.addAll(originalSurveyNoticeConfigurations.values());
          }
          // Null or disabled configurations never require a repository.
          for (NoticeConfiguration noticeConfiguration : noticeConfigurations) {
            if ((noticeConfiguration != null) && (noticeConfiguration.getEnabled() == Boolean.TRUE)) {
              final NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());
              if (noticeTemplate.requiresDataRepository()) {
                requiresDataRepository = true;
                break;
              }
            }
          }
        }
        // Reached only when no repository is available and something needs one.
        if (requiresDataRepository) {
          return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Response.Status.BAD_REQUEST);
        }
      }
    }

    // Compatibility and eligibility are checked on the effective participant sets; custodians fall
    // back to those stored in the DAO.
    final Set<String> adminIds =
        (administratorIds != null) ? administratorIds : originalAdministratorIds;
    // Custodians come from the DAO because the hold object stores only administrator IDs.
    final Set<String> custodianIds =
        (legalHoldSubmission.getCustodianIds() != null)
            ? legalHoldSubmission.getCustodianIds()
            : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipationUserIds(originalLegalHold.getId(), LegalHoldRole.CUSTODIAN);
    // The effective login-link flag combines with the effective silent flag to decide if managed
    // accounts are allowed.
    final Boolean enableLoginLinks =
            (legalHoldSubmission.getEnableLoginLinks() != null)
                    ? legalHoldSubmission.getEnableLoginLinks()
                    : originalLegalHold.getEnableLoginLinks();
    if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, adminIds)) {
      return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, custodianIds)) {
      return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    // Runs last and returns null when every administrator and custodian is eligible.
    return validateAdministratorAndCustodianUsers(adminIds, custodianIds);
  }


    /**
     * Example: a MANAGED account is compatible only when the hold is silent or has login links;
     * any other platform is compatible; a null account or null platform never is.
     */
    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private boolean isUserCompatibleWithLegalHold(UserAccount userAccount, LegalHold legalHold) {
        if (userAccount == null || userAccount.getPlatform() == null) {
            return false;
        } else {
            // A switch with one case, used only to pick out MANAGED.
            switch (userAccount.getPlatform()) {
                case MANAGED:
                    if (legalHold.getSilent() != Boolean.TRUE && legalHold.getEnableLoginLinks() != Boolean.TRUE) {
                        return false;
                    }
                // The MANAGED case falls through to here when allowed and then reaches the final
                // return true.
                default:
            }
        }

        return true;
    }

    /**
     * Returns true at once when the flags allow any account. Otherwise each ID must resolve to a
     * non-managed account, and an empty collection passes.
     */
    private boolean areUsersCompatibleWthLegalHold(Boolean silent, Boolean enableLoginLinks, Collection<String> userIds) {
        if (silent == Boolean.TRUE || enableLoginLinks == Boolean.TRUE) {
            return true;
        }

        // An ID with no account counts as incompatible.
        for (String userId : userIds) {
            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
            if (userAccount == null || userAccount.getPlatform() == UserAccountPlatform.MANAGED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Eligible means: the account is ACTIVE, belongs to a user service, that service exists and
     * has active user sync, and the service flag for the role is explicitly true. Any other role
     * is never eligible.
     */
    private boolean isUserEligibleForLegalHoldRole(LegalHoldRole role, UserAccount userAccount) {
        if (userAccount == null || userAccount.getUserAccountState() != UserAccountState.ACTIVE || userAccount.getUserServiceId() == null) {
            return false;
        }

        // A missing service or one whose sync is not active makes every role ineligible.
        UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
        if (userService == null || !userService.isUserSynchronizeActive()) {
            return false;
        }

        // Only ADMINISTRATOR and CUSTODIAN can return true; any other role reaches return false.
        switch (role) {
            case ADMINISTRATOR:
                return userService.getUsersEligibleLegalHoldAdministrator() == Boolean.TRUE;
            case CUSTODIAN:
                return userService.getUsersEligibleLegalHoldCustodian() == Boolean.TRUE;
        }

        return false;
    }

    /**
     * Checks administrators first and returns their error without checking custodians. Users are
     * listed by email when the account exists, otherwise by the given ID, one per line.
     */
    private Response validateAdministratorAndCustodianUsers(Collection<String> administratorIds, Collection<String> custodianIds) {
        List<String> invalidUsers = new ArrayList<>();

        for (String administratorId : administratorIds) {
            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(administratorId);
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.ADMINISTRATOR, userAccount)) {
                if (userAccount != null) {
                    invalidUsers.add(userAccount.getEmail());
                } else {
                    invalidUsers.add(administratorId);
                }
            }
        }

        if (invalidUsers.size() > 0) {
            Map<String, String> values = new HashMap<>();
            values.put("users", String.join("\n", invalidUsers));

            return ExceptionUtils.toResponse("invalidLegalHoldAdministratorUsers", values, Response.Status.BAD_REQUEST);
        }

        // invalidUsers is always empty at this point, so the custodian error lists custodians
        // only.
        for (String custodianId : custodianIds) {
            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(custodianId);
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
                if (userAccount != null) {
                    invalidUsers.add(userAccount.getEmail());
                } else {
                    invalidUsers.add(custodianId);
                }
            }
        }

        if (invalidUsers.size() > 0) {
            Map<String, String> values = new HashMap<>();
            values.put("users", String.join("\n", invalidUsers));

            return ExceptionUtils.toResponse("invalidLegalHoldCustodianUsers", values, Response.Status.BAD_REQUEST);
        }

        return null;
    }

    /**
     * True for SystemBearerUser. Otherwise the permission must be granted through all resources,
     * all notice templates, or this template ID.
     */
    private boolean validatePermissionForNoticeTemplate(BearerUser user, String noticeTemplateId, Permission permission) {
        if (user instanceof SystemBearerUser) {
            return true;
        }

        HashSet<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
        resourceIdentifiers.add(new Identifier(IdentifierType.NOTICE_TEMPLATE_ID, noticeTemplateId));

        return schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, permission);
    }

    /**
     * True for SystemBearerUser. Otherwise the permission must be granted through the
     * all-resources or all-collection-templates scope.
     */
    private boolean validatePermissionForCollectionTemplate(BearerUser user, String collectionTemplateId, Permission permission) {
        if (user instanceof SystemBearerUser) {
            return true;
        }

        HashSet<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES));

        return schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, permission);
    }

    /**
     * Applies an already-validated submission to the stored hold in place and collects localized
     * change details. Repository, SMTP server, URL, login links and parameters can change in any
     * state. A DRAFT also takes matter, name, description, trigger, silent flag and whole
     * configuration replacements. An ACTIVE hold merges configuration changes into the existing
     * objects and rebuilds notices when it is not silent.
     */
    private void performLegalHoldUpdate(BearerUser user, LegalHold originalLegalHold, LegalHoldSubmission legalHoldSubmission, String remoteAddress) {
        boolean isDraft = originalLegalHold.getState() == LegalHoldState.DRAFT;
        boolean isActive = originalLegalHold.getState() == LegalHoldState.ACTIVE;
        // Notices are rebuilt only for active, non-silent holds; drafts build theirs on ACTIVATE.
        boolean sendNotices = isActive && originalLegalHold.getSilent() != Boolean.TRUE;

        List<String> changedDetails = new ArrayList<>();

        // Data repository ID
        {
            String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
            // A detail line is added only when the value really changes; it uses the repository's
            // name, or the raw ID when the repository cannot be found.
            if (dataRepositoryId != null && !dataRepositoryId.equals(originalLegalHold.getDataRepositoryId())) {
                originalLegalHold.setDataRepositoryId(dataRepositoryId);

                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
                if (dataRepository != null) {
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.DataRepository", dataRepository.getName()));
                } else {
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.DataRepositoryId", dataRepositoryId));
                }
            }
        }

        // SMTP server ID
        {
            String smtpServerId = legalHoldSubmission.getSmtpServerId();
            if (smtpServerId != null && !smtpServerId.equals(originalLegalHold.getSmtpServerId())) {
                originalLegalHold.setSmtpServerId(smtpServerId);

                SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(smtpServerId);
                if (smtpServerModel != null) {
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SmtpServer", smtpServerModel.getName()));
                } else {
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SmtpServerId", smtpServerId));
                }
            }
        }

        // Scheduler URL
        {
            String schedulerUrl = legalHoldSubmission.getSchedulerUrl();
            // A blank URL is ignored, and a stored URL is always trimmed.
            if (schedulerUrl != null && schedulerUrl.trim().length() > 0 && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl())) {
                originalLegalHold.setSchedulerUrl(schedulerUrl.trim());

                changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SchedulerUrl", schedulerUrl.trim()));
            }
        }

        // Enable login links
        {
            Boolean enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
            // The login-link flag changes only when a non-null value is sent.
            if (enableLoginLinks != null && enableLoginLinks != originalLegalHold.getEnableLoginLinks()) {
                originalLegalHold.setEnableLoginLinks(enableLoginLinks);

                changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.EnableLoginLinks", enableLoginLinks));
            }
        }

        // Parameters (only for legal holds that are not silent)
        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = legalHoldSubmission.getParameters();
        Boolean silent = legalHoldSubmission.getSilent();
        // Read as (isDraft && silent != null) ? silent : stored value. Example: a draft whose
        // submission sets silent to true ignores the parameters; an ACTIVE hold always uses its
        // stored flag.
        boolean notSilentLegalHold = (isDraft && silent != null ? silent : originalLegalHold.getSilent()) != Boolean.TRUE;
        if (notSilentLegalHold && parameters != null) {
            Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> originalParameters = originalLegalHold.getParameters();

            // The whole parameter map is replaced. Detail lines are written only for new or
            // changed values, so removed parameters leave no line.
            originalLegalHold.setParameters(parameters);
            for (String key : parameters.keySet()) {
                com.selmevik.automate.utils.models.api.processingjob.Parameter parameter = parameters.get(key);
                com.selmevik.automate.utils.models.api.processingjob.Parameter originalParameter = (originalParameters != null) ? originalParameters.get(key) : null;
                // Example: stored {a=1} and submitted {a=1, b=2} give one line, for b.
                if (originalParameter == null || !originalParameter.getValue().equals(parameter.getValue())) {
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Parameter", new String[]{parameter.getName(), parameter.getValue()}));
                }
            }
        }

        // Notice configurations
        NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
        NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
        Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
        Map<String, CollectionConfiguration> collectionConfigurations = legalHoldSubmission.getCollectionConfigurations();

        // All four change flags are computed against the stored hold before anything is assigned
        // below, so later assignments do not affect them.
        boolean holdNoticeConfigurationChanged = holdNoticeConfiguration != null && (originalLegalHold.getHoldNoticeConfiguration() == null || originalLegalHold.getHoldNoticeConfiguration().different(holdNoticeConfiguration));
        boolean releaseNoticeConfigurationChanged = releaseNoticeConfiguration != null && (originalLegalHold.getReleaseNoticeConfiguration() == null || originalLegalHold.getReleaseNoticeConfiguration().different(releaseNoticeConfiguration));
        // Surveys count as changed when the count differs, a key is new, or a stored configuration
        // is different from its counterpart.
        boolean surveyNoticeConfigurationsChanged = surveyNoticeConfigurations != null && (originalLegalHold.getSurveyNoticeConfigurations() == null || surveyNoticeConfigurations.size() != originalLegalHold.getSurveyNoticeConfigurations().size() || surveyNoticeConfigurations.keySet().stream().anyMatch(key -> {
            NoticeConfiguration oldSurveyNoticeConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(key);
            NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(key);
            return oldSurveyNoticeConfiguration == null || oldSurveyNoticeConfiguration.different(surveyNoticeConfiguration);
        }));
        boolean collectionConfigurationsChanged = collectionConfigurations != null && (originalLegalHold.getCollectionConfigurations() == null || collectionConfigurations.size() != originalLegalHold.getCollectionConfigurations().size() || collectionConfigurations.keySet().stream().anyMatch(key -> {
            CollectionConfiguration originalCollectionConfiguration = originalLegalHold.getCollectionConfigurations().get(key);
            CollectionConfiguration collectionConfiguration = collectionConfigurations.get(key);
            return originalCollectionConfiguration == null || originalCollectionConfiguration.different(collectionConfiguration);
        }));

        // If draft legal hold allow changing the matter, names, and configurations
        if (isDraft) {
            // Matter
            {
                String matterId = legalHoldSubmission.getMatterId();
                // The client ID is reset to the new matter's client, so the two always agree.
                if (matterId != null && !matterId.equals(originalLegalHold.getMatterId())) {
                    originalLegalHold.setMatterId(matterId);
                    Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Matter", matter.getName()));

                    // Both the matter and the client are written to the change details by name.
                    String clientId = matter.getClientId();
                    originalLegalHold.setClientId(clientId);
                    Client client = schedulerApplication.getClientResource().getClient(clientId);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Client", client.getName()));
                }
            }

            // Name and description
            {
                String name = legalHoldSubmission.getName();
                // The name is trimmed when stored; uniqueness was checked in
                // validateLegalHoldUpdate.
                if (name != null && name.trim().length() > 0 && !name.equals(originalLegalHold.getName())) {
                    originalLegalHold.setName(name.trim());
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Name", name.trim()));
                }

                String description = legalHoldSubmission.getDescription();
                // The description is trimmed when stored, even though it is compared untrimmed.
                if (description != null && !description.equals(originalLegalHold.getDescription())) {
                    originalLegalHold.setDescription(description.trim());
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Description", description.trim()));
                }
            }

            // Configuration details
            {
                SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
                // Any submitted trigger is stored and logged, even if it equals the current one.
                if (surveyNoticesTrigger != null) {
                    originalLegalHold.setSurveyNoticesTrigger(surveyNoticesTrigger);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SurveyNoticesTrigger", LocalizableEnumUtils.getLocalizedString("SchedulerText", surveyNoticesTrigger)));
                }

                // Only a draft reaches this line, matching the validator's rule that silent can
                // change only on drafts.
                if (silent != null && silent != originalLegalHold.getSilent()) {
                    originalLegalHold.setSilent(silent);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Silent", silent));
                }

                // Drafts replace whole configuration objects with the submitted ones.
                if (holdNoticeConfigurationChanged) {
                    originalLegalHold.setHoldNoticeConfiguration(holdNoticeConfiguration);
                    changedDetails.add(iu.getString("LegalHoldResource.Details.HoldNoticeConfiguration"));
                }

                if (releaseNoticeConfigurationChanged) {
                    originalLegalHold.setReleaseNoticeConfiguration(releaseNoticeConfiguration);
                    changedDetails.add(iu.getString("LegalHoldResource.Details.ReleaseNoticeConfiguration"));
                }

                if (surveyNoticeConfigurationsChanged) {
                    originalLegalHold.setSurveyNoticeConfigurations(surveyNoticeConfigurations);
                    changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
                }

                if (collectionConfigurationsChanged) {
                    originalLegalHold.setCollectionConfigurations(collectionConfigurations);
                    changedDetails.add(iu.getString("LegalHoldResource.Details.CollectionConfigurations"));
                }
            }
        }

        // If active, update the existing configurations in place
        if (isActive) {
            // ACTIVE holds update the existing configuration object through update(..., false)
            // instead of replacing it, and rebuild the notices from the updated object.
            if (holdNoticeConfigurationChanged && originalLegalHold.getHoldNoticeConfiguration() != null) {
                // Runs only when a stored configuration exists; otherwise the submitted one is
                // ignored for ACTIVE holds.
                originalLegalHold.getHoldNoticeConfiguration().update(holdNoticeConfiguration, false);

                changedDetails.add(iu.getString("LegalHoldResource.Details.HoldNoticeConfiguration"));

                if (sendNotices) {
                    schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getHoldNoticeConfiguration());
                }
            }

            if (releaseNoticeConfigurationChanged && originalLegalHold.getReleaseNoticeConfiguration() != null) {
                originalLegalHold.getReleaseNoticeConfiguration().update(releaseNoticeConfiguration, false);

                changedDetails.add(iu.getString("LegalHoldResource.Details.ReleaseNoticeConfiguration"));

                if (sendNotices) {
                    schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getReleaseNoticeConfiguration());
                }
            }

            // Surveys are merged: existing ones are updated through update(..., true) and new IDs
            // are added. Surveys left out of the submission stay as they are.
            if (surveyNoticeConfigurationsChanged) {
                if (originalLegalHold.getSurveyNoticeConfigurations() == null) {
                    originalLegalHold.setSurveyNoticeConfigurations(new HashMap<>());
                }

                // Each survey is rebuilt right after it is merged, so new notices reflect the
                // merged configuration.
                for (String id : surveyNoticeConfigurations.keySet()) {
                    NoticeConfiguration surveyConfiguration = surveyNoticeConfigurations.get(id);
                    NoticeConfiguration originalSurveyConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(id);
                    if (originalSurveyConfiguration != null) {
                        originalSurveyConfiguration.update(surveyConfiguration, true);
                    } else {
                        originalLegalHold.getSurveyNoticeConfigurations().put(id, surveyConfiguration);
                    }

                    // Reads the configuration back from the hold's map, so a newly added survey is
                    // built from the stored instance.
                    if (sendNotices) {
                        schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getSurveyNoticeConfigurations().get(id));
                    }
                }

                // Need to track this utilization right now
                trackLegalHoldNoticesUtilization(originalLegalHold);

                changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
            }

            // Collection configurations merge the same way: update existing ones, add new IDs,
            // keep those left out.
            if (collectionConfigurationsChanged) {
                if (originalLegalHold.getCollectionConfigurations() == null) {
                    originalLegalHold.setCollectionConfigurations(new HashMap<>());
                }

                for (String id : collectionConfigurations.keySet()) {
                    CollectionConfiguration collectionConfiguration = collectionConfigurations.get(id);
                    CollectionConfiguration originalCollectionConfiguration = originalLegalHold.getCollectionConfigurations().get(id);
                    if (originalCollectionConfiguration != null) {
                        originalCollectionConfiguration.update(collectionConfiguration);
                    } else {
                        originalLegalHold.getCollectionConfigurations().put(id, collectionConfiguration);
                    }
                }

                changedDetails.add(iu.getString("LegalHoldResource.Details.CollectionConfigurations"));
            }
        }

        // Update the participations, register the change event and save to database
        legalHoldWorker.submitUpdateLegalHoldParticipationsAndEventsTask(remoteAddress, user, originalLegalHold, legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds(), changedDetails);
        // The hold is persisted after the worker task is queued; participations and audit events
        // are handled by that task.
        schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(originalLegalHold);

        // Need to track LegalHold utilization now
        trackLegalHoldUtilization(originalLegalHold);
    }


    /**
     * Deletes a hold that is not ACTIVE. It needs MODIFY (MANAGE is not enough), no command in
     * progress and no job using the hold. The database deletion is queued to the worker, while the
     * map, policies, audit log, webhook and caches are updated right away.
     */
    @DELETE
    @Operation(
            tags = "Legal Hold",
            operationId = "DeleteLegalHold",
            summary = "Delete Legal Hold",
            description = "Delete the legal hold with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find legal hold with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}")
    public Response deleteLegalHold(@Auth @Parameter(hidden = true) BearerUser user,
                                    @Context @Parameter(hidden = true) HttpServletRequest request,
                                    @PathParam("legalHoldId") @Parameter(description = "The legal hold ID") String legalHoldId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        final LegalHold legalHold = this.getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // Ensure current user has modify permissions to this legal hold
        final Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold).getUserPermissions();
        // Unlike updates, deletion requires MODIFY.
        if (!permissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // DRAFT, RELEASED and ARCHIVED holds can be deleted; ACTIVE ones must be released first.
        if (LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("cannotDeleteActiveLegalHold", Response.Status.BAD_REQUEST);
        }

        // No legal hold command may be in progress before deleting it
        if (this.isLegalHoldCommandInProgress(legalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }

        // Legal hold cannot be deleted if used in any job
        final Response errorResponse = schedulerApplication.getLegalHoldUtils().verifyNotUsedInJobs(user, legalHoldId);
        // Returns the job check's ready error response when a job still uses the hold.
        if (errorResponse != null) return errorResponse;

        // The worker deletes the stored data in the background; the API stops returning the hold
        // as soon as it leaves the map.
        legalHoldWorker.submitDeleteLegalHoldTask(request, legalHold);

        // Update local DB
        this.legalHolds.remove(legalHoldId);

        // Runs after the removal, so the lookup finds no hold and both implicit policies are
        // dropped and not rebuilt.
        updateLegalHoldImplicitPolicies(legalHoldId);

        // Add audit log
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                legalHoldId,
                new DateTime(DateTimeZone.UTC).getMillis(),
                user.getName(),
                EventType.Type.LEGAL_HOLD_DELETED,
                "",
                request != null ? request.getRemoteAddr() : "N/A"
        ));

        // Track legal hold utilization
        trackLegalHoldUtilization(legalHold);

        // Permissions are computed on the removed hold object for the webhook payload.
        LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        // Trigger webhook event
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_DELETED, eventResult, user.getName());

        // Resets the list and per-hold keys so no cached response still shows the deleted hold.
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId); // Ensure that next fetch is not cached already
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Sends one utilization record for the hold's current fields. The creator is stored as the ID
     * User.getIdFromName derives from the creator name and the diagnostic key secret, not as the
     * name itself.
     */
    private void trackLegalHoldUtilization(LegalHold legalHold) {
        final com.selmevik.automate.utils.utilization.LegalHold utilizationLegalHold = new com.selmevik.automate.utils.utilization.LegalHold();
        utilizationLegalHold.setLegalHoldId(legalHold.getId());
        // The same name and secret always give the same ID, so records from different calls refer
        // to the same creator.
        utilizationLegalHold.setLegalHoldCreatedBy(User.getIdFromName(legalHold.getCreatedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        utilizationLegalHold.setLegalHoldName(legalHold.getName());
        utilizationLegalHold.setLegalHoldState(legalHold.getState().name());
        utilizationLegalHold.setLegalHoldCreatedEpoch(legalHold.getCreatedDate());
        utilizationLegalHold.setMatterId(legalHold.getMatterId());
        // Insert first; a StatementException, for example when the row already exists, makes it
        // update instead. Together this acts as an upsert.
        try {
            schedulerApplication.getUtilizationDaoV2().addLegalHold(utilizationLegalHold);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateLegalHold(utilizationLegalHold);
        }

        final UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        final Set<com.selmevik.automate.utils.utilization.LegalHold> legalHolds = new HashSet<>();
        legalHolds.add(utilizationLegalHold);
        utilizationRecords.setLegalHolds(legalHolds);

        // The record set is sent asynchronously after the local write.
        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    public Notice getSilentNotice(LegalHold legalHold) {

        final Notice utilizationNotice = new Notice();
        utilizationNotice.setNoticeId(legalHold.getId());
        utilizationNotice.setLegalHoldId(legalHold.getId());
        utilizationNotice.setNoticeType(NoticeType.SILENT.name());
        // The template ID is computed by UUIDUtils from constant inputs, so it is the same for
        // every silent notice.
        utilizationNotice.setNoticeTemplateId(UUIDUtils.fromString("_Undefined", "notice").toString());

        return utilizationNotice;
    }

    /**
     * Records every utilization notice of the hold locally and then sends them all. A
     * StatementException on insert is ignored, so notices already recorded are not duplicated and
     * the batch still goes out.
     */
    private void trackLegalHoldNoticesUtilization(LegalHold legalHold) {
        final List<Notice> notices = this.getLegalHoldNoticesUtilization(legalHold);

        final UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        final Set<Notice> noticesSet = new HashSet<>();
        utilizationRecords.setNotices(noticesSet);

        for (Notice notice: notices) {
            noticesSet.add(notice);
            // Each notice is added to the outgoing set whether or not the local insert succeeds.
            try {
                schedulerApplication.getUtilizationDaoV2().addNotice(notice);
            } catch (StatementException ignored) {
            }
        }

        // Sent even when the set is empty.
        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Returns null when the account does not exist. Otherwise it returns a user with no time zone,
     * whose ID is derived from the account name with the diagnostic key secret, matching how
     * trackLegalHoldUtilization derives creator IDs.
     */
    public User getUtilizationUserFromLegalHoldUserId(String legalHoldUserId) {
        final UserAccount userAccount = schedulerApplication.getUsersResource().getUser(legalHoldUserId);
        if (userAccount != null) {
            final User user = new User();
            user.setUserName(userAccount.getName());
            user.setUserTimeZone(null);
            // The ID comes from the user name, not from the account ID, so renaming an account
            // gives a different utilization ID.
            user.setUserId(User.getIdFromName(user.getUserName(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));

            return user;

        } else {
            return null;
        }
    }

    public void trackSilentLegalHoldCustodiansUtilization(LegalHold legalHold, LegalHoldParticipations participations, String performedByUserName) {
        // Does nothing for holds whose silent flag is null or false.
        if (legalHold.getSilent() == null || !legalHold.getSilent()) return;

        final UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        final Set<User> users = new HashSet<>();
        final Set<CustodianNotice> custodianNotices = new HashSet<>();
        final Set<CustodianActivity> custodianActivities = new HashSet<>();
        utilizationRecords.setUsers(users);
        utilizationRecords.setCustodianNotices(custodianNotices);
        utilizationRecords.setCustodianActivities(custodianActivities);

        final Set<ActivityDetails> activityDetailsSet = new HashSet<>();
        utilizationRecords.setActivityDetails(activityDetailsSet);

        final Notice silentNotice = getSilentNotice(legalHold);
        // For each participant this records a user, a custodian notice for the hold's silent
        // notice, and two finished activities: setup, credited to the performing user, and hold
        // issued, credited to the custodian.
        for (LegalHoldParticipation legalHoldParticipation: participations.getParticipations()) {
            String userId = legalHoldParticipation.getUserId();

            // When the account is gone, the raw participation user ID is used in the records
            // instead of the derived ID.
            final User user = getUtilizationUserFromLegalHoldUserId(legalHoldParticipation.getUserId());

            if (user != null) {
                userId = user.getUserId();
                // Duplicate inserts fail with StatementException and are ignored, here and for the
                // other utilization inserts below.
                try {
                    schedulerApplication.getUtilizationDaoV2().addUser(user);
                } catch (StatementException ignored) {
                }
                users.add(user);
            }

            final CustodianNotice custodianNotice = new CustodianNotice();
            // The custodian notice ID is derived from the silent notice ID and the participant's
            // user ID, so the same custodian on the same hold always gets the same ID.
            custodianNotice.setCustodianNoticeId(UUIDUtils.fromString(silentNotice.getNoticeId(), legalHoldParticipation.getUserId()).toString());
            custodianNotice.setNoticeId(silentNotice.getNoticeId());
            custodianNotice.setLegalHoldId(legalHold.getId());
            custodianNotice.setUserId(userId);
            // Taken separately for each participant, so custodians in one call may get slightly
            // different issue times.
            custodianNotice.setNoticeIssuedEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
            try {
                schedulerApplication.getUtilizationDaoV2().addCustodianNotice(custodianNotice);
            } catch (StatementException ignored) {
            }
            custodianNotices.add(custodianNotice);

            // Each activity gets a random ID, and its activity key is set to that same ID.
            final CustodianActivity custodianSetupActivity = new CustodianActivity();
            custodianSetupActivity.setCustodianActivityId(UUID.randomUUID().toString());
            custodianSetupActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
            custodianSetupActivity.setActivityKey(custodianSetupActivity.getCustodianActivityId());
            custodianSetupActivity.setLegalHoldId(legalHold.getId());
            try {
                schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianSetupActivity);
            } catch (StatementException ignored) {
            }

            custodianActivities.add(custodianSetupActivity);
            final ActivityDetails custodianSetupActivityDetails = new ActivityDetails();
            custodianSetupActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
            // Start and last epoch differ by exactly 1 ms; for example an issue time of 1000 gives
            // a span of 1000 to 1001.
            custodianSetupActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1L);
            custodianSetupActivityDetails.setMatterId(legalHold.getMatterId());
            custodianSetupActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_SETUP);
            // The setup activity is credited to the user who performed the action, with an ID
            // derived from their name.
            custodianSetupActivityDetails.setUserId(User.getIdFromName(performedByUserName, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
            custodianSetupActivityDetails.setActivityKey(custodianSetupActivity.getActivityKey());
            schedulerApplication.getUserResource().trackFinishedActivity(custodianSetupActivityDetails);
            activityDetailsSet.add(custodianSetupActivityDetails);


            // The issued activity follows the setup pattern, tied to the same custodian notice.
            final CustodianActivity custodianIssueHoldActivity = new CustodianActivity();
            custodianIssueHoldActivity.setCustodianActivityId(UUID.randomUUID().toString());
            custodianIssueHoldActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
            custodianIssueHoldActivity.setActivityKey(custodianIssueHoldActivity.getCustodianActivityId());
            custodianIssueHoldActivity.setLegalHoldId(legalHold.getId());
            try {
                schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianIssueHoldActivity);
            } catch (StatementException ignored) {
            }
            custodianActivities.add(custodianIssueHoldActivity);

            final ActivityDetails custodianIssuedHoldActivityDetails = new ActivityDetails();
            custodianIssuedHoldActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
            custodianIssuedHoldActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1L);
            custodianIssuedHoldActivityDetails.setMatterId(legalHold.getMatterId());
            custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_ISSUED);
            // The issued activity is credited to the custodian, using the derived ID, or the raw
            // ID when the account is missing.
            custodianIssuedHoldActivityDetails.setUserId(userId);
            custodianIssuedHoldActivityDetails.setActivityKey(custodianIssueHoldActivity.getActivityKey());
            schedulerApplication.getUserResource().trackFinishedActivity(custodianIssuedHoldActivityDetails);
            activityDetailsSet.add(custodianIssuedHoldActivityDetails);

        }

        // Sends all collected users, notices, activities and details in one asynchronous batch.
        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
