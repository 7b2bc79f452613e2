package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.NoticeUtils;
import io.swagger.v3.oas.annotations.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/legalHold")
@Produces("application/json")
@Consumes("application/json")
public class LegalHoldResource {
  private final SchedulerApplication schedulerApplication;
  private final Map<String, LegalHold> legalHolds;

  /**
   * Validates a partial update against the stored hold and returns the first failing check as an
   * error response; otherwise it returns the result of the user check at the end. A null field in
   * the submission means "keep the original value". MODIFY allows any change. MANAGE without
   * MODIFY passes only when every submitted value equals the stored one, so each section below
   * compares the two and answers FORBIDDEN on any difference.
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

    // Only DRAFT and ACTIVE holds can be edited; for any other state the error carries the current
    // state.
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

    // The matter can never change, even with MODIFY. A differing matterId is answered with
    // FORBIDDEN, not BAD_REQUEST.
    if ((matterId != null) && (!matterId.equals(originalLegalHold.getMatterId()))) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // A null or blank name keeps the current name. Uniqueness is case-insensitive across all other
    // holds, so renaming to "Case A" fails if another hold is named "case a". The hold's own entry
    // is skipped, so changing only the case of its own name passes.
    if (((name != null) && (name.trim().length() > 0))
        && (!name.equals(originalLegalHold.getName()))) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      for (LegalHold legalHold : legalHolds.values()) {
        if (!legalHold.getId().equals(originalLegalHold.getId())) {
          if (name.equalsIgnoreCase(legalHold.getName())) {
            return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
          }
        }
      }
    }
    if ((dataRepositoryId != null)
        && (!dataRepositoryId.equals(originalLegalHold.getDataRepositoryId()))) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }

      // Changing the repository needs VIEW on any one of: all resources, all data repositories, or
      // that repository. A SystemBearerUser skips this check but still needs MODIFY.
      final Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
      resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, dataRepositoryId));
      if (!((user instanceof SystemBearerUser))
          && !schedulerApplication
              .getSecurityPolicyUtil()
              .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
    }

    if ((smtpServerId != null)
        && (!smtpServerId.equals(originalLegalHold.getSmtpServerId()))) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      // Same rule as for repositories, scoped to SMTP servers.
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

    final NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
    final NoticeConfiguration originalHoldNoticeConfiguration = originalLegalHold.getHoldNoticeConfiguration();
    final NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
    final NoticeConfiguration originalReleaseNoticeConfiguration = originalLegalHold.getReleaseNoticeConfiguration();
    final Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
    final Map<String, NoticeConfiguration> originalSurveyNoticeConfigurations = originalLegalHold.getSurveyNoticeConfigurations();

    // The silent flag may only flip while the hold is a draft. After this block, silent holds the
    // effective value: the submitted one if present, otherwise the stored one.
    Boolean silent = legalHoldSubmission.getSilent();
    if ((silent != null) && (silent != originalLegalHold.getSilent())) {
      if (!canModify) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      if (!isDraft) {
        return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSilentState", Response.Status.BAD_REQUEST);
      }
    }
    if (silent == null) {
      silent = originalLegalHold.getSilent();
    }

    // Notice checks run only for holds that are not silent; a null silent flag counts as not
    // silent. For a silent hold, submitted notice configurations are not examined here.
    if (silent != Boolean.TRUE) {
      final SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
      // The survey trigger can change only while the hold is a draft.
      if ((surveyNoticesTrigger != null)
          && (surveyNoticesTrigger != originalLegalHold.getSurveyNoticesTrigger())) {
        if (!canModify) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        if (!isDraft) {
          return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSurveyNoticesTrigger", Response.Status.BAD_REQUEST);
        }
        // This trigger needs the hold notice template to offer survey form options. The template
        // is read from the stored hold notice configuration, not from the one in this submission.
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

      // The submitted configuration is forced to enabled and to type HOLD before it is compared.
      // Because of that, these two fields never count as a change for a MANAGE-only user. This
      // mutates the submission object.
      if (holdNoticeConfiguration != null) {
        holdNoticeConfiguration.setEnabled(true);
        holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);
        if (!canModify && holdNoticeConfiguration.different(originalHoldNoticeConfiguration)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        // VIEW on the template is required only when there was no stored configuration or the
        // template id actually changes. A null template id against an existing configuration
        // counts as unchanged.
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
        // isValid checks the configuration on its own. isChangeValid lets the stored configuration
        // reject the transition to the new one.
        if (!holdNoticeConfiguration.isValid()
            || ((originalHoldNoticeConfiguration != null)
                && (!originalHoldNoticeConfiguration.isChangeValid(holdNoticeConfiguration)))) {
          return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
        }
      }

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

      // For MANAGE-only users the survey map must have the same size, and every key must map to a
      // stored configuration that is not different. For example, stored {a, b} against submitted
      // {a, b'}, where b' differs, is FORBIDDEN.
      if (surveyNoticeConfigurations != null) {
        if (!canModify) {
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
        // Originals are matched by the configuration's own id, not by its map key. The template
        // lookup runs only for enabled surveys, but isValid runs for every entry.
        for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
          surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);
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
        // Every stored survey must accept its replacement. A stored id absent from the submission
        // passes null to isChangeValid, so whether a survey may be removed is decided there.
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

    Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = legalHoldSubmission.getParameters();
    final Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> originalParameters = originalLegalHold.getParameters();

    // Parameters are compared by value only for MANAGE-only users. Names must be non-blank and
    // values non-null.
    if (parameters != null) {
      if (!canModify) {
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

      for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameter : parameters.values()) {
        if ((parameter.getName() == null)
            || (parameter.getName().trim().length() == 0)
            || (parameter.getValue() == null)) {
          return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
        }
      }
      // The built-in name check runs on the normalized map, so a submitted name that normalizes to
      // a built-in one is also rejected.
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
    // Collection configurations follow the same pattern as survey notices: an equality check for
    // MANAGE-only users, VIEW on a changed template, and a lookup of the template and its ECC
    // profile only when the entry is enabled.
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

      // Every stored collection configuration must accept its replacement. A removed entry reaches
      // isChangeValid as null.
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

    // Equal size plus containsAll means the sets are identical. For example, {a, b} against {a, c}
    // has equal size but fails containsAll, so it counts as changed.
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
    if (!canModify && (schedulerUrl != null) && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl())) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    // Requirements for active holds apply only to fields present in the submission: an empty
    // administrator set, an SMTP id that does not resolve, or a blank scheduler URL is rejected.
    // The stored silent flag is used, since the flag cannot change outside draft.
    if (isActive) {
      if (originalLegalHold.getSilent() != Boolean.TRUE) {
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

      // A repository counts as present if either the submitted id or the stored id resolves. A
      // submitted id that does not resolve still passes when the stored one does.
      final boolean hasDataRepository =
          (((dataRepositoryId != null) && (schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null))
              || ((originalLegalHold.getDataRepositoryId() != null)
                  && (schedulerApplication.getDataRepositoryResource().getDataRepository(originalLegalHold.getDataRepositoryId()) != null)));
      if (!hasDataRepository) {
        // A submitted collection map replaces the stored one, even when empty. Any non-empty
        // effective map requires a repository.
        boolean requiresDataRepository =
            ((collectionConfigurations != null)
                ? collectionConfigurations.size() > 0
                : ((originalCollectionConfigurations != null)
                    && (originalCollectionConfigurations.size() > 0)));
        // For non-silent holds, any enabled effective notice (submitted, else stored) whose
        // template needs a repository also requires one.
        if (!requiresDataRepository && (originalLegalHold.getSilent() != Boolean.TRUE)) {
          final List<NoticeConfiguration> noticeConfigurations = new ArrayList<NoticeConfiguration>();
          noticeConfigurations.add(
              (holdNoticeConfiguration != null) ? holdNoticeConfiguration : originalHoldNoticeConfiguration);
          noticeConfigurations.add(
              (releaseNoticeConfiguration != null)
                  ? releaseNoticeConfiguration
                  : originalReleaseNoticeConfiguration);
          noticeConfigurations.addAll(
              (surveyNoticeConfigurations != null)
                  ? surveyNoticeConfigurations.values()
                  : originalSurveyNoticeConfigurations.values());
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
        if (requiresDataRepository) {
          return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Response.Status.BAD_REQUEST);
        }
      }
    }

    // Effective sets: submitted administrators, else stored ones. Submitted custodians, else the
    // users recorded as CUSTODIAN participants of this hold.
    final Set<String> adminIds =
        (administratorIds != null) ? administratorIds : originalAdministratorIds;
    final Set<String> custodianIds =
        (legalHoldSubmission.getCustodianIds() != null)
            ? legalHoldSubmission.getCustodianIds()
            : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipationUserIds(originalLegalHold.getId(), LegalHoldRole.CUSTODIAN);
    final Boolean enableLoginLinks =
            (legalHoldSubmission.getEnableLoginLinks() != null)
                    ? legalHoldSubmission.getEnableLoginLinks()
                    : originalLegalHold.getEnableLoginLinks();
    // Administrators are checked before custodians, so with both sets incompatible only the
    // administrator error is reported. The check uses the effective silent and login-link
    // settings.
    if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, adminIds)) {
      return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, custodianIds)) {
      return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    // When every earlier check passes, the user validation decides the outcome.
    return validateAdministratorAndCustodianUsers(adminIds, custodianIds);
  }
}
