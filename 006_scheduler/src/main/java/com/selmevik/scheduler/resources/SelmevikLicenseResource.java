/*
 * Serves REST endpoints for reading, replacing and testing the scheduler's licence, and keeps the
 * licence utils, the stored licence row, a usage-tracking session and the utilization records in
 * step with the licence held in one field. The two PUT update endpoints check MODIFY permission
 * and build a temporary model. They have the worker validate it, and only on success swap it into
 * the live field, send a webhook event and call trackLicenseUpdated(true). trackLicenseUpdated
 * compares a JSON fingerprint of the live model with the last one it saw. On a difference it
 * pushes the licence into the licence utils and writes it to storage, and when the licence id is
 * new or a restart is forced it replaces the session. The store-loading initializer has to run
 * before the update and test endpoints, because it creates the worker they call. close() ends
 * whatever session is current.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.rampivalicense.Crendentials;
import com.selmevik.automate.utils.api.rampivalicense.FileContents;
import com.selmevik.automate.utils.api.rampivalicense.SelmevikLicence;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.resources.Versionable;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utilization.License;
import com.selmevik.automate.utils.utilization.Organization;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.resources.VersionResources;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.Serializer;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.SelmevikLicenceWorker;
import com.selmevik.scheduler.workers.SchedulerLicenceSession;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.exceptions.StatementException;

@Path(value = "/v1/scheduler/resources/rampivaLicense")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class SelmevikLicenseResource extends Versionable implements Closeable {
  private static final LoggerWrapper LOGGER =
      LogManagerUtils.getLogger(SelmevikLicenseResource.class);
  private InternationalizationUtils iu =
      InternationalizationUtils.getInstance("SchedulerText");
  private SchedulerApplication schedulerApplication;
  /**
   * The one licence in effect. The update endpoints replace it only after validation passes; the
   * GET endpoints read it, and trackLicenseUpdated fingerprints it.
   */
  private SelmevikLicenceModel selmevikLicence;
  /**
   * Built in the store-loading initializer, not in the constructor, so both update endpoints and
   * the test endpoint depend on that initializer having run first.
   */
  private SelmevikLicenceWorker selmevikLicenceWorker;
  /**
   * JSON fingerprint from the last trackLicenseUpdated call. It is compared with the new
   * fingerprint on every call, and it starts empty before any licence has been seen.
   */
  private String previousLicenceFingerprint = "";
  /**
   * Session tied to the current licence id. trackLicenseUpdated replaces it when a new session is
   * needed, and close() sets it to null.
   */
  private SchedulerLicenceSession licenceSession;

  /**
   * Starts with an empty licence model and a session that has no credentials, no diagnostic key
   * and level NONE. Unlike sessions built in trackLicenseUpdated, this one never has startSchedule
   * called on it.
   */
  public SelmevikLicenseResource(SchedulerApplication schedulerApplication) {
    this.schedulerApplication = schedulerApplication;
    selmevikLicence = new SelmevikLicenceModel();
    licenceSession = new SchedulerLicenceSession(
        schedulerApplication, 
        null,
        selmevikLicence.getLicenceInfo(), 
        Product.SCHEDULER, 
        VersionResources.getVersion(), 
        null,
        DiagnosticLevel.NONE);
  }

  /**
   * Keeps only the first stored licence and falls back to the constructor's empty model when the
   * list is empty. It then builds the worker around that model and runs the change check, so the
   * licence utils and session reflect the stored state.
   */
  public void initializeNuixLicenceSourcesFromStore() {
    LOGGER.info("Initializing Selmevik Licence Location from store");
    List<SelmevikLicenceModel> selmevikLicenses = schedulerApplication.getSchedulerConfigurationDao().getSelmevikLicences();
    if (selmevikLicenses.size() > 0) {
      selmevikLicence = selmevikLicenses.get(0);
    }
    selmevikLicenceWorker = new SelmevikLicenceWorker(schedulerApplication, selmevikLicence);
    trackLicenseUpdated();
  }

  public SchedulerLicenceSession getLicenceSession() {
    return licenceSession;
  }

  public void setLicenceSession(SchedulerLicenceSession licenceSession) {
    this.licenceSession = licenceSession;
  }

  /**
   * Runs the change check without a forced restart, so a new session begins only if the licence id
   * differs from the session's id or the session has no id.
   */
  public void trackLicenseUpdated() {
    trackLicenseUpdated(false);
  }

  /**
   * Applies a licence change everywhere, but only when the fingerprint differs from the previous
   * call. With forceStartNewSession true the session is rebuilt even for an unchanged id.
   */
  public void trackLicenseUpdated(boolean forceStartNewSession) {
    boolean credentialsChanged = false;
    String currentLicenceFingerprint = "N/A";
    if (selmevikLicence != null) {
      // A clone is used so that clearing the signature and status for the fingerprint leaves the
      // live model as it is. Leaving those two fields out means a change to only them is not
      // counted as an update.
      SelmevikLicenceModel tempLicence = selmevikLicence.clone();
      if (tempLicence.getLicenceInfo() != null) {
        tempLicence.getLicenceInfo().setSignature(null);
      }
      tempLicence.setStatus(null);
      currentLicenceFingerprint = SerializationUtils.toJson(tempLicence);
    }
    if (!currentLicenceFingerprint.equals(previousLicenceFingerprint)) {
      LOGGER.info("Detected updated LicenceInfo");
      if (selmevikLicence != null) {
        // When both are present, the legacy file licence takes priority over licence info in the
        // licence utils.
        if (selmevikLicence.getLegacyLicence() != null) {
          schedulerApplication.getLicenceUtils().setLegacyLicence(selmevikLicence.getLegacyLicence());
        } else {
          schedulerApplication.getLicenceUtils().setLicenceInfo(selmevikLicence.getLicenceInfo());
        }
        // there should only be 1 entry, but if it was removed from the database
        // somehow, just add it back
        if (schedulerApplication.getSchedulerConfigurationDao().updateSelmevikLicence(selmevikLicence) == 0) {
          schedulerApplication.getSchedulerConfigurationDao().addSelmevikLicence(selmevikLicence);
        }
      } else {
        // With no licence the utils are cleared. The session and utilization block below is
        // skipped, since its condition needs a non-null licence.
        schedulerApplication.getLicenceUtils().setLicenceInfo(null);
      }

      // if id is different, it means, it's a new licence
      if (selmevikLicence != null && selmevikLicence.getLicenceInfo() != null
          && selmevikLicence.getLicenceInfo().getId() != null &&
          (forceStartNewSession == true || licenceSession == null || licenceSession.getLicenceInfo() == null
          || licenceSession.getLicenceInfo().getId() == null ||
              !selmevikLicence.getLicenceInfo().getId().equals(licenceSession.getLicenceInfo().getId()))) {
        // The old session is closed before the field is overwritten, so its resources are released
        // before its replacement starts.
        if (licenceSession != null) {
          licenceSession.close();
        }
        // The diagnostic level and key are read from settings at this point, so level changes made
        // before this call carry into the new session.
        DiagnosticLevel diagnosticLevel = schedulerApplication.getSettingsResource().getDiagnosticLevel();
        Key key = schedulerApplication.getSettingsResource().getDiagnosticKey();
        licenceSession = new SchedulerLicenceSession(
            schedulerApplication, 
            selmevikLicence.getCredentials(),
            selmevikLicence.getLicenceInfo(), 
            Product.SCHEDULER, 
            VersionResources.getVersion(), 
            key, 
            diagnosticLevel);
        // Unlike the constructor's session, only sessions created here have their schedule
        // started.
        licenceSession.startSchedule();
        
        // Create or update License used for utilization tracking
        LicenceInfo licenseInfo = selmevikLicence.getLicenceInfo();
        // Copies the licence into the utilization store. The environment is stored as its string
        // form through concatenation, so any value, null included, becomes text.
        License license = new License();
        license.setLicenseId(licenseInfo.getId());
        license.setLicenseIsActive(licenseInfo.getEnabled());
        license.setLicenseName(licenseInfo.getName());
        license.setLicenseEnvironment("" + licenseInfo.getEnvironment());
        // An organization row is written only when the licence names an organization id; its
        // active flag follows the licence's enabled flag.
        if (licenseInfo.getOrganizationId() != null) {
          Organization organization = new Organization();
          license.setOrganizationId(licenseInfo.getOrganizationId());
          organization.setOrganizationId(licenseInfo.getOrganizationId());
          organization.setOrganizationIsActive(licenseInfo.getEnabled());
          organization.setOrganizationName(licenseInfo.getOrganizationName());
          // Insert is tried first. Any StatementException from it falls back to an update, and an
          // exception thrown by that update is not caught here. The licence row below follows the
          // same pattern.
          try {
            schedulerApplication.getUtilizationDaoV2().addOrganization(organization);
          } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateOrganization(organization);
          }
        }
        try {
          // add if not exists, otherwise update
          schedulerApplication.getUtilizationDaoV2().addLicense(license);
        } catch (StatementException e) {
          schedulerApplication.getUtilizationDaoV2().updateLicense(license);
        }
      }
      // Called only when the fingerprint changed, after every store and session step above has
      // run.
      resetVersion();
    }
    // Saved whether or not a change was found, so the next call compares with this state.
    previousLicenceFingerprint = currentLicenceFingerprint;
  }

  public SelmevikLicenceModel getSelmevikLicence() {
    return selmevikLicence;
  }

  @Operation(tags = "Resources", summary = "Get Selmevik license", 
      operationId = "GetSelmevikLicense", 
      description = "Get the Selmevik license", 
      responses = {
        @ApiResponse(description = "The Selmevik license", 
            content = @Content(schema = @Schema(implementation = SelmevikLicence.class)))
        })
  @SecurityRequirement(name = "Bearer_Token")
  @GET
  public Response getSelmevikLicence(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(hidden = true) @Context HttpServletRequest request) {

    // Stays null when the user lacks VIEW, so the reply is still 200, with a null body rather than
    // an error status.
    SelmevikLicence allowedSelmevikLicense = null;
    SelmevikLicence result = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, selmevikLicence);
    if (result.getUserPermissions().contains(Permission.VIEW)) {
      allowedSelmevikLicense = result;
      // The diagnostic level and key id shown to the user come from settings, not from the licence
      // model.
      allowedSelmevikLicense.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
      allowedSelmevikLicense.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());
    } 

    // The hash of the filtered body serves as the ETag. ResponseCache is asked for a response
    // matching this hash and request, and when it throws CacheException a full 200 carrying that
    // ETag is built instead.
    String lastHash = ResponseCache.getInstance().hashObject(allowedSelmevikLicense);
    try {
      return ResponseCache.getInstance().getResponse(lastHash, request);
    } catch (CacheException e) {
      return Response
        .status(Response.Status.OK)
        .header("ETag", lastHash)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(allowedSelmevikLicense)
        .build();
    }
  }

  @Operation(tags = "Resources", summary = "Get Diagnostic Key", 
      operationId = "GetDiagnosticKey", 
      description = "Get the diagnostic key", 
      responses = {
          @ApiResponse(
            description = "The Diagnostic Key", 
            content = @Content(schema = @Schema(implementation = Key.class)))
        })
  @SecurityRequirement(name = "Bearer_Token")
  @GET
  @Path(value = "/diagnosticKey")
  public Response getDiagnosticKey(@Parameter(hidden = true) @Auth BearerUser user) {
    // Permissions are worked out on the live licence even though only the diagnostic key is
    // returned.
    SelmevikLicence result = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, selmevikLicence);
    Key key = null;
    // The key is returned only with VIEW_SENSITIVE. Otherwise the reply is 200 with a null body,
    // not 403.
    if(result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
      key = schedulerApplication.getSettingsResource().getDiagnosticKey();
    }
    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(key)
        .build();
  }

  @Operation(tags = "Resources", 
      operationId = "UpdateSelmevikLicenseCredentails", 
      summary = "Update Selmevik Licence Credentials", 
      description = "Update the credentials used to connect to the Selmevik licence service", 
      responses = {
          @ApiResponse(description = "The updated Selmevik licence", 
              content = @Content(schema = @Schema(implementation = SelmevikLicence.class)))
        })
  @SecurityRequirement(name = "Bearer_Token")
  @Path(value = "/credentials")
  @PUT
  public Response updateSelmevikLicenseCredentials(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(description = "The updated licence credentials") Crendentials licenceCredentials) {

    // Both built-in scopes are passed to isAnyAllowed with MODIFY. A false result returns 403
    // before the worker, settings or licence are touched.
    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
        BuiltInScopeIdentifiers.RESOURCES));
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
        BuiltInScopeIdentifiers.SELMEVIK_LICENCE));
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
        resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    // The candidate is kept apart from the live licence, so a failed validation leaves the current
    // licence, settings and session unchanged. It carries only credentials and a fixed id, with no
    // legacy licence and no licence info.
    SelmevikLicenceModel temporaryLicence = new SelmevikLicenceModel();
    temporaryLicence.setLegacyLicence(null);
    temporaryLicence.setLicenceInfo(null);
    temporaryLicence.setId("00000001-6811-44ed-9f38-c2409bccdfc4");
    Credentials credentials = new Credentials();
    credentials.setLicenseKey(licenceCredentials.getLicenseKey());
    credentials.setLicenseId(licenceCredentials.getLicenseId());
    temporaryLicence.setCredentials(credentials);
    // validate fills in the candidate's status. The flags here are (true, false), against (false,
    // false) for the file path and (true, true) for the test endpoint.
    selmevikLicenceWorker.validate(temporaryLicence, true, false);
    // On ERROR the status message goes back through getResponseFromErrorMessage, and nothing
    // further is changed.
    if (temporaryLicence.getStatus().getCode().equals(State.ERROR)) {
      return getResponseFromErrorMessage(temporaryLicence.getStatus().getMessage());
    }

    // A missing or NONE level is raised to REQUIRED, so the credentials path never stores NONE.
    // Example: a request with no level stores REQUIRED in settings.
    DiagnosticLevel diagnosticLevel = licenceCredentials.getDiagnosticLevel();
    if(diagnosticLevel==DiagnosticLevel.NONE || diagnosticLevel==null){
      LOGGER.error("Cannot set Diagnostic Level to None with a Selmevik License");
      diagnosticLevel = DiagnosticLevel.REQUIRED;
    }
    schedulerApplication.getSettingsResource().setDiagnosticLevel(diagnosticLevel);
    // The running session takes the new level at once. The forced restart below then builds a
    // session from settings with the same level.
    if (licenceSession != null) {
      licenceSession.setDiagnosticLevel(diagnosticLevel);
    }

    // Only now does the candidate become the live licence. The worker is pointed at it so later
    // validations, such as the test endpoint, check this licence.
    selmevikLicence = temporaryLicence;
    selmevikLicenceWorker.setSelmevikLicence(selmevikLicence);

    // filter out response
    SelmevikLicence result = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, selmevikLicence);
    result.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
    result.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

    // filter out event
    SelmevikLicence eventResult = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, selmevikLicence);
    eventResult.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
    eventResult.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

    schedulerApplication.getWebhookWorker().triggerEvent(
        EventType.Type.SELMEVIK_LICENSE_UPDATED, eventResult, user.getName());

    // Forced, so the session and utilization records are rebuilt even when the licence id has not
    // changed.
    trackLicenseUpdated(true);

    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  @Operation(tags = "Resources", operationId = "UpdateSelmevikLicenseFile", 
      summary = "Update Selmevik License File", 
      description = "Update the Selmevik license from a license file", 
      responses = {
  @ApiResponse(description = "The updated Selmevik licence", 
      content = @Content(schema = @Schema(implementation = SelmevikLicence.class)))
  })
