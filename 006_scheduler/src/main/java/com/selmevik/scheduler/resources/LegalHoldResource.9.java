package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.workers.LegalHoldWorker;
import io.swagger.v3.oas.annotations.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/legalHold")
@Produces({"application/json"})
@Consumes({"application/json"})
public class LegalHoldResource {

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    private final LegalHoldWorker legalHoldWorker;

    @SuppressWarnings("SwitchStatementWithTooFewBranches")
    private boolean isUserCompatibleWithLegalHold(UserAccount userAccount, LegalHold legalHold) {
        if (userAccount == null || userAccount.getPlatform() == null) {
            return false;
        } else {
            switch (userAccount.getPlatform()) {
                case MANAGED:
                    // Reaches the default branch when this check passes, so MANAGED accounts are
                    // compatible only with silent holds or holds with login links enabled. A null
                    // flag counts as not enabled. Other platforms are always compatible.
                    if (legalHold.getSilent() != Boolean.TRUE && legalHold.getEnableLoginLinks() != Boolean.TRUE) {
                        return false;
                    }
                default:
            }
        }

        return true;
    }

    // Same rule as the single-user check, applied to a list of ids. An unknown id makes the whole
    // list incompatible. An empty list is compatible.
    private boolean areUsersCompatibleWthLegalHold(Boolean silent, Boolean enableLoginLinks, Collection<String> userIds) {
        if (silent == Boolean.TRUE || enableLoginLinks == Boolean.TRUE) {
            return true;
        }

        for (String userId : userIds) {
            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
            if (userAccount == null || userAccount.getPlatform() == UserAccountPlatform.MANAGED) {
                return false;
            }
        }

        return true;
    }

    private boolean isUserEligibleForLegalHoldRole(LegalHoldRole role, UserAccount userAccount) {
        // A user qualifies only if the account is ACTIVE, its user service synchronizes, and that
        // service marks its users eligible for the requested role.
        if (userAccount == null || userAccount.getUserAccountState() != UserAccountState.ACTIVE) {
            return false;
        }

        UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
        if (!userService.isUserSynchronizeActive()) {
            return false;
        }

        switch (role) {
            case ADMINISTRATOR:
                return userService.getUsersEligibleLegalHoldAdministrator() == Boolean.TRUE;
            case CUSTODIAN:
                return userService.getUsersEligibleLegalHoldCustodian() == Boolean.TRUE;
        }

        return false;
    }

    // Returns null when every user qualifies, otherwise a BAD_REQUEST response listing the
    // offenders one per line. Administrators are checked first. Custodians are checked only when
    // all administrators pass, so the list is empty at that point. Known accounts are reported by
    // email and unknown ids as given.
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

