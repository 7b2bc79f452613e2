package com.selmevik.scheduler.resources;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The legal hold resource.
 *
 */
@Path("/v1/scheduler/legalHold")
@Produces("application/json")
@Consumes("application/json")
public class LegalHoldResource {

  private final SchedulerApplication schedulerApplication;

  /**
   * Builds one utilization Notice per referenced notice of the hold. A silent hold yields only its
   * silent notice; otherwise hold, release and survey configurations are collected first, then the
   * reminders and escalations they point to.
   */
  private List<Notice> getLegalHoldNoticesUtilization(final LegalHold legalHold) {
    final List<Notice> notices = new ArrayList<>();

    // getSilent() is a Boolean, so null counts as not silent.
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
      surveyConfigurations.addAll(legalHold.getSurveyNoticeConfigurations().values());
      noticeConfigurations.put(NoticeType.SURVEY.name(), surveyConfigurations);

      List<NoticeConfiguration> reminderConfigurations = new ArrayList<>();
      List<NoticeConfiguration> escalationConfigurations = new ArrayList<>();
      // Reminders and escalations are looked up only from hold, release and survey configurations,
      // so a reminder's own reminder is never followed.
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
      // These puts come after the loop because adding keys to the HashMap while iterating its
      // keySet would throw ConcurrentModificationException.
      noticeConfigurations.put(NoticeType.REMINDER.name(), reminderConfigurations);
      noticeConfigurations.put(NoticeType.ESCALATION.name(), escalationConfigurations);

      // HashMap key order is unspecified, so the order of the returned notices by type is not
      // fixed.
      for (String noticeType : noticeConfigurations.keySet()) {
        for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
          // Configurations without a notice ID produce no utilization entry.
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
    // An empty result means the token did not authenticate, which is answered with 403 rather than
    // 401.
    Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
    if (user.isEmpty()) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // The export options arrive as a JSON string inside the "formData" field.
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
}