@SecurityRequirement(name = "Bearer_Token")
  @Path(value = "/file")
  @PUT
  public Response updateSelmevikLicensefile(@Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(description = "The license file") FileContents fileContentsModel) {

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
        BuiltInScopeIdentifiers.RESOURCES));
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
        BuiltInScopeIdentifiers.SELMEVIK_LICENCE));
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
        resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    // The contents are parsed as a legacy licence. A null result means the text was not a readable
    // licence and gives 400 before validation.
    String fileContents = fileContentsModel.getContents();

    Licence licence = Serializer.deserializeLicence(fileContents);
    if (licence == null) {
      return ExceptionUtils.toResponse("invalidLicenceFile",
          (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }
    
    // Unlike the credentials path, the candidate holds the parsed licence and no credentials;
    // licence info is filled in only after validation.
    SelmevikLicenceModel temporaryLicence = new SelmevikLicenceModel();
    temporaryLicence.setLegacyLicence(licence);
    temporaryLicence.setLicenceInfo(null);
    temporaryLicence.setCredentials(null);
    temporaryLicence.setId("00000001-6811-44ed-9f38-c2409bccdfc4");
    selmevikLicenceWorker.validate(temporaryLicence, false, false);

    if (temporaryLicence.getStatus().getCode().equals(State.ERROR)) {
      return getResponseFromErrorMessage(temporaryLicence.getStatus().getMessage());
    }

    // File licences store diagnostic level NONE in settings, the opposite of the credentials path.
    // The running session's level is not set here, and the forced restart below reads NONE from
    // settings.
    DiagnosticLevel diagnosticLevel = DiagnosticLevel.NONE;
    schedulerApplication.getSettingsResource().setDiagnosticLevel(diagnosticLevel);

    // Licence info comes from the file only after validation passes, giving trackLicenseUpdated an
    // id to compare. The legacy licence still takes priority when pushed into the licence utils.
    LicenceInfo licenceInfo = LicenceFactory.getInstance().convert(licence);
    temporaryLicence.setLicenceInfo(licenceInfo);

    selmevikLicence = temporaryLicence;
    selmevikLicenceWorker.setSelmevikLicence(selmevikLicence);

    // filter out response
    SelmevikLicence result = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, selmevikLicence);
    result.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
    result.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

    // filter out event
    SelmevikLicence eventResult = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, selmevikLicence);
    eventResult.setDiagnosticLevel(schedulerApplication.getSettingsResource().getDiagnosticLevel());
    eventResult.setDiagnosticKeyId(schedulerApplication.getSettingsResource().getDiagnosticKey().getId());

    schedulerApplication.getWebhookWorker().triggerEvent(
        EventType.Type.SELMEVIK_LICENSE_UPDATED, eventResult, user.getName());

    // Forced like the credentials path, so a re-uploaded file with the same licence id still gets
    // a fresh session.
    trackLicenseUpdated(true);

    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  /**
   * A null message means success and yields 200 with "selmevikLicenceOk". Any message yields 400.
   */
  private Response getResponseFromErrorMessage(String errorMessage) {
    // On error the message sits under the key "response" inside the translated error body. On
    // success the map stays empty.
    HashMap<String, String> messages = new HashMap<String, String>();
    if (errorMessage != null) {
      messages.put("response", errorMessage);
      return ExceptionUtils.toResponse("selmevikLicenceError",
          messages, Response.Status.BAD_REQUEST);
    }
    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("selmevikLicenceOk", messages))
        .build();
  }

  @Operation(tags = "Resources", operationId = "TestSelmevikLicense", 
      summary = "Test Selmevik License", 
      description = "Verify the Selmevik license", 
      responses = {
  @ApiResponse(description = "The test response", 
      content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class)))
  })
