package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionCommand;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.collection.Command;
import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.CollectionTrigger;
import com.selmevik.automate.utils.models.api.legalhold.CustodianState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.selmevik.automate.utils.models.api.notice.FormElementType;
import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.collection.CollectionTemplateDetailsModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.collection.ComputerState;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.LegalHoldBearerUser;
import com.selmevik.scheduler.workers.EmailWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The only instance state is the application reference and the text bundle; all hold data arrives
 * as arguments or is read from the DAO on each call.
 */
public class LegalHoldUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldUtils.class);
    /**
     * Localized texts for policy names, collection-event warnings and job placeholders come from
     * the SchedulerText bundle.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;

    public LegalHoldUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Creates a MANAGE policy scoped to the hold whose principals are the administrators'
     * identifiers; an empty administrators list yields a policy with no principals. Because
     * principals is a TreeSet, two participations resolving to the same identifier collapse into
     * one entry, and Identifier must be comparable for the adds to work.
     */
    public SecurityPolicy buildAdministratorImplicitPolicy(LegalHold legalHold, List<LegalHoldParticipation> administrators) {
        SecurityPolicy administratorPolicy = buildImplicitPolicy(legalHold.getId(), Permission.MANAGE);
        administratorPolicy.setName(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.AdministratorsName", legalHold.getName()));
        administratorPolicy.setDescription(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.AdministratorsDescription", legalHold.getName()));
        Set<Identifier> principals = new TreeSet<>();
        for (LegalHoldParticipation participation : administrators) {
            principals.add(getLegalHoldUserIdentifier(participation.getUserId()));
        }
        administratorPolicy.setPrincipals(principals);
        return administratorPolicy;
    }

    /**
     * Creates a RESPOND policy scoped to the hold whose single principal is a CUSTODIAN-type
     * identifier rather than a list of named users, so it is built from the hold alone and needs
     * no participation list.
     */
    public SecurityPolicy buildCustodianImplicitPolicy(LegalHold legalHold) {
        SecurityPolicy custodianPolicy = buildImplicitPolicy(legalHold.getId(), Permission.RESPOND);
        custodianPolicy.setName(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.CustodiansName", legalHold.getName()));
        custodianPolicy.setDescription(iu.getFormattedString("LegalHoldResource.ImplicitPolicy.CustodiansDescription", legalHold.getName()));
        Set<Identifier> principals = new TreeSet<>();
        principals.add(new Identifier(IdentifierType.CUSTODIAN, ""));
        custodianPolicy.setPrincipals(principals);
        return custodianPolicy;
    }

    /**
     * Shared base for both implicit policies: a new random id on every call, enabled, one
     * permission, and a scope holding exactly the hold's LEGAL_HOLD_ID identifier. Name,
     * description and principals are left for the caller to fill in.
     */
    private SecurityPolicy buildImplicitPolicy(String legalHoldId, Permission permission) {
        SecurityPolicy implicitPolicy = new SecurityPolicy();
        implicitPolicy.setId(UUID.randomUUID().toString());
        implicitPolicy.setEnabled(true);
        Set<Permission> permissions = new TreeSet<>();
        permissions.add(permission);
        implicitPolicy.setPermissions(permissions);
        Set<Identifier> scopes = new TreeSet<>();
        scopes.add(new Identifier(IdentifierType.LEGAL_HOLD_ID, legalHoldId));
        implicitPolicy.setScope(scopes);
        return implicitPolicy;
    }

    /**
     * Maps a participant's user id to a principal by looking up the account: LDAP, UMS and
     * INTERNAL accounts map to their platform's username type and any other platform to
     * LEGAL_HOLD_USERNAME, all keyed by account name. When no account is found, the raw user id is
     * kept under LEGAL_HOLD_USER_ID so the participant is still named in the policy.
     */
    private Identifier getLegalHoldUserIdentifier(String userId) {
        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
        if (userAccount != null) {
            switch (userAccount.getPlatform()) {
                case LDAP:
                    return new Identifier(IdentifierType.LDAP_USERNAME, userAccount.getName());
                case UMS:
                    return new Identifier(IdentifierType.UMS_USERNAME, userAccount.getName());
                case INTERNAL:
                    return new Identifier(IdentifierType.INTERNAL_USERNAME, userAccount.getName());
                default:
                    return new Identifier(IdentifierType.LEGAL_HOLD_USERNAME, userAccount.getName());
            }
        }
        return new Identifier(IdentifierType.LEGAL_HOLD_USER_ID, userId);
    }

    /**
     * Fires each enabled ON_HOLD collection configuration of the hold once, passing all
     * participants' user ids together, so one configuration yields at most one collection covering
     * all of them. Nothing happens when the hold has no configurations or the participation list
     * is empty.
     */
    public void triggerHoldCollections(LegalHold legalHold, List<LegalHoldParticipation> participations) {
        if (legalHold.getCollectionConfigurations() != null) {

            if (participations.size() > 0) {
                // Varargs array for triggerCollectionConfiguration, in the order of the
                // participation list.
                String[] userIds = participations.stream().map(LegalHoldParticipation::getUserId).toArray(String[]::new);
                // Names of all existing collections are gathered once and shared across
                // configurations, so names chosen earlier in this loop are also seen by later name
                // increments.
                Set<String> existingCollectionNames = new HashSet<>();
                for (Collection collection : schedulerApplication.getCollectionResource().getCollections()) {
                    existingCollectionNames.add(collection.getName());
                }

                for (CollectionConfiguration collectionConfiguration : legalHold.getCollectionConfigurations().values()) {
                    // Only ON_HOLD triggers fire here; the null notice event id marks the
                    // resulting events as not caused by a notice response.
                    if (collectionConfiguration.getEnabled() == Boolean.TRUE && collectionConfiguration.getTrigger() == CollectionTrigger.ON_HOLD) {
                        triggerCollectionConfiguration(legalHold, collectionConfiguration, existingCollectionNames, null, userIds);
                    }
                }
            }
        }
    }

    /**
     * Fires each configuration whose triggeredByNotice test matches the given notice and response
     * values, for the single responding user, linking the events to the notice event id. No
     * enabled or trigger-type filter is applied here; the enabled and hold-state checks happen
     * inside triggerCollectionConfiguration.
     */
    public void triggerResponseCollections(LegalHold legalHold, Notice notice, NoticeEvent noticeEvent, Map<String, String> responseValues) {
        if (legalHold.getCollectionConfigurations() != null) {

            Set<String> existingCollectionNames = new HashSet<>();
            for (Collection collection : schedulerApplication.getCollectionResource().getCollections()) {
                existingCollectionNames.add(collection.getName());
            }

            for (CollectionConfiguration collectionConfiguration : legalHold.getCollectionConfigurations().values()) {
                if (collectionConfiguration.triggeredByNotice(notice, responseValues)) {
                    triggerCollectionConfiguration(legalHold, collectionConfiguration, existingCollectionNames, noticeEvent.getId(), noticeEvent.getUserId());
                }
            }
        }
    }

    /**
     * Creates one collection for a configuration only when the configuration is enabled and the
     * hold is ACTIVE, otherwise does nothing. The name is made unique against
     * existingCollectionNames, which this method also updates so the caller's set stays current.
     * Only ECC templates produce a collection; other types record no events but still set the
     * triggered flag and reset the cache. Users who cannot be collected get a warning event at
     * once, while mapped users get their events after the collection request so the events carry
     * its id or error.
     */
    public void triggerCollectionConfiguration(LegalHold legalHold, CollectionConfiguration configuration, Set<String> existingCollectionNames, String noticeEventId, String... userIds) {
        if (configuration.getEnabled() == Boolean.TRUE && legalHold.getState() == LegalHoldState.ACTIVE) {
            CollectionTemplate collectionTemplate = schedulerApplication.getCollectionTemplateResource().getCollectionTemplate(configuration.getCollectionTemplateId());

            String collectionName = legalHold.getName() + " - " + collectionTemplate.getName();
            // For example, hold "Acme" with template "Laptops" gives the base name "Acme -
            // Laptops", which incrementName adjusts against the names already in the set.
            collectionName = FormattingUtils.incrementName(collectionName, existingCollectionNames);
            // Adding the chosen name keeps a later call with the same set from picking it again.
            existingCollectionNames.add(collectionName);

            LOGGER.info("Triggering linked collection: " + collectionName);

            CollectionTemplateDetailsModel submission = new CollectionTemplateDetailsModel();
            submission.setCollectionName(collectionName);
            submission.setCollectionTemplate(collectionTemplate);
            submission.setClientId(legalHold.getClientId());
            submission.setMatterId(legalHold.getMatterId());
            submission.setDataRepositoryId(legalHold.getDataRepositoryId());

            // One CollectionEvent object serves every stored event: its id and user id are
            // overwritten before each addCollectionEvent call below.
            CollectionEvent collectionEvent = new CollectionEvent();
            collectionEvent.setLegalHoldId(legalHold.getId());
            collectionEvent.setCollectionConfigurationId(configuration.getId());
            collectionEvent.setNoticeEventId(noticeEventId);
            collectionEvent.setTrigger(configuration.getTrigger());
            // Trigger time as UTC epoch milliseconds.
            collectionEvent.setTriggeredDate(DateTime.now(DateTimeZone.UTC).getMillis());

            CollectionType collectionType = collectionTemplate.getCollectionType();
            Map<String, Set<String>> userIdToComputerIds = new HashMap<>();
            Response response = null;
            switch (collectionType) {
                case ECC: {
                    // Index of active LDAP computers by their managedBy value, so each user is
                    // matched with one map lookup instead of a scan per user. Inactive computers
                    // and those without managedBy are left out.
                    Map<String, List<ComputerModel>> managedByToComputers = new HashMap<>();
                    List<ComputerModel> ldapComputers = schedulerApplication.getSchedulerConfigurationDao().getComputers(ComputerPlatform.LDAP);
                    for (ComputerModel computer : ldapComputers) {
                        if (computer.getComputerState() == ComputerState.ACTIVE && computer.getManagedBy() != null) {
                            List<ComputerModel> computers = managedByToComputers.computeIfAbsent(computer.getManagedBy(), k -> new ArrayList<>());
                            computers.add(computer);
                        }
                    }
                    // Each user ends in exactly one of two outcomes: mapped to a non-empty set of
                    // computer ids, or given a warning event. The checks run in order: account
                    // missing, non-LDAP platform, inactive account, no managed computers.
                    for (String userId : userIds) {
                        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
                        String warningMessage = null;
                        if (userAccount == null) {
                            warningMessage = iu.getString("LegalHoldResource.CollectionEvent.UserNotFound");
                        } else if (userAccount.getPlatform() != UserAccountPlatform.LDAP) {
                            warningMessage = iu.getString("LegalHoldResource.CollectionEvent.UserNotPlatform");
                        } else if (userAccount.getUserAccountState() != UserAccountState.ACTIVE) {
                            warningMessage = iu.getString("LegalHoldResource.CollectionEvent.UserNotActive");
                        } else {
                            // The account's distinguishedName attribute is compared against the
                            // computers' managedBy values; a missing attribute gives null, which
                            // matches no key and leads to the no-computer warning.
                            String distinguishedName = (String) userAccount.getAttributes().get("distinguishedName");
                            List<ComputerModel> computers = managedByToComputers.get(distinguishedName);
                            if (computers != null) {
                                Set<String> computerIds = computers.stream().map(ComputerModel::getId).collect(Collectors.toSet());
                                userIdToComputerIds.put(userId, computerIds);
                            } else {
                                warningMessage = iu.getString("LegalHoldResource.CollectionEvent.UserNoComputer");
                            }
                        }

                        // Unmapped users are stored right away with their warning and no
                        // collection id, since no collection will cover them.
                        if (!userIdToComputerIds.containsKey(userId)) {
                            collectionEvent.setId(UUID.randomUUID().toString());
                            collectionEvent.setUserId(userId);
                            collectionEvent.getStatus().setWarningMessage(warningMessage);
                            schedulerApplication.getSchedulerConfigurationDao().addCollectionEvent(collectionEvent);
                        }
                    }

                    // A single ECC collection is requested for all mapped users with the union of
                    // their computer ids, made as LegalHoldBearerUser with no servlet request. If
                    // no user is mapped, no collection is created and response stays null.
                    if (userIdToComputerIds.size() > 0) {
                        EccCollection collection = new EccCollection(submission);
                        collection.setComputerIds(userIdToComputerIds.values().stream().flatMap(java.util.Collection::stream).collect(Collectors.toSet()));
                        collection.setLegalHoldId(legalHold.getId());
                        collection.setNoticeEventId(noticeEventId);
                        response = schedulerApplication.getCollectionResource().addEccCollection(new LegalHoldBearerUser(), null, collection);
                    }
                    break;
                }
                default:
                    break;
            }

            // Resets the shared event's status after the warning-event loop, before the mapped
            // users' events are stored.
            collectionEvent.getStatus().reset();
            if (response != null) {
                // Any status other than 200 is stored as an error on the event, with the response
                // formatted into the localized message; on success the created collection's id is
                // linked instead.
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    LOGGER.error("Error triggering linked collection for legal hold: " + legalHold + ", response: " + response);
                    collectionEvent.getStatus().setError(iu.getFormattedString("LegalHoldResource.CollectionEvent.ErrorAdding", response));
                } else {
                    Collection result = (Collection) response.getEntity();
                    collectionEvent.setCollectionId(result.getId());
                }
            }

            // Mapped users get one event each, all with the same collection id or error but each
            // with its own random id.
            for (String userId : userIdToComputerIds.keySet()) {
                collectionEvent.setId(UUID.randomUUID().toString());
                collectionEvent.setUserId(userId);
                schedulerApplication.getSchedulerConfigurationDao().addCollectionEvent(collectionEvent);
            }
            // The flag lives on the configuration inside the hold's configuration map, so saving
            // the hold persists it; the write and the hold cache resets happen only on the first
            // trigger of this configuration.
            if (!configuration.getTriggered()) {
                configuration.setTriggered(true);
                schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
                ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHold.getId());
                ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            }

            // Collection events may have changed on any call that reaches this point, so this
            // entry is reset whether or not the triggered flag changed.
            ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_EVENTS, legalHold.getId());
        }
    }

    /**
     * Stops, and when delete is true also deletes, the collections linked to a hold. With
     * userIdsReleased null every collection of the hold is processed. Otherwise only collections
     * of those users are considered, and one is processed only when all its users are in
     * userIdsReleased or already RELEASED custodians of the hold; for example, a collection for
     * users A and B is left alone when only A is being released and B is still on hold.
     */
    public void stopLegalHoldCollections(String legalHoldId, Set<String> userIdsReleased, boolean delete) {
        Set<String> releasedUsersIds = null;
        Set<String> legalHoldCollectionIds;
        if (userIdsReleased == null) {
            legalHoldCollectionIds = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldCollectionIds(legalHoldId);
        } else {
            legalHoldCollectionIds = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldUserCollectionIds(legalHoldId, userIdsReleased);
            // The copy keeps the caller's set unchanged when already-released custodians are
            // added.
            releasedUsersIds = new HashSet<>(userIdsReleased);
            for (LegalHoldParticipation custodianParticipation : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN)) {
                if (custodianParticipation.getCustodianState() == CustodianState.RELEASED) {
                    releasedUsersIds.add(custodianParticipation.getUserId());
                }
            }
        }
        for (String collectionId : legalHoldCollectionIds) {
            if (releasedUsersIds != null && !releasedUsersIds.containsAll(schedulerApplication.getSchedulerConfigurationDao().getLegalHoldCollectionUserIds(collectionId))) {
                continue;
            }
            // No servlet request exists here, so null is passed through to the collection resource
            // calls.
            cleanupCollection(null, collectionId, delete);
        }
    }

    /**
     * When the id is null or unknown to the collection resource, only its collection events are
     * removed, and only when deleting. Otherwise an unfinished collection is sent STOP first and
     * then deleted if requested; failures of either call are logged and do not prevent the event
     * cleanup.
     */
    private void cleanupCollection(HttpServletRequest request, String collectionId, boolean delete) {
        if (collectionId == null || !schedulerApplication.getCollectionResource().containsCollection(collectionId)) {
            if (delete) {
                schedulerApplication.getSchedulerConfigurationDao().deleteCollectionCollectionEvents(collectionId);
            }
            return;
        }

        Collection collection = schedulerApplication.getCollectionResource().getCollection(collectionId);

        // Collections already in a finished state are not sent STOP.
        if (!Collection.finishedStates.contains(collection.getStatus())) {
            CollectionCommand collectionCommand = new CollectionCommand();
            collectionCommand.setCommand(Command.STOP);
            Response response = schedulerApplication.getCollectionResource().collectionCommand(new LegalHoldBearerUser(), request, collectionId, collectionCommand);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Failed to stop collection: " + response);
            }
        }

        if (delete) {
            Response response = schedulerApplication.getCollectionResource().deleteCollection(new LegalHoldBearerUser(), request, collectionId);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Failed to delete collection: " + response);
            }
            // Runs whether or not the delete call succeeded.
            schedulerApplication.getSchedulerConfigurationDao().deleteCollectionCollectionEvents(collectionId);
        }
    }

    /**
     * Builds one notice event per notice in list order; notices whose enabled flag is not TRUE are
     * skipped.
     */
    public void issueNotices(BearerUser user, String userId, List<Notice> notices) {
        for (Notice notice : notices) {
            if (notice.getEnabled() == Boolean.TRUE) {
                schedulerApplication.getNoticeUtils().buildNoticeEvent(user, notice, userId);
            }
        }
    }

    /**
     * Puts a custodian on hold without sending notices: only a non-null CUSTODIAN participation
     * not already ON_HOLD is changed, stamped with the UTC issue time and saved. Returns false for
     * null input, administrators or custodians already on hold, so repeating the call leaves the
     * issue date unchanged.
     */
    public boolean issueSilentHold(LegalHoldParticipation participationModel) {
        if (participationModel != null && participationModel.getRole() == LegalHoldRole.CUSTODIAN && participationModel.getCustodianState() != CustodianState.ON_HOLD) {
            participationModel.setCustodianState(CustodianState.ON_HOLD);
            participationModel.setHoldIssuedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            schedulerApplication.getSchedulerConfigurationDao().updateLegalHoldParticipation(participationModel);
            return true;
        }
        return false;
    }

    /**
     * When the silent step returns false nothing else happens, so a custodian already on hold gets
     * no new notices. Otherwise the user's earlier notice events of this hold are disabled before
     * the new notice events are built.
     */
    public boolean issueHold(BearerUser user, LegalHoldParticipation participationModel, List<Notice> noticeModels) {
        if (!issueSilentHold(participationModel)) {
            return false;
        }

        disableAllUserLegalHoldNoticeEvents(participationModel.getLegalHoldId(), participationModel.getUserId());

        issueNotices(user, participationModel.getUserId(), noticeModels);
        return true;
    }

    /**
     * Marks a custodian RELEASED without notices, under the same null, role and already-in-state
     * checks as issueSilentHold; unlike the hold path no date is recorded.
     */
    public boolean issueSilentRelease(LegalHoldParticipation participationModel) {
        if (participationModel != null && participationModel.getRole() == LegalHoldRole.CUSTODIAN && participationModel.getCustodianState() != CustodianState.RELEASED) {
            participationModel.setCustodianState(CustodianState.RELEASED);
            schedulerApplication.getSchedulerConfigurationDao().updateLegalHoldParticipation(participationModel);
            return true;
        }
        return false;
    }

    /**
     * Same order as issueHold: earlier notice events of the hold are disabled before the single
     * release notice event is built.
     */
    public boolean issueRelease(BearerUser user, LegalHoldParticipation participationModel, Notice releaseNotice) {
        if (!issueSilentRelease(participationModel)) {
            return false;
        }

        disableAllUserLegalHoldNoticeEvents(participationModel.getLegalHoldId(), participationModel.getUserId());

        schedulerApplication.getNoticeUtils().buildNoticeEvent(user, releaseNotice, participationModel.getUserId());
        return true;
    }

    /**
     * Scans all of the user's notice events and disables those whose notice belongs to this hold
     * and are not already disabled. A failure on one event, such as a notice lookup that throws,
     * is logged and the loop continues with the next.
     */
    private void disableAllUserLegalHoldNoticeEvents(String legalHoldId, String userId) {
        List<NoticeEvent> userNoticeEvents = schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(userId);
        for (NoticeEvent noticeEvent : userNoticeEvents) {
            try {
                Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
                // A null enabled flag on the notice event counts as enabled, so such events are
                // disabled too.
                if (legalHoldId.equals(notice.getLegalHoldId()) && noticeEvent.getEnabled() != Boolean.FALSE) {
                    noticeEvent.setEnabled(false);
                    schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot disable notice event " + noticeEvent.getId(), e);
            }
        }
    }

    /**
     * Sends one email per administrator of a non-silent hold whose account and service are enabled
     * and who has an email address. Each email is built fresh, gets a per-administrator link, is
     * rendered as HTML with the acting user's name, has the hold's built-in parameters evaluated,
     * and is then stored and submitted to the email worker in that order.
     */
    public void sendEmailToAdmins(BearerUser user, LegalHold legalHold, EmailType emailType, String emailDescription) {
        if (legalHold.getSilent() == Boolean.TRUE) {
            return;
        }

        // Built-in parameters depend only on the hold, so they are computed once for all
        // recipients.
        Map<String, Parameter> legalHoldBuiltInParameters = schedulerApplication.getNoticeUtils().getLegalHoldBuiltInParameters(legalHold);

        for (LegalHoldParticipation adminParticipation : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.ADMINISTRATOR)) {
            UserAccount adminUserAccount = schedulerApplication.getUsersResource().getUser(adminParticipation.getUserId());
            if (schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(adminUserAccount) && adminUserAccount.hasEmail()) {
                SmtpEmailModel emailModel = buildLegalHoldEmailModel(legalHold, emailType);
                emailModel.setTo(adminUserAccount.getEmail());

                String noticeUrl = schedulerApplication.getUserResource().createLegalHoldLoginLink(adminUserAccount, legalHold, legalHold.getMatterUrl());

                emailModel.setHtmlFormat(true);
                emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(user.getName(), emailModel, emailDescription, noticeUrl));
                schedulerApplication.getNoticeUtils().evaluateEmailParameters(emailModel, legalHoldBuiltInParameters);
                schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(emailModel);
                schedulerApplication.getEmailWorker().submitEmail(emailModel);
            }
        }
    }

    /**
     * Creates an email for the hold's SMTP server with the subject formed from the hold name and
     * the type, for example "Acme - " followed by the type's string form, and the sender taken
     * from that server. Recipient and message are left for the caller.
     */
    public SmtpEmailModel buildLegalHoldEmailModel(LegalHold legalHold, EmailType type) {
        SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(legalHold.getSmtpServerId());
        SmtpEmailModel emailModel = new SmtpEmailModel(legalHold.getSmtpServerId());
        emailModel.setType(type);
        emailModel.setSubject(legalHold.getName() + " - " + type.toString());
        emailModel.setFrom(smtpServerModel.getFrom());
        return emailModel;
    }

    /**
     * Ids of holds where the user is an administrator; duplicates collapse in the set.
     */
    public Set<String> getUserLegalHoldIdsAsAdministrator(String userId) {
        Set<String> results = new HashSet<>();
        for (LegalHoldParticipation participationModel : schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(userId, LegalHoldRole.ADMINISTRATOR)) {
            results.add(participationModel.getLegalHoldId());
        }

        return results;
    }

    /**
     * User ids of every administrator of every hold where the given user is a custodian, merged
     * into one set; empty when the user is custodian of no hold.
     */
    public Set<String> getAdministratorIdsOfUserLegalHolds(String userId) {
        Set<String> results = new HashSet<>();

        for (LegalHoldParticipation participationModel : schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipations(userId, LegalHoldRole.CUSTODIAN)) {
            List<LegalHoldParticipation> adminParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(participationModel.getLegalHoldId(), LegalHoldRole.ADMINISTRATOR);
            for (LegalHoldParticipation adminParticipation : adminParticipations) {
                results.add(adminParticipation.getUserId());
            }
        }

        return results;
    }

    /**
     * Groups datasets uploaded through notice surveys by responding user. For each notice of the
     * hold only DATA_UPLOAD form options count, and for each notice event with survey values each
     * such option with a non-blank value becomes an entry holding that value as dataset id and the
     * option label after parameter evaluation. Notices without upload options are skipped before
     * their events are loaded.
     */
    public Map<String, List<NoticeDatasetEvent>> getLegalHoldNoticeDatasetEvents(String legalHoldId) {
        Map<String, List<NoticeDatasetEvent>> noticeDatasetEvents = new HashMap<>();
        for (Notice notice : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId)) {
            List<FormOption> datasetFormOptions = null;
            if (notice.getSurveyFormOptions() != null) {
                datasetFormOptions = notice.getSurveyFormOptions().stream().filter(formOption -> formOption.getType() == FormElementType.DATA_UPLOAD).collect(Collectors.toList());
            }
            if (datasetFormOptions != null && datasetFormOptions.size() > 0) {
                for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(notice.getId())) {
                    if (noticeEvent.getSurveyFormValues() != null && noticeEvent.getSurveyFormValues().size() > 0) {
                        // Built once per notice event and reused for each upload option label.
                        Map<String, Parameter> noticeEventBuiltInParameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
                        for (FormOption formOption : datasetFormOptions) {
                            String datasetId = noticeEvent.getSurveyFormValues().get(formOption.getKey());
                            if (datasetId != null && datasetId.trim().length() > 0) {
                                NoticeDatasetEvent noticeDatasetEvent = new NoticeDatasetEvent();
                                noticeDatasetEvent.setDatasetId(datasetId);
                                noticeDatasetEvent.setFormLabel(schedulerApplication.getNoticeUtils().evaluateParameters(noticeEventBuiltInParameters, formOption.getLabel()));
                                // Users with no uploaded dataset get no key in the map rather than
                                // an empty list.
                                noticeDatasetEvents.computeIfAbsent(noticeEvent.getUserId(), k -> new ArrayList<>()).add(noticeDatasetEvent);
                            }
                        }
                    }
                }
            }
        }
        return noticeDatasetEvents;
    }

    /**
     * Names of unfinished jobs that use the hold, sorted by the TreeSet. Jobs the user cannot VIEW
     * are reported by the localized Other placeholder instead of their name, and with no user
     * every job collapses to that single placeholder; as a set, many hidden jobs appear as one
     * entry.
     */
    public Set<String> getNamesOfJobsUsingLegalHold(BearerUser user, String legalHoldId) {
        Set<String> jobNames = new TreeSet<>();
        List<JobDetailsModel> nonFinishedJobsUsingLegalHold = schedulerApplication.getJobResource().getNonFinishedJobsUsingLegalHold(legalHoldId);
        if (nonFinishedJobsUsingLegalHold.size() == 0) {
            return jobNames;
        }
        if (user == null) {
            jobNames.add(iu.getString("Job.Name.Other"));
        } else {
            for (JobDetailsModel jobDetailsModel : nonFinishedJobsUsingLegalHold) {
                JobModel jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
                if (jobModel.getUserPermissions().contains(Permission.VIEW)) {
                    jobNames.add(jobModel.getName());
                } else {
                    jobNames.add(iu.getString("Job.Name.Other"));
                }
            }
        }
        return jobNames;
    }

    /**
     * Returns null when no unfinished job uses the hold, and otherwise an error response listing
     * the comma-joined names, with the singular or plural message key chosen by the number of
     * distinct names. For example, two hidden jobs collapse to one placeholder name and select the
     * singular key.
     */
    public Response verifyNotUsedInJobs(BearerUser user, String legalHoldId) {
        Set<String> jobNames = getNamesOfJobsUsingLegalHold(user, legalHoldId);
        if (jobNames.size() == 0) {
            return null;
        } else {
            Map<String, String> properties = new HashMap<>();
            properties.put("jobNames", String.join(", ", jobNames));
            if (jobNames.size() == 1) {
                return ExceptionUtils.toResponse("errorDeletingLegalHoldUsedByJob", properties);
            } else {
                return ExceptionUtils.toResponse("errorDeletingLegalHoldUsedByJobs", properties);
            }
        }
    }
}