    private boolean validatePermissionForNoticeTemplate(BearerUser user, String noticeTemplateId, Permission permission) {
        // System users bypass the policy check.
        if (user instanceof SystemBearerUser) {
            return true;
        }

        HashSet<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
        resourceIdentifiers.add(new Identifier(IdentifierType.NOTICE_TEMPLATE_ID, noticeTemplateId));

        // Permission on any one of the three scopes is enough: all resources, all notice
        // templates, or this specific template.
        return schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, permission);
    }

    private boolean validatePermissionForCollectionTemplate(BearerUser user, String collectionTemplateId, Permission permission) {
        if (user instanceof SystemBearerUser) {
            return true;
        }

        // Only the broad scopes are checked here: all resources or all collection templates.
        HashSet<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES));

        return schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, permission);
    }

    // Applies a submission to the stored legal hold in place. A null submission field means "leave
    // unchanged". Every applied change adds a localized line to changedDetails, which is handed to
    // the worker with the updated hold. Matter, name, description, trigger, silence and wholesale
    // replacement of configurations apply only to drafts. Active holds only merge into their
    // existing configurations.
    private void performLegalHoldUpdate(BearerUser user, LegalHold originalLegalHold, LegalHoldSubmission legalHoldSubmission, String remoteAddress) {
        boolean isDraft = originalLegalHold.getState() == LegalHoldState.DRAFT;
        boolean isActive = originalLegalHold.getState() == LegalHoldState.ACTIVE;
        boolean sendNotices = isActive && originalLegalHold.getSilent() != Boolean.TRUE;

        List<String> changedDetails = new ArrayList<>();

        // Data repository ID
        {
            String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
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
            // Blank values are ignored. The untrimmed input is compared with the trimmed stored
            // value, so surrounding spaces register as a change.
            if (schedulerUrl != null && schedulerUrl.trim().length() > 0 && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl())) {
                originalLegalHold.setSchedulerUrl(schedulerUrl.trim());

                changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SchedulerUrl", schedulerUrl.trim()));
            }
        }

        // Enable login links
        {
            Boolean enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
            // A null stored value counts as different, so any explicit value is recorded.
            if (enableLoginLinks != null && enableLoginLinks != originalLegalHold.getEnableLoginLinks()) {
                originalLegalHold.setEnableLoginLinks(enableLoginLinks);

                changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.EnableLoginLinks", enableLoginLinks));
            }
        }

        // Parameters (only for legal holds that are not silent)
        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = legalHoldSubmission.getParameters();
        Boolean silent = legalHoldSubmission.getSilent();
        // Silence can only change on a draft, so for drafts the submitted value wins over the
        // stored one. For other states the stored value decides. Example: a draft stored as silent
        // with a submission of silent=false does get its parameters applied.
        boolean notSilentLegalHold = (isDraft && silent != null ? silent : originalLegalHold.getSilent()) != Boolean.TRUE;
        if (notSilentLegalHold && parameters != null) {
            Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> originalParameters = originalLegalHold.getParameters();

            // The parameter map is replaced as a whole. Keys missing from the submission are
            // dropped without a change entry; only new or changed values are recorded.
            originalLegalHold.setParameters(parameters);
            for (String key : parameters.keySet()) {
                com.selmevik.automate.utils.models.api.processingjob.Parameter parameter = parameters.get(key);
                com.selmevik.automate.utils.models.api.processingjob.Parameter originalParameter = originalParameters.get(key);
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

        // These flags are computed once, before any configuration is touched, so both the draft
        // and the active branches compare against the stored state. A map counts as changed on a
        // size difference, a new key or a differing entry. Example: stored {a}, submitted {a, b}
        // gives true.
        boolean holdNoticeConfigurationChanged = holdNoticeConfiguration != null && (originalLegalHold.getHoldNoticeConfiguration() == null || originalLegalHold.getHoldNoticeConfiguration().different(holdNoticeConfiguration));
        boolean releaseNoticeConfigurationChanged = releaseNoticeConfiguration != null && (originalLegalHold.getReleaseNoticeConfiguration() == null || originalLegalHold.getReleaseNoticeConfiguration().different(releaseNoticeConfiguration));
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
                // The client is always taken from the new matter, so the two stay consistent.
                if (matterId != null && !matterId.equals(originalLegalHold.getMatterId())) {
                    originalLegalHold.setMatterId(matterId);
                    Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Matter", matter.getName()));

                    String clientId = matter.getClientId();
                    originalLegalHold.setClientId(clientId);
                    Client client = schedulerApplication.getClientResource().getClient(clientId);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Client", client.getName()));
                }
            }

            // Name and description
            {
                String name = legalHoldSubmission.getName();
                // Blank names are ignored. The comparison uses the untrimmed input, as for the
                // scheduler URL.
                if (name != null && name.trim().length() > 0 && !name.equals(originalLegalHold.getName())) {
                    originalLegalHold.setName(name.trim());
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Name", name.trim()));
                }

                String description = legalHoldSubmission.getDescription();
                // Unlike the name, a blank description is accepted and stored as an empty string.
                if (description != null && !description.equals(originalLegalHold.getDescription())) {
                    originalLegalHold.setDescription(description.trim());
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Description", description.trim()));
                }
            }

            // Configuration details
            {
                SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
                if (surveyNoticesTrigger != null) {
                    originalLegalHold.setSurveyNoticesTrigger(surveyNoticesTrigger);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SurveyNoticesTrigger", LocalizableEnumUtils.getLocalizedString("SchedulerText", surveyNoticesTrigger)));
                }

                // Silence can be switched only while the hold is a draft.
                if (silent != null && silent != originalLegalHold.getSilent()) {
                    originalLegalHold.setSilent(silent);
                    changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Silent", silent));
                }

                // A draft replaces each changed configuration outright instead of merging it.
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
            // An active hold only merges into a configuration that already exists. If none is
            // stored, the submitted hold notice configuration is not applied and no change is
            // recorded.
            if (holdNoticeConfigurationChanged && originalLegalHold.getHoldNoticeConfiguration() != null) {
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

            // Survey ids missing from the submission are kept here, while the draft branch
            // replaces the whole map. New ids are added as given.
            if (surveyNoticeConfigurationsChanged) {
                if (originalLegalHold.getSurveyNoticeConfigurations() == null) {
                    originalLegalHold.setSurveyNoticeConfigurations(new HashMap<>());
                }

                for (String id : surveyNoticeConfigurations.keySet()) {
                    NoticeConfiguration surveyConfiguration = surveyNoticeConfigurations.get(id);
                    NoticeConfiguration originalSurveyConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(id);
                    if (originalSurveyConfiguration != null) {
                        originalSurveyConfiguration.update(surveyConfiguration, true);
                    } else {
                        originalLegalHold.getSurveyNoticeConfigurations().put(id, surveyConfiguration);
                    }

                    // Notices are rebuilt for every submitted survey id, not only those that
                    // differ, but only for active non-silent holds.
                    if (sendNotices) {
                        schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getSurveyNoticeConfigurations().get(id));
                    }
                }

                // Need to track this utilization right now
                trackLegalHoldNoticesUtilization(originalLegalHold);

                changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
            }

            // Collection configurations are merged the same way as surveys but trigger no notices.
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
        schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(originalLegalHold);

        // Need to track LegalHold utilization now
        trackLegalHoldUtilization(originalLegalHold);
    }
}