@SecurityRequirement(name = "Bearer_Token")
  @Path(value = "/test")
  @PUT
  public Response testSelmevikLicence(@Parameter(hidden = true) @Auth BearerUser user) {
    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
        BuiltInScopeIdentifiers.RESOURCES));
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,
        BuiltInScopeIdentifiers.SELMEVIK_LICENCE));
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(),
        resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }
    // Validates the live licence in place, so its status is overwritten. Status is left out of the
    // fingerprint, and no change check runs here, so a test never restarts the session.
    selmevikLicenceWorker.validate(selmevikLicence, true, true);
    String errorMessage = null;
    if (selmevikLicence.getStatus().getCode().equals(State.ERROR)) {
      errorMessage = selmevikLicence.getStatus().getMessage();
    }
    Response testResult = getResponseFromErrorMessage(errorMessage);

    return testResult;
  }

  @Operation(tags = "Resources", operationId = "GetLicenseRestrictedFeatures", 
      summary = "Get License Restricted Features", 
      description = "Get the list of the restricted features for the active license", 
      responses = {
  @ApiResponse(description = "The list of restricted features", 
      content = @Content(schema = @Schema(implementation = Map.class)))
  })
@SecurityRequirement(name = "Bearer_Token")
  @Path(value = "/restrictedFeatures")
  @GET
  public Response getRestrictedFeatures(@Parameter(hidden = true) @Auth BearerUser user, 
                                      @Parameter(hidden = true) @Context HttpServletRequest request) {
    // Each entry maps a feature the current licence does not allow to the localized name of the
    // edition or module it needs, plus a message key. A licence that allows everything gives an
    // empty map.
    Map<Feature,Map<String,String>> restrictedFeatures = new HashMap<>();

    // Corporate Features
    if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE)) {
      // A single info map is shared by every feature in the group, so all of them serialize with
      // the same content.
      Map info = new HashMap();
      info.put("type", Edition.CORPORATE.toLocalizedString());
      info.put("messageKey", "editionRestrictedFeature");
      restrictedFeatures.put(Feature.LEGAL_HOLD, info);
      restrictedFeatures.put(Feature.COLLECTION, info);
    }
    
    // Example: a licence below PREMIUM and without the CLOUD module gets the eight premium
    // features here and CLOUD_RESOURCE_POOLS in the next block.
    if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
      Map info = new HashMap();
      info.put("type", Edition.PREMIUM.toLocalizedString());
      info.put("messageKey", "editionRestrictedFeature");
      // Premium Features
      restrictedFeatures.put(Feature.SCHEDULES, info);
      restrictedFeatures.put(Feature.DATA_UPLOAD, info);
      restrictedFeatures.put(Feature.API_KEY, info);
      restrictedFeatures.put(Feature.WEBHOOK, info);
      restrictedFeatures.put(Feature.CUSTOM_BRANDING, info);
      restrictedFeatures.put(Feature.NATIVE_ENGINES, info);
      restrictedFeatures.put(Feature.REMOTE_ENGINES, info);
      restrictedFeatures.put(Feature.JOB_SIDE_SCRIPTING, info);
    }

    // Cloud resource pools are open with PREMIUM edition or the CLOUD module; they are restricted
    // only when both are missing.
    if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM) && 
          !schedulerApplication.getLicenceUtils().getModule(ModuleType.CLOUD)) {
      Map info = new HashMap();
      info.put("type", ModuleType.CLOUD.toLocalizedString());
      info.put("messageKey", "moduleRestrictedFeature");
      // Cloud Resource Pools
      restrictedFeatures.put(Feature.CLOUD_RESOURCE_POOLS, info);
    }
    
    // The scheduler feature depends only on its module, whatever the edition.
    if (!schedulerApplication.getLicenceUtils().getModule(ModuleType.SCHEDULER)) {
      Map info = new HashMap();
      info.put("type", ModuleType.SCHEDULER.toLocalizedString());
      info.put("messageKey", "moduleRestrictedFeature");
      restrictedFeatures.put(Feature.SCHEDULER, info);
    }
    
    // The dashboard is open with BUSINESS edition or the DASHBOARD module; only a licence lacking
    // both is restricted.
    if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.BUSINESS) && 
          !schedulerApplication.getLicenceUtils().getModule(ModuleType.DASHBOARD)) {
      Map info = new HashMap();
      info.put("type", ModuleType.DASHBOARD.toLocalizedString());
      info.put("messageKey", "moduleRestrictedFeature");
    // Business Features
      restrictedFeatures.put(Feature.DASHBOARD, info);
    }


    // Same ETag handling as the licence GET endpoint. No type is set on this builder, so the
    // class-level JSON @Produces applies.
    String lastHash = ResponseCache.getInstance().hashObject(restrictedFeatures);
    try {
      return ResponseCache.getInstance().getResponse(lastHash, request);
    } catch (CacheException e) {
      return Response
          .status(Response.Status.OK)
          .header("ETag", lastHash)
          .entity(restrictedFeatures)
          .build();
    }
  }

  @Override
  public void close() {
    // Failures while closing are logged rather than thrown. The field is then cleared, so a second
    // close does nothing and a later trackLicenseUpdated would start a fresh session.
    if(licenceSession!=null) {
      try {
        LOGGER.info("Closing Selmevik session");
        licenceSession.close();
      } catch (Exception e) {
        LOGGER.error("Cannot close license session", e);
      }
      licenceSession = null;
    }
  }

  /**
   * Keys of the restricted-features response map, each naming one feature gated by edition or
   * module.
   */
  private enum Feature {
    SCHEDULER,
    LEGAL_HOLD,
    COLLECTION,
    DATA_UPLOAD,
    API_KEY,
    WEBHOOK,
    SCHEDULES,
    CUSTOM_BRANDING,
    CLOUD_RESOURCE_POOLS,
    DASHBOARD,
    NATIVE_ENGINES,
    REMOTE_ENGINES,
    JOB_SIDE_SCRIPTING
  }
}
