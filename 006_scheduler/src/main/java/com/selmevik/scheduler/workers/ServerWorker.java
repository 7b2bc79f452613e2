/*
 * Polls one remote engine server on a timer and mirrors its state into the scheduler. Each timer
 * tick runs pingServer on its own daemon thread, guarded by a one-permit semaphore. pingServer
 * first runs a nonce and key handshake with the server when the server is new or in error. It then
 * uploads licence sources, the product licence and execution profiles whenever their versions
 * differ from the ones last accepted, and drains the server's queues of processing events,
 * utilization, engine state, session events, logs and workflow updates. Every remote call goes
 * through the two callApi overloads, which add a bearer token and turn replies other than 200 into
 * ServerException. Engine snapshots, per-job message sets and rejected remote-worker
 * configurations are kept in fields between ticks.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.internal.configuration.VersionedModel;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.exceptions.VersionMismatchException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.Type;
import com.selmevik.automate.utils.models.api.engine.Command;
import com.selmevik.automate.utils.models.api.engine.EngineCommand;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobInfos;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobSoftErrors;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobWarnings;
import com.selmevik.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.selmevik.automate.utils.models.api.server.MaintenanceStatus;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.server.ServerCommand;
import com.selmevik.automate.utils.models.api.server.ServerStatus;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.engine.ServerId;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.logging.ServerLogEventsModel;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.DataRepository;
import com.selmevik.automate.utils.utilization.DataSet;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.OperationSetting;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.TransferVolume;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.dropwizard.utils.resources.VersionResources;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;
import com.selmevik.scheduler.resources.ClientResource;
import com.selmevik.scheduler.resources.ServerResource;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.TagsUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.jetty.http.HttpStatus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Extends TimerTask so a java.util.Timer can schedule run(). The Server model is changed in place,
 * and getModel hands out that same object, so the status, error, id and versions set here are
 * visible through it.
 */
public class ServerWorker extends TimerTask {
  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerWorker.class);
  /**
   * Localized message bundle whose texts end up in model.setError and in notification labels; keys
   * are looked up by name at each use.
   */
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  private SchedulerApplication schedulerApplication;
  /**
   * The polled server. Its status steers pingServer: INITIALIZING or ERROR runs the handshake, and
   * INITIALIZED runs the ping, the uploads and the manage steps.
   */
  private Server model;
  private ServerResource serverResource;
  private Client client;
  /**
   * Engine snapshots keyed by engine id. reloadEnginesFromServer replaces the whole map instead of
   * editing it, so an iterator taken before a reload keeps seeing the old snapshot. The map is
   * cleared whenever the server ends a ping in ERROR.
   */
  private Map<String, EngineModel> engineModels;
  /**
   * Each of these three fields holds the version string the server returned when it last accepted
   * that upload. A null value forces a resend on the next successful ping, which is why every
   * error path resets them.
   */
  private String submittedNuixLicenceLocationsVersion;
  private String submittedSelmevikLicenceVersion;
  private String submittedExecutionProfileVersion;
  /**
   * One permit, so run() starts at most one ping thread per worker at a time and skips the tick
   * when the permit is taken.
   */
  Semaphore pingServerSemaphore;
  /**
   * Per-job sets of messages already reported, keyed by job id. handleJobWarnings uses them to
   * notify only new messages, and clearJobWarnings drops them when a job finishes. Both methods
   * are private and reached only from the ping path.
   */
  private Map<String, Set<String>> jobSoftErrors;
  private Map<String, Set<String>> jobWarnings;
  private Map<String, Set<String>> jobInfos;
  /**
   * The first error message seen for each engine while it is in ERROR. The ENGINE_ERROR webhook
   * fires only when no entry exists yet, and the entry is removed once the engine reaches a state
   * other than ERROR, INITIALIZING or NOT_INITIALIZED.
   */
  private Map<String, String> previousEngineErrors;
  /**
   * Configuration keys from getConfiguration whose licence the engine reported as not supporting
   * the operation; joinRemoteJob refuses to send these again. Nothing in this class removes
   * entries, so a rejected key stays blocked for the life of this worker.
   */
  private LinkedHashSet<String> unsuccessfullRemoteWorkerConfigurations;
  /**
   * The configuration key each engine was last asked to run as a remote worker. The value may be
   * null. manageServerEnginesWork compares it each tick with the key for the job's current
   * operation.
   */
  private Map<String, String> engineRunningConfiguration;
  /**
   * Ids of the server log batches handled on the previous tick. The set is created on the first
   * use of manageServerLogs and replaced by a new set after each fetch.
   */
  private Set<String> lastSeenLogIds;

  /**
   * Builds the REST client through the factory's whitelist-validating variant, passing the model's
   * certificate fingerprints; the random UUID suffix gives each client built here a distinct name.
   */
  public void initializeClient() throws GeneralSecurityException {
    client = DropwizardRestClientFactory.getClientWithWhitelistValidation("ServerWorker-r" + UUID.randomUUID().toString(), model.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration());
  }

  /**
   * Throws GeneralSecurityException when the client cannot be built, in which case no worker
   * exists for the server. The maps are created empty, and lastSeenLogIds is left null until first
   * use.
   */
  public ServerWorker(SchedulerApplication schedulerApplication, ServerResource serverResource, Server model) throws GeneralSecurityException {
    this.schedulerApplication = schedulerApplication;
    this.serverResource = serverResource;
    this.model = model;
    // The model must be assigned before this call, because initializeClient reads the fingerprints
    // from it.
    initializeClient();
    // INITIALIZING makes the first pingServer call go through initializeServer before any engine
    // work is done.
    model.setStatus(ServerStatus.INITIALIZING);
    model.setMaintenanceStatus(MaintenanceStatus.NONE);

    pingServerSemaphore = new Semaphore(1);
    engineModels = new ConcurrentHashMap<>();
    previousEngineErrors = new ConcurrentHashMap<>();
    jobSoftErrors = new HashMap<String, Set<String>>();
    jobWarnings = new HashMap<String, Set<String>>();
    jobInfos = new HashMap<String, Set<String>>();
    unsuccessfullRemoteWorkerConfigurations = new LinkedHashSet<String>();
    engineRunningConfiguration = new HashMap<String, String>();
  }

  /**
   * Works on a new BootstrappableJob built from the argument. It decrypts protected or masked
   * session parameters so the engine server receives their plain values, sets a start date if none
   * exists, POSTs the job to the engine's job endpoint and then refreshes the engine snapshot. A
   * ServerException from the POST reaches the caller, and in that case no refresh happens.
   */
  public void bootstrapJob(String engineId, BootstrappableJob job) throws ServerException {
    BootstrappableJob bootstrappableJob = new BootstrappableJob(job);

    SymmetricKey symmetricKey = null;
    // A null key id means the parameters carry no encrypted values, so the whole decrypt block,
    // including the key lookup, is skipped.
    if (bootstrappableJob.getJobModel().getSessionParametersKeyId() != null) {
      // The stored key id is turned into a 256-bit SymmetricKey, which is then used for every
      // parameter of this job.
      symmetricKey = schedulerApplication.getAesEncryptor().decryptKey(bootstrappableJob.getJobModel().getSessionParametersKeyId(), 256);

      for (Parameter sessionParameter : bootstrappableJob.getJobModel().getSessionParameters()) {
        // Only non-empty values of protected or masked parameters are decrypted. A masked
        // parameter whose value is "" or null passes through unchanged, and so does every plain
        // parameter.
        if ((sessionParameter.isProtected() || sessionParameter.isMasked()) && sessionParameter.getValue() != null && sessionParameter.getValue().length() > 0) {
          String decryptedValue = schedulerApplication.getAesEncryptor().decrypt(sessionParameter.getName(), symmetricKey, sessionParameter.getValue());
          // When decryption returns null, the loop moves on and the parameter keeps its encrypted
          // value, so the job is still sent with that value.
          if (decryptedValue == null) {
            LOGGER.warn("Cannot decrypt parameter " + sessionParameter.getName());
            continue;
          }
          sessionParameter.setValue(decryptedValue);
        }
      }
      // The key id is cleared after decryption, so the job sent on no longer marks its session
      // parameters as encrypted.
      bootstrappableJob.getJobModel().setSessionParametersKeyId(null);
    }

    // An existing start date is kept; only a missing one is set to the current UTC epoch
    // milliseconds.
    if (bootstrappableJob.getJobModel().getStartedDate() == null) {
      bootstrappableJob.getJobModel().setStartedDate(new DateTime(DateTimeZone.UTC).getMillis());
    }

    EngineModel remoteModel = callApi("/v1/server/engines/" + engineId + "/job", "POST",
        bootstrappableJob, new GenericType<EngineModel>() {});
    // reloadEnginesFromServer catches and logs its own failures, so a failed refresh does not undo
    // or report on the job that was just accepted.
    reloadEnginesFromServer();
    LOGGER.info(model + " - Sent " + bootstrappableJob.getJobModel() + " to " + remoteModel);
  }

  /**
   * Builds a key from the engine's licence source version and the running operation's name: the
   * version is serialised to JSON, joined with "-" and the name, and passed to
   * UUIDUtils.fromString. It returns null when the engine is unknown, has no licence source id,
   * that source is missing, or no running operation was set. The blocked-set check and the change
   * check in manageServerEnginesWork rely on equal inputs giving equal keys.
   */
  private String getConfiguration(String engineId, JobDetailsModel jobDetailsModel) {
    EngineModel engine = engineModels.get(engineId);
    if (engine == null) {
      return null;
    }

    if (engine.getNuixLicenceSourceId() == null) {
      return null;
    }

    NuixLicenseSourceModel nuixLicense = SchedulerApplication.getInstance().getNuixLicenceSourceResource().getNuixLicenceSource(engine.getNuixLicenceSourceId());

    if (nuixLicense == null) {
      return null;
    }

    // Callers must set the running operation first; joinRemoteJob and manageServerEnginesWork both
    // set it from the job's operations that are in RUNNING state.
    OperationStatus runningOperation = jobDetailsModel.getSettings().getRunningOperationStatus();
    if (runningOperation == null) {
      return null;
    }

    return UUIDUtils.fromString(SerializationUtils.toJson(nuixLicense.getVersion()) + "-" + runningOperation.getName()).toString();
  }

  /**
   * Returns without doing anything below the PREMIUM edition. Otherwise it marks the running
   * operation and builds a job from the details' settings, adding library workflow XML when
   * available. It skips configurations already known to be rejected, records the configuration for
   * the engine, POSTs to remoteJob and refreshes the engines.
   */
  public void joinRemoteJob(String engineId, JobDetailsModel jobDetailsModel) throws ServerException {
    if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
      return;
    }

    // If several operations are RUNNING, the last one in the list wins, because each match
    // overwrites the previous one.
    for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
      if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING)) {
        jobDetailsModel.getSettings().setRunningOperationStatus(operationStatus);
      }
    }

    JobModel jobModel = new JobModel(jobDetailsModel.getSettings());
    BootstrappableJob bootstrappableJob = new BootstrappableJob();
    bootstrappableJob.setJobModel(jobModel);

    // Workflow XML is attached only when the job references a library workflow that still exists;
    // otherwise the job is sent without XML.
    if (jobModel.getLibraryWorkflowId() != null) {
      Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
      if (workflow != null) {
        bootstrappableJob.setWorkflowXml(workflow.getOperationsXml());
      }
    }

    String configuration = getConfiguration(engineId, jobDetailsModel);
    // A null configuration is never blocked, so an engine without a usable licence source or
    // running operation is still sent the job.
    if (configuration != null && unsuccessfullRemoteWorkerConfigurations.contains(configuration)) {
      return;
    }

    LOGGER.info("Engine " + engineId + " asked to join remote " + jobDetailsModel.getSettings());
    // The key is recorded before the call, so an ERROR that a later reloadEnginesFromServer
    // reports for this engine can be traced to this configuration. It stays recorded even when
    // callApi throws.
    engineRunningConfiguration.put(engineId, configuration);
    LOGGER.info("Remote run configuration " + configuration);

    EngineModel remoteModel = callApi("/v1/server/engines/" + engineId + "/remoteJob", "POST",
        bootstrappableJob, new GenericType<EngineModel>() {});
    reloadEnginesFromServer();
    LOGGER.info(model + " - Sent  remote " + jobModel + " to " + remoteModel);
  }

  /**
   * Changes only the local maintenance status and returns a translated status; no request goes to
   * the server. pingServer later moves ENTERING_MAINTENANCE to UNDER_MAINTENANCE once no engine is
   * RUNNING or FINISHED.
   */
  public ResponseStatus sendCommand(ServerCommand serverCommand) throws ServerException {
    switch (serverCommand.getCommand()) {
      case EXIT_MAINTENANCE:
        if (model.getMaintenanceStatus() == MaintenanceStatus.NONE) {
          return new TranslationResponseStatus("cannotExitServerNotInMaintenance");
        } else {
          model.setMaintenanceStatus(MaintenanceStatus.NONE);
          // Clearing the submitted versions makes the next successful ping upload licence sources,
          // the licence and execution profiles again.
          submittedNuixLicenceLocationsVersion = null;
          submittedSelmevikLicenceVersion = null;
          submittedExecutionProfileVersion = null;
        }
        break;
      case ENTER_MAINTENANCE:
        // Both ENTERING_MAINTENANCE and UNDER_MAINTENANCE are rejected, so the only move here is
        // from NONE to ENTERING_MAINTENANCE.
        if (model.getMaintenanceStatus() == MaintenanceStatus.ENTERING_MAINTENANCE) {
          return new TranslationResponseStatus("cannotExitServerAlreadyEnteringMaintenance");
        } else if (model.getMaintenanceStatus() == MaintenanceStatus.UNDER_MAINTENANCE) {
          return new TranslationResponseStatus("cannotExitServerAlreadyUnderMaintenance");
        } else {
          model.setMaintenanceStatus(MaintenanceStatus.ENTERING_MAINTENANCE);
        }
        break;
      // Any other command returns unexpectedCommand with the enum name as the commandModel
      // parameter, and the model is left unchanged.
      default:
        return new TranslationResponseStatus("unexpectedCommand", new HashMap<String, String>() {{
          put("commandModel", serverCommand.getCommand().name());
        }});
    }

    return new TranslationResponseStatus("commandSent");
  }

  public Server getModel() {
    return model;
  }

  public Collection<EngineModel> getEngineModels() {
    return engineModels.values();
  }

  /**
   * Request-with-body variant, supporting POST and PUT only. Any other method throws
   * NotImplementedException inside the try, and the generic catch wraps it into cannotQueryModel.
   * A reply other than 200 becomes a ServerException carrying the server's ResponseStatus, or the
   * raw body with code 500. Transport and deserialisation failures become cannotQueryModel with
   * the model description and exception text.
   */
  public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, GenericType<ResponseType> entityType) throws ServerException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Server " + model + " " + method + " call to " + location);
    }

    Response response = null;
    try {
      WebTarget webTarget = client.target(model.getUrl() + "/api" + location);
      // The token is derived from the current model id on every call, so an id changed by renewId
      // or the ping takes effect on the next request.
      String apiToken = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(model.getId());
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + apiToken);
      switch (method) {
        case "POST":
          response = invocationBuilder.post(Entity.json(requestData));
          break;
        case "PUT":
          response = invocationBuilder.put(Entity.json(requestData));
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API with body");
      }

      // Only an exact 200 counts as success; a 201 or 204 reply goes through the error path as
      // well.
      if (response.getStatus() != HttpStatus.OK_200) {
        // Buffering lets the body be read twice: first as ResponseStatus, then as a String if that
        // parse fails.
        response.bufferEntity();

        ResponseStatus responseStatus = new ResponseStatus();
        try {
          responseStatus = response.readEntity(ResponseStatus.class);
          // A body that parses but has a null message or code 0 is treated as not being a
          // ResponseStatus, and the code falls through to the raw-text fallback.
          if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
            throw new IOException("Response is not ResponseStatusModel");
          }
          // The redirect URL is cleared, so the ServerException carries only the message, code and
          // title.
          responseStatus.setRedirectUrl(null);
        } catch (Exception e) {
          // The fallback always uses code 500, whatever HTTP status actually came back; the real
          // status appears only in the log line below.
          responseStatus.setMessage(response.readEntity(String.class));
          responseStatus.setCode(HttpStatus.INTERNAL_SERVER_ERROR_500);
        }

        LOGGER.error(model + " /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle() + " " + responseStatus.getMessage());
        throw new ServerException(responseStatus);
      }

      return response.readEntity(entityType);
    } catch (ServerException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error("Cannot query " + model + ", " + e.getMessage());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Cannot query server " + model, e);
      }
      // An anonymous HashMap subclass fills the message parameters; the catch variable can be
      // captured because it is effectively final.
      throw new ServerException(new TranslationResponseStatus("cannotQueryModel", new HashMap<String, String>() {{
        put("model", model.getDescription());
        put("exception", e.getLocalizedMessage());
      }}));
    } finally {
      // The return value is read before finally runs, so closing here frees the response on
      // success and on every failure path.
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Request-without-body variant, supporting GET and DELETE only. Error handling matches the other
   * overload, except that HTTP 401 is mapped to the couldNotAuthenticateToEngineServer message
   * without reading the body.
   */
  public <ResponseType, RequestType> ResponseType callApi(String location, String method, GenericType<ResponseType> entityType) throws ServerException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Server " + model + " " + method + " call to " + location);
    }

    Response response = null;
    try {
      WebTarget webTarget = client.target(model.getUrl() + "/api" + location);
      String apiToken = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(model.getId());
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + apiToken);
      switch (method) {
        case "GET":
          response = invocationBuilder.get();
          break;
        case "DELETE":
          response = invocationBuilder.delete();
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API without body");
      }

      // A 401 reply produces a fixed translated status, so authentication failures never show the
      // server's own body text.
      if (response.getStatus() == 401) {
        throw new ServerException(new TranslationResponseStatus("couldNotAuthenticateToEngineServer"));
      } else if (response.getStatus() != HttpStatus.OK_200) {
        response.bufferEntity();

        ResponseStatus responseStatus = new ResponseStatus();
        try {
          responseStatus = response.readEntity(ResponseStatus.class);
          if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
            throw new IOException("Response is not ResponseStatusModel");
          }
          responseStatus.setRedirectUrl(null);
        } catch (Exception e) {
          responseStatus.setMessage(response.readEntity(String.class));
          responseStatus.setCode(HttpStatus.INTERNAL_SERVER_ERROR_500);
        }

        LOGGER.error(model + " /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle() + " " + responseStatus.getMessage());
        throw new ServerException(responseStatus);
      }

      return response.readEntity(entityType);
    } catch (ServerException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error("Cannot query " + model + ", " + e.getMessage());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Cannot query server " + model, e);
      }
      throw new ServerException(new TranslationResponseStatus("cannotQueryModel", new HashMap<String, String>() {{
        put("model", model.getDescription());
        put("exception", e.getLocalizedMessage());
      }}));
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Sends PUT with an empty string body to request a new id and returns the server's reply as it
   * is, which may be null; pingServer handles the null case.
   */
  private String renewId() throws ServerException {
    String payload = "";
    return callApi("/v1/server/config/id", "PUT", payload, new GenericType<String>() {});
  }

  /**
   * Fetches the server's product version when forced or when it is unset, and the Java version the
   * same way. A failure fetching the product version reaches the caller as a ServerException. A
   * failure fetching the Java version is only logged and leaves the previous value.
   */
  private void getVersions(boolean forceRefresh) throws ServerException {
    if (forceRefresh || model.getVersion() == null) {
      String version = callApi("/v1/version/automate", "GET", new GenericType<String>() {});
      model.setVersion(version);
    }

    if (forceRefresh || model.getJavaVersion() == null) {
      String version = "";
      try {
        version = callApi("/v1/version/java", "GET", new GenericType<String>() {});
        model.setJavaVersion(version);
      } catch (Exception e) {
        LOGGER.warn("Cannot get server Java version", e);
      }
    }
  }

  /**
   * Compares major.minor of this scheduler's build, taken from the VersionResources package
   * manifest, with major.minor of the given product version; patch numbers are ignored.
   */
  private void checkProductVersion(String productVersionString, String productName) throws VersionMismatchException {
    String automateVersionString = VersionResources.class.getPackage().getImplementationVersion();
    Version automateVersion = new Version(automateVersionString);
    String automateVersionMajorMinor = automateVersion.getMajor() + "." + automateVersion.getMinor();

    Version productVersion = new Version(productVersionString);
    String productVersionMajorMinor = productVersion.getMajor() + "." + productVersion.getMinor();

    // Scheduler 9.4.1 against server 9.4.7 passes, while against server 9.5.0 it throws with the
    // expected version shown as "9.4.x". A scheduler whose major version parses as 0 skips the
    // check entirely.
    if (automateVersion.getMajor() != 0 && !automateVersionMajorMinor.equals(productVersionMajorMinor)) {
      throw new VersionMismatchException(iu.getFormattedString("Product.Version.Error", productName, productVersionString, automateVersionMajorMinor + ".x"));
    }
  }

  /**
   * Runs the handshake. It sends an unauthenticated GET carrying this scheduler's instance id,
   * checks the returned nonce, id and key, binds or verifies the server id, refreshes versions and
   * checks them against this build. It then removes all engines on cloud-tagged servers and
   * uploads licence sources and execution profiles. It returns true on success. On any failure it
   * sets ERROR and a localized error, resets the submitted versions and returns false. The product
   * licence is not sent here; its null submitted version makes pingServer send it right after.
   */
  private boolean initializeServer() {
    LOGGER.info("Initializing server " + model.toString());

    Response response = null;

    try {
      boolean serverIsLocal = false;
      if (model.getUrl().equalsIgnoreCase("http://localhost") ||
          model.getUrl().equalsIgnoreCase("https://localhost") ||
          model.getUrl().equalsIgnoreCase("http://127.0.0.1") ||
          model.getUrl().equalsIgnoreCase("https://127.0.0.1") ||
          model.getUrl().toLowerCase().startsWith("http://localhost:") ||
          model.getUrl().toLowerCase().startsWith("https://localhost:") ||
          model.getUrl().toLowerCase().startsWith("http://127.0.0.1:") ||
          model.getUrl().toLowerCase().startsWith("https://127.0.0.1:")) {
        serverIsLocal = true;
      }

      // Remote servers need an edition other than LAB. If assertNotEdition throws, the generic
      // catch below puts the server into ERROR with that exception's message.
      if (!serverIsLocal) {
        schedulerApplication.getLicenceUtils().assertNotEdition(Edition.LAB);
      }

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Getting SSO authentication token");
      }
      // No Authorization header is sent here; the server proves itself through the key in its
      // reply rather than the scheduler proving itself.
      WebTarget webTarget = client.target(model.getUrl() + "/api/v1/server/config/id?schedulerId=" + schedulerApplication.getInstanceId());
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

      response = invocationBuilder.get();

      LOGGER.info("Server returned HTTP/" + response.getStatus() + " during pre-initialization handshake");

      // Any non-200 reply clears the cached version and the submitted versions, so a later
      // successful handshake fetches the version and resends every configuration.
      if (response.getStatus() != HttpStatus.OK_200) {
        String responseString = "";
        try {
          responseString = response.readEntity(String.class);
        } catch (Exception e) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Cannot read server response", e);
          }
        }
        LOGGER.error("Cannot authenticate to server: " + responseString);

        model.setVersion(null);
        model.setStatus(ServerStatus.ERROR);
        submittedNuixLicenceLocationsVersion = null;
        submittedSelmevikLicenceVersion = null;
        submittedExecutionProfileVersion = null;
        model.setError(iu.getFormattedString("ServerWorker.CouldNotAuthenticate", response.getStatus()));
        return false;
      }

      ServerId serverId = response.readEntity(ServerId.class);
      // Both the nonce and the id must be longer than 16 characters; a value of exactly 16 is
      // rejected. The SecurityException lands in the generic catch and becomes the ERROR text.
      if (serverId.getNonce() == null || serverId.getNonce().length() <= 16) {
        throw new SecurityException(iu.getString("ServerWorker.CannotAuthenticateEngineServer.InvalidNonce"));
      }

      if (serverId.getId() == null || serverId.getId().length() <= 16) {
        throw new SecurityException(iu.getString("ServerWorker.CannotAuthenticateEngineServer.InvalidId"));
      }

      // The expected key is computed locally from this scheduler's instance id and the server's
      // nonce. A mismatch is reported with the message that asks to check the API secret.
      String expectedKey = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(schedulerApplication.getInstanceId(), serverId.getNonce());
      if (!expectedKey.equals(serverId.getKey())) {
        throw new SecurityException(iu.getString("ServerWorker.CannotAuthenticateEngineServer.EnsureCorrectApiSecret"));
      }

      // The first handshake adopts the server's id. Every later handshake must return the same id,
      // otherwise IllegalStateException puts the server into ERROR instead of binding this worker
      // to a different server at the same URL.
      if (model.getId() == null) {
        model.setId(serverId.getId());
      }

      if (!model.getId().equals(serverId.getId())) {
        throw new IllegalStateException(iu.getFormattedString("ServerWorker.IllegalServerId", model.getId(), serverId.getId()));
      }

      // A forced refresh makes the version check use the server's current version, not a value
      // cached from an earlier handshake.
      getVersions(true);

      try {
        checkProductVersion(model.getVersion(), "Server");
      } catch (VersionMismatchException e) {
        model.setStatus(ServerStatus.ERROR);
        submittedNuixLicenceLocationsVersion = null;
        submittedSelmevikLicenceVersion = null;
        submittedExecutionProfileVersion = null;
        model.setError(e.getMessage());
        // The version is cleared after a mismatch, so the next attempt fetches it again instead of
        // reusing the rejected value.
        model.setVersion(null);
        return false;
      }

      if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, model.getTags())) {
        LOGGER.info("Removing all Engines before sending license to Cloud server");
        removeAllEngines();
      }

      sendNuixLicenceSources();
      sendExecutionProfiles();
      return true;
    } catch (ProcessingException e) {
      Exception certificateFingerprintException = null;
      if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
        Set<String> dummyFingerprints = new HashSet<>();
        dummyFingerprints.add("Invalid");

        Response certificateResponse = null;
        Client dummyClient = null;
        try {
          dummyClient = DropwizardRestClientFactory.getClientWithWhitelistValidation("ServerWorker-" + model.getId() + "-dummy", dummyFingerprints, schedulerApplication, schedulerApplication.getConfiguration());
          WebTarget webTarget = dummyClient.target(model.getUrl() + "/api/v1/server/config/id");
          Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
          certificateResponse = invocationBuilder.get();
        } catch (Exception ex) {
          certificateFingerprintException = ex;
        } finally {
          // The throwaway response and client are closed in finally; either may still be null if
          // creating the client or sending the request failed.
          if (certificateResponse != null) {
            certificateResponse.close();
          }
          if (dummyClient != null) {
            dummyClient.close();
          }
        }
      }

      LOGGER.error("Could not initialize server, " + e.getMessage());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Could not initialize server", e);
      }

      model.setStatus(ServerStatus.ERROR);
      submittedNuixLicenceLocationsVersion = null;
      submittedSelmevikLicenceVersion = null;
      submittedExecutionProfileVersion = null;
      // A ProcessingException without a cause is reported as an incorrect protocol response
      // instead of carrying an exception message.
      if (e.getCause() != null) {
        if (certificateFingerprintException != null) {
          model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServerWithFingerprint", e.getLocalizedMessage(), certificateFingerprintException.getLocalizedMessage()));
        } else {
          model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServer", e.getLocalizedMessage()));
        }
      } else {
        model.setError(iu.getString("ServerWorker.CouldNotInitializeServer.IncorrectProtocolResponse"));
      }
      return false;
    } catch (ServerException e) {
      LOGGER.error("Could not initialize server, " + e.getMessage());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Could not initialize server", e);
      }

      model.setStatus(ServerStatus.ERROR);
      submittedNuixLicenceLocationsVersion = null;
      submittedSelmevikLicenceVersion = null;
      submittedExecutionProfileVersion = null;
      model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServer", e.getResponse().getEntity().toString()));
      return false;
    } catch (Exception e) {
      LOGGER.error("Could not initialize server, " + e.getMessage());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Could not initialize server", e);
      }

      model.setStatus(ServerStatus.ERROR);
      submittedNuixLicenceLocationsVersion = null;
      submittedSelmevikLicenceVersion = null;
      submittedExecutionProfileVersion = null;
      model.setError(iu.getFormattedString("ServerWorker.CouldNotInitializeServer", e.getLocalizedMessage()));
      return false;
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Wraps the scheduler's single current product licence in a VersionedModel stamped with the
   * resource version and POSTs it. The server's reply becomes the submitted version. If the call
   * fails, the field keeps its previous value and the exception reaches the caller.
   */
  private void sendSelmevikLicense() throws ServerException {
    LOGGER.info("Sending " + model + " Selmevik License " + schedulerApplication.getSelmevikLicenceResource().getVersion());

    VersionedModel<SelmevikLicenceModel> selmevikLicenseModels = new VersionedModel<>();
    Set<SelmevikLicenceModel> sources = new HashSet<>();
    sources.add(schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence());
    selmevikLicenseModels.setModels(sources);
    selmevikLicenseModels.setVersion(schedulerApplication.getSelmevikLicenceResource().getVersion());

    submittedSelmevikLicenceVersion = callApi("/v1/server/config/rampivaLicence", "POST", selmevikLicenseModels, new GenericType<String>() {});
  }

  /**
   * Lists the server's engines and deletes them one at a time. A failure partway through throws
   * and leaves the remaining engines in place.
   */
  public void removeAllEngines() throws ServerException {
    LOGGER.info("Deleting all engines from " + model);
    List<EngineModel> engines = callApi("/v1/server/engines", "GET", new GenericType<List<EngineModel>>() {});
    for (EngineModel e : engines) {
      LOGGER.info("Deleting engine from " + e);
      callApi("/v1/server/engines/" + e.getId(), "DELETE", new GenericType<String>() {});
    }
  }

  /**
   * Sends every licence source at once with the resource's version. pingServer compares the reply
   * stored here with the resource version on each tick to decide whether to resend.
   */
  private void sendNuixLicenceSources() throws ServerException {
    LOGGER.info("Sending " + model + " Nuix License Sources " + schedulerApplication.getNuixLicenceSourceResource().getVersion());

    VersionedModel<NuixLicenseSourceModel> nuixLicenceSourcesModel = new VersionedModel<>();
    Set<NuixLicenseSourceModel> sources = new HashSet<>();
    sources.addAll(schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSources());
    nuixLicenceSourcesModel.setModels(sources);
    nuixLicenceSourcesModel.setVersion(schedulerApplication.getNuixLicenceSourceResource().getVersion());

    submittedNuixLicenceLocationsVersion = callApi("/v1/server/config/nuixLicenceSources", "POST", nuixLicenceSourcesModel, new GenericType<String>() {});
  }

  /**
   * Same pattern as the licence sources: all execution profiles plus the resource version. The
   * reply string is stored as the submitted profile version.
   */
  private void sendExecutionProfiles() throws ServerException {
    LOGGER.info("Sending " + model + " Execution Profiles " + schedulerApplication.getExecutionProfileResource().getVersion());

    VersionedModel<ExecutionProfileModel> executionProfiles = new VersionedModel<>();
    Set<ExecutionProfileModel> sources = new HashSet<>();
    sources.addAll(schedulerApplication.getExecutionProfileResource().getExecutionProfiles());
    executionProfiles.setModels(sources);
    executionProfiles.setVersion(schedulerApplication.getExecutionProfileResource().getVersion());

    submittedExecutionProfileVersion = callApi("/v1/server/config/executionProfiles", "POST", executionProfiles, new GenericType<String>() {});
  }

  /**
   * One polling pass. It stops early while the product licence is missing or in ERROR. It then
   * runs the handshake when needed, raises a webhook when the error text changes, and pings and
   * uploads configuration. If the server ends up in ERROR, it clears state and stops. Otherwise it
   * runs the manage steps in a fixed order, handles the maintenance transition and purges expired
   * cached workflow details.
   */
  public void pingServer() {
    // Each null test guards the next getter in the chain. A licence whose status code is ERROR
    // halts all polling without touching the model.
    if (schedulerApplication.getSelmevikLicenceResource() == null ||
        schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence() == null ||
        schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence().getStatus() == null ||
        schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence().getStatus().getCode().equals(State.ERROR)) {
      return;
    }

    DateTime.now(DateTimeZone.UTC).getMillis();

    if (model.getUrl() == null) {
      cancel();
    }

    // The previous error is captured before the handshake, so a repeated identical error does not
    // raise the webhook on every tick. For example, going from "" to "A" fires it, "A" to "A" does
    // not, and "A" to "B" fires it again.
    String previousError = "";
    if (model.getStatus() == ServerStatus.ERROR) {
      previousError = model.getError();
    }

    boolean initSuccessful = false;
    if (model.getStatus() == ServerStatus.INITIALIZING || model.getStatus() == ServerStatus.ERROR) {
      initSuccessful = initializeServer();
    }

    // The webhook needs a model id, so a server that has never completed a handshake raises no
    // ENGINE_SERVER_ERROR event.
    if (model.getStatus() == ServerStatus.ERROR && model.getId() != null) {
      String currentError = model.getError();
      if (!currentError.equals(previousError)) {
        Server eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_ERROR, eventResult);
      }
    }

    // Covers servers already INITIALIZED and servers whose handshake just succeeded; the latter
    // still carry their old status until the INITIALIZED assignment further down.
    if (model.getStatus() == ServerStatus.INITIALIZED || initSuccessful) {
      model.setOnlineLastSeen(DateTime.now(DateTimeZone.UTC).getMillis());

      try {
        // server is online
        getVersions(false);

        // The ping sends the scheduler's first configuration id and the centralized-logging flag,
        // and the reply is the id the server reports for itself. The DAO list must hold at least
        // one id; an empty list throws an exception that the ServerException catch below does not
        // handle, so run() logs it.
        String executionId = callApi("/v1/server/config/ping?serverId=" + schedulerApplication.getSchedulerConfigurationDao().getIds().get(0) + "&enableCentralizedLogging=" + schedulerApplication.getConfiguration().getEnableCentralizedLogging(), "GET", new GenericType<String>() {});
        Server existingServer = serverResource.getServerWithId(executionId);
        // Compares by reference: finding this worker's own model is fine, while another registered
        // server with the same id triggers renewId. A null new id sets ERROR with the IdExists
        // message.
        if (existingServer != null && existingServer != model) {
          LOGGER.warn(model + " has the same ID as " + existingServer + ". Renewing ID");
          String newId = renewId();
          if (newId != null) {
            model.setId(newId);
          } else {
            model.setStatus(ServerStatus.ERROR);
            model.setError(iu.getFormattedString("ServerWorker.IdExists", existingServer.getName()));
            submittedNuixLicenceLocationsVersion = null;
            submittedSelmevikLicenceVersion = null;
            submittedExecutionProfileVersion = null;
          }
        } else {
          // Otherwise the reported id replaces the one bound at the handshake.
          model.setId(executionId);
        }

        // upload config
        boolean serverHasNotInitalizedEngine = false;
        // While any engine is NOT_INITIALIZED, all three configurations are resent on every tick,
        // whatever their versions.
        if (engineModels != null) {
          for (EngineModel engineModel : engineModels.values()) {
            if (engineModel.getStatus().equals(EngineStatus.NOT_INITIALIZED)) {
              serverHasNotInitalizedEngine = true;
              break;
            }
          }
        }
        // A resend happens when forced, when nothing has been accepted yet, or when the resource
        // version no longer equals the string the server returned. For example, resource "7"
        // against submitted "6" resends, and "7" against "7" does not.
        if (serverHasNotInitalizedEngine || submittedNuixLicenceLocationsVersion == null || !schedulerApplication.getNuixLicenceSourceResource().getVersion().equals(submittedNuixLicenceLocationsVersion)) {
          sendNuixLicenceSources();
        }

        if (serverHasNotInitalizedEngine || submittedSelmevikLicenceVersion == null || !schedulerApplication.getSelmevikLicenceResource().getVersion().equals(submittedSelmevikLicenceVersion)) {
          sendSelmevikLicense();
        }

        if (serverHasNotInitalizedEngine || submittedExecutionProfileVersion == null || (!schedulerApplication.getExecutionProfileResource().getVersion().equals(submittedExecutionProfileVersion))) {
          sendExecutionProfiles();
        }

        // Status becomes INITIALIZED and the error is cleared only after the ping and uploads
        // succeed. A ServerException anywhere in the block skips this, and the catch sets ERROR
        // instead.
        if (initSuccessful) {
          model.setStatus(ServerStatus.INITIALIZED);

          model.setError("");
        }
      } catch (ServerException e) {
        String message = e.getLocalizedMessage();

        LOGGER.error("Could not ping server, " + message);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Could not ping server", e);
        }

        // The next tick sees ERROR and runs the handshake again before any further pinging.
        model.setStatus(ServerStatus.ERROR);
        submittedNuixLicenceLocationsVersion = null;
        submittedSelmevikLicenceVersion = null;
        submittedExecutionProfileVersion = null;
        model.setError(iu.getFormattedString("ServerWorker.CouldNotPing", message));
      }
    }

    // In ERROR the engine snapshot is emptied, so getEngineModels returns nothing, and every
    // manage step is skipped for this tick.
    if (model.getStatus() == ServerStatus.ERROR) {
      submittedNuixLicenceLocationsVersion = null;
      submittedSelmevikLicenceVersion = null;
      submittedExecutionProfileVersion = null;
      if (engineModels != null) {
        engineModels.clear();
      }
      return;
    }

    // Fixed order: processing events, utilization, engine work, session events, execution logs,
    // server logs, then workflow updates. Each step logs its own failed remote calls instead of
    // throwing, so one unreachable endpoint does not skip the later steps.
    manageServerProcessingEvents();
    manageServerUtilization();
    manageServerEnginesWork();
    manageServerEvents();
    manageExecutionLogs();
    manageServerLogs();
    managerServerWorkflowChanges();

    // The transition uses the snapshot reloaded during this tick's engine work. Any engine that is
    // RUNNING or FINISHED keeps the server in ENTERING_MAINTENANCE.
    if (model.getMaintenanceStatus() == MaintenanceStatus.ENTERING_MAINTENANCE) {
      boolean readyToEnterMaintenance = true;
      for (EngineModel engineModel : engineModels.values()) {
        if (engineModel.getStatus() == EngineStatus.RUNNING || engineModel.getStatus() == EngineStatus.FINISHED) {
          readyToEnterMaintenance = false;
        }
      }
      if (readyToEnterMaintenance) {
        // Clearing these two versions makes the next ping upload the licence sources and the
        // licence again.
        submittedNuixLicenceLocationsVersion = null;
        submittedSelmevikLicenceVersion = null;
        model.setMaintenanceStatus(MaintenanceStatus.UNDER_MAINTENANCE);
      }
    }

    // This step does nothing unless the server is INITIALIZED and has an online-since time.
    manageExpiredCachedWorkflowDetails();
  }

  /**
   * Requires a licence session. It fetches queued session events, passes the whole list to the
   * session utilization tracker, and forwards each event to the licence session, adding the
   * diagnostic key id to SESSION_START events. Each event is deleted on the server after it is
   * forwarded. Any exception ends the loop; the events not yet deleted stay queued and return on
   * the next tick.
   */
  private void manageServerEvents() {
    SchedulerLicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();

    if (licenseSession == null) {
      return;
    }

    try {
      List<EventInfo> eventInfos = callApi("/v1/server/session", "GET", new GenericType<List<EventInfo>>() {});

      schedulerApplication.getSessionUtils().trackSessionUtilization(eventInfos);

      for (EventInfo eventInfo : eventInfos) {
        if (eventInfo.getType().equals(Type.SESSION_START)) {
          eventInfo.getProperties().put("keyId", schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence().getDiagnosticKeyId());
        }

        licenseSession.tryTrackEventAsync(eventInfo);
        // The id is encoded with the standard Base64 alphabet over its bytes in the platform
        // default charset; for example, id "ab" becomes "YWI=".
        String encodedId = new String(Base64.getEncoder().encode(eventInfo.getId().getBytes()));
        callApi("/v1/server/session/" + encodedId, "DELETE", new GenericType<String>() {});
      }
    } catch (Exception e) {
      LOGGER.error(model + " Cannot handle engine selmevikSession", e);
    }
  }

  /**
   * Writes each record category in a fixed order. Most categories try an insert and fall back to
   * an update on StatementException. Data sets, transfers, transfer volumes and operations,
   * together with their MIME volumes and settings, are insert-only, and duplicates are ignored.
   * Null collections are skipped. Each job also records a JOB_SETUP activity.
   */
  private void trackUtilizationRecordsDao(UtilizationRecords utilizationRecords) {
    UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
    ClientResource clientResource = schedulerApplication.getClientResource();

    Set<com.selmevik.automate.utils.utilization.Client> clients = utilizationRecords.getClients();
    if (clients != null) {
      for (com.selmevik.automate.utils.utilization.Client client : clients) {
        // A client already known to the client resource is left untouched; only unknown clients
        // are inserted, or updated if the insert collides.
        if (clientResource.getClient(client.getClientId()) == null) {
          try {
            utilizationDao.addClient(client);
          } catch (StatementException e) {
            utilizationDao.updateClient(client);
          }
        }
      }
    }

    Set<DataRepository> dataRepositories = utilizationRecords.getDataRepositories();
    if (dataRepositories != null) {
      for (DataRepository dataRepository : dataRepositories) {
        try {
          utilizationDao.addDataRepository(dataRepository);
        } catch (StatementException e) {
          utilizationDao.updateDataRepository(dataRepository);
        }
      }
    }

    Set<DataSet> dataSets = utilizationRecords.getDataSets();
    if (dataSets != null) {
      // Insert-only: a StatementException, typically a duplicate, is swallowed and the row is left
      // as it is.
      for (DataSet dataSet : dataSets) {
        try {
          utilizationDao.addDataSet(dataSet);
        } catch (StatementException e) {
          // probably already exists
        }
      }
    }

    Set<Transfer> transfers = utilizationRecords.getTransfers();
    if (transfers != null) {
      for (Transfer transfer : transfers) {
        try {
          utilizationDao.addTransfer(transfer);
        } catch (StatementException e) {
          // probably already exists
        }
      }
    }

    Set<TransferVolume> transferVolumes = utilizationRecords.getTransferVolumes();
    if (transferVolumes != null) {
      for (TransferVolume transferVolume : transferVolumes) {
        try {
          utilizationDao.addTransferVolume(transferVolume);
        } catch (StatementException e) {
          // probably already exists
        }
      }
    }

    Set<Engine> engines = utilizationRecords.getEngines();
    if (engines != null) {
      for (Engine engine : engines) {
        try {
          utilizationDao.addEngine(engine);
        } catch (StatementException e) {
          utilizationDao.updateEngine(engine);
        }
      }
    }

    Set<ExecutionProfile> executionProfiles = utilizationRecords.getExecutionProfiles();
    if (executionProfiles != null) {
      for (ExecutionProfile executionProfile : executionProfiles) {
        try {
          utilizationDao.addExecutionProfile(executionProfile);
        } catch (StatementException e) {
          utilizationDao.updateExecutionProfile(executionProfile);
        }
      }
    }

    Set<Job> jobs = utilizationRecords.getJobs();
    if (jobs != null) {
      for (Job job : jobs) {
        try {
          utilizationDao.addJob(job);
        } catch (StatementException e) {
          utilizationDao.updateJob(job);
        }

        // The activity spans one millisecond from the submission epoch; for example, a submission
        // at 1000 gives start 1000 and last 1001. It uses the job id as key and the submitting
        // user, and it is tracked whether the job row was inserted or updated.
        ActivityDetails jobSetupActivity = new ActivityDetails();
        jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
        jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
        jobSetupActivity.setMatterId(job.getMatterId());
        jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
        jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
        jobSetupActivity.setActivityKey(job.getJobId());
        schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity, true);
      }
    }

    Set<Library> libraries = utilizationRecords.getLibraries();
    if (libraries != null) {
      for (Library library : libraries) {
        try {
          utilizationDao.addLibrary(library);
        } catch (StatementException e) {
          utilizationDao.updateLibrary(library);
        }
      }
    }

    Set<Matter> matters = utilizationRecords.getMatters();
    if (matters != null) {
      for (Matter matter : matters) {
        // As with clients, a matter that the client resource already knows is skipped entirely.
        if (clientResource.getMatter(matter.getMatterId()) == null) {
          try {
            utilizationDao.addMatter(matter);
          } catch (StatementException e) {
            utilizationDao.updateMatter(matter);
          }
        }
      }
    }

    Set<NuixCase> nuixCases = utilizationRecords.getNuixCases();
    if (nuixCases != null) {
      for (NuixCase nuixCase : nuixCases) {
        try {
          utilizationDao.addNuixCase(nuixCase);
        } catch (StatementException e) {
          utilizationDao.updateNuixCase(nuixCase);
        }
      }
    }

    List<NuixCaseStat> nuixCaseStats = utilizationRecords.getNuixCaseStats();
    if (nuixCaseStats != null) {
      for (NuixCaseStat nuixCaseStat : nuixCaseStats) {
        try {
          utilizationDao.addNuixCaseStat(nuixCaseStat);
        } catch (StatementException e) {
          utilizationDao.updateNuixCaseStat(nuixCaseStat);
        }
      }
    }

    Set<Operation> operations = utilizationRecords.getOperations();
    if (operations != null) {
      for (Operation operation : operations) {
        try {
          utilizationDao.addOperation(operation);
        } catch (StatementException e) {
          // probably already exists
        }

        List<MimeTypeVolume> mimeTypeVolumes = operation.getMimeTypeVolumes();
        if (mimeTypeVolumes != null) {
          for (MimeTypeVolume mimeTypeVolume : mimeTypeVolumes) {
            try {
              // Any exception is caught here, not only StatementException, so one bad MIME volume
              // or setting never stops the rest.
              utilizationDao.addMimeTypeVolume(mimeTypeVolume);
            } catch (Exception e) {
              // probably already exists
            }
          }
        }

        List<OperationSetting> operationSettings = operation.getOperationSettings();
        if (operationSettings != null) {
          for (OperationSetting operationSetting : operationSettings) {
            try {
              utilizationDao.addOperationSetting(operationSetting);
            } catch (Exception e) {
              // probably already exists
            }
          }
        }
      }
    }

    Set<ResourcePool> resourcePools = utilizationRecords.getResourcePools();
    if (resourcePools != null) {
      for (ResourcePool resourcePool : resourcePools) {
        try {
          utilizationDao.addResourcePool(resourcePool);
        } catch (StatementException e) {
          utilizationDao.updateResourcePool(resourcePool);
        }
      }
    }

    Set<com.selmevik.automate.utils.utilization.Server> servers = utilizationRecords.getServers();
    if (servers != null) {
      for (com.selmevik.automate.utils.utilization.Server server : servers) {
        try {
          utilizationDao.addServer(server);
        } catch (StatementException e) {
          utilizationDao.updateServer(server);
        }
      }
    }

    Set<Session> sessions = utilizationRecords.getSessions();
    if (sessions != null) {
      for (Session session : sessions) {
        try {
          // The licence id is set before the insert, so the update fallback writes a session that
          // carries the same licence id.
          session.setLicenseId(schedulerApplication.getLicenceUtils().getLicenceInfo().getId());
          utilizationDao.addSession(session);
        } catch (StatementException e) {
          utilizationDao.updateSession(session);
        }
      }
    }

    Set<com.selmevik.automate.utils.utilization.Workflow> workflows = utilizationRecords.getWorkflows();
    if (workflows != null) {
      for (com.selmevik.automate.utils.utilization.Workflow workflow : workflows) {
        try {
          utilizationDao.addWorkflow(workflow);
        } catch (StatementException e) {
          utilizationDao.updateWorkflow(workflow);
        }
      }
    }

    Set<User> users = utilizationRecords.getUsers();
    if (users != null) {
      for (User user : users) {
        try {
          utilizationDao.addUser(user);
        } catch (StatementException e) {
          utilizationDao.updateUser(user);
        }
      }
    }
  }

  /**
   * Drains dynamic workflow updates. Each one is deleted on the server first and then written to
   * history. Component history is inserted, or updated only if newer. Job history is inserted, or
   * has its date updated. Because the delete comes first, a failed history write is only logged
   * and the update is not fetched again.
   */
  private void managerServerWorkflowChanges() {
    try {
      Map<String, WorkflowDynamicUpdate> events = callApi("/v1/server/workflowDynamicUpdate", "GET", new GenericType<Map<String, WorkflowDynamicUpdate>>() {});
      for (Map.Entry<String, WorkflowDynamicUpdate> entry : events.entrySet()) {
        String eventId = entry.getKey();
        WorkflowDynamicUpdate event = entry.getValue();
        LOGGER.info(model + " Tracking workflowDynamicUpdate ID " + eventId);
        callApi("/v1/server/workflowDynamicUpdate/" + eventId, "DELETE", new GenericType<String>() {});

        try {
          try {
            schedulerApplication.getLoggingDao().addComponentHistory(event.getWorkflowId(), event.getOriginalVersion(), HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE, event.getWorkflowXml(), event.getUpdateDate());
          } catch (Exception e) {
            schedulerApplication.getLoggingDao().updateComponentHistoryIfNewer(event.getWorkflowId(), event.getOriginalVersion(), HistoryComponentType.WORKFLOW_DYNAMIC_UPDATE, event.getWorkflowXml(), event.getUpdateDate());
          }

          try {
            schedulerApplication.getLoggingDao().addJobHistory(event.getJobId(), event.getWorkflowId(), event.getOriginalVersion(), event.getUpdateDate());
          } catch (Exception e) {
            schedulerApplication.getLoggingDao().updateJobHistory(event.getJobId(), event.getUpdateDate());
          }
        } catch (Exception e) {
          LOGGER.error("Cannot handle history log", e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(model + " Cannot handle engine processing events", e);
    }
  }

  /**
   * Each processing event is deleted on the server before its webhook is triggered. A failed
   * delete aborts the loop, and the remaining events wait for the next tick.
   */
  private void manageServerProcessingEvents() {
    try {
      Map<String, ProcessingJobOperationEvent> events = callApi("/v1/server/processingEvents", "GET", new GenericType<Map<String, ProcessingJobOperationEvent>>() {});
      for (Map.Entry<String, ProcessingJobOperationEvent> entry : events.entrySet()) {
        String eventId = entry.getKey();
        ProcessingJobOperationEvent event = entry.getValue();
        LOGGER.info(model + " Tracking processingEvent ID " + eventId);
        callApi("/v1/server/processingEvents/" + eventId, "DELETE", new GenericType<String>() {});
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(event.getEventType(), event.getOperationStatus());
      }
    } catch (Exception e) {
      LOGGER.error(model + " Cannot handle engine processing events", e);
    }
  }

  /**
   * Each utilization record is deleted on the server, its case is upserted and its operation is
   * inserted. A duplicate operation counts as already recorded and skips the rest for that record.
   * New cases and operations are gathered into one batch, which is passed to the licence session
   * at the end if anything was gathered and a session exists.
   */
  private void manageServerUtilization() {
    SchedulerLicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();
    UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();

    UtilizationRecords utilizationRecords = new UtilizationRecords();
    // Each tick's batch gets a fresh random id, whether or not anything ends up in it.
    utilizationRecords.setId(UUID.randomUUID().toString());
    boolean hasUtilizationData = false;

    try {
      List<OperationUtilizationModel> operationsUtilization = callApi("/v1/server/utilization", "GET", new GenericType<List<OperationUtilizationModel>>() {});

      for (OperationUtilizationModel operationUtilizationModel : operationsUtilization) {
        LOGGER.info(model + " Tracking utilization ID " + operationUtilizationModel.getUtilizationId());
        callApi("/v1/server/utilization/" + operationUtilizationModel.getUtilizationId(), "DELETE", new GenericType<String>() {});
        NuixCase nuixCase = operationUtilizationModel.getNuixCase();
        if (nuixCase != null) {
          Set<NuixCase> nuixCases = utilizationRecords.getNuixCases();
          if (nuixCases == null) {
            nuixCases = new HashSet<NuixCase>();
            utilizationRecords.setNuixCases(nuixCases);
          }
          // The case is added to the batch before the operation check, so it is forwarded even
          // when the operation turns out to be a duplicate.
          nuixCases.add(nuixCase);
          hasUtilizationData = true;

          try {
            utilizationDao.addNuixCase(nuixCase);
          } catch (StatementException e) {
            utilizationDao.updateNuixCase(nuixCase);
          }
        }

        try {
          Operation operation = operationUtilizationModel.getOperation();

          try {
            utilizationDao.addOperation(operation);
          } catch (StatementException e) {
            LOGGER.warn("Operation utilization " + operationUtilizationModel.getOperation().getOperationId() + " previously recorded");
            // continue skips the MIME volumes, settings, nested records and batch entry for this
            // record; the record itself was already deleted on the server above.
            continue;
          }

          if (operation.getMimeTypeVolumes() != null) {
            for (MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
              // These inserts are not caught one by one. A StatementException here reaches the
              // catch below, so the remaining steps are skipped and the operation, though already
              // inserted, is left out of the batch.
              utilizationDao.addMimeTypeVolume(mimeTypeVolume);
            }
          }

          if (operation.getOperationSettings() != null) {
            for (OperationSetting operationSetting : operation.getOperationSettings()) {
              utilizationDao.addOperationSetting(operationSetting);
            }
          }

          UtilizationRecords operationUtilizationRecords = operation.getUtilizationRecords();
          if (operationUtilizationRecords != null) {
            trackUtilizationRecordsDao(operationUtilizationRecords);
          }

          List<MimeType> mimeTypes = operationUtilizationModel.getMimeTypes();
          if (mimeTypes != null) {
            try {
              utilizationDao.addMimeTypes(mimeTypes);
            } catch (StatementException e) {
              // probably already exists
            }
          }

          Set<Operation> operations = utilizationRecords.getOperations();
          if (operations == null) {
            operations = new HashSet<Operation>();
            utilizationRecords.setOperations(operations);
          }
          operations.add(operation);
          hasUtilizationData = true;
        } catch (StatementException e) {
          LOGGER.error("Cannothandle operation " + operationUtilizationModel.getOperation().getOperationId() + " utilization");
        }
      }
    } catch (Exception e) {
      LOGGER.error(model + " Cannot handle engine utilization", e);
    }

    // The batch is forwarded even when the loop ended early on an exception, carrying whatever was
    // gathered before the failure.
    if (hasUtilizationData && licenseSession != null) {
      licenseSession.tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
  }

  /**
   * Runs only with centralized logging enabled and a LogHandler instance. It forwards each fetched
   * log batch not seen on the previous tick and deletes it on the server. The seen set stops a
   * batch whose delete failed from being forwarded twice.
   */
  private void manageServerLogs() {
    if (!schedulerApplication.getConfiguration().getEnableCentralizedLogging()) {
      return;
    }

    LogHandler handler = LogHandler.getInstance();
    if (handler == null) {
      return;
    }

    if (lastSeenLogIds == null) {
      lastSeenLogIds = new HashSet<>();
    }

    // If the fetch throws, this old set is kept as the seen set, and if the fetch returns null the
    // method returns without replacing it.
    Set<String> currentSeenIds = lastSeenLogIds;
    try {
      List<ServerLogEventsModel> serverLogEvents = callApi("/v1/server/logs", "GET", new GenericType<List<ServerLogEventsModel>>() {});

      if (serverLogEvents == null) {
        return;
      }

      currentSeenIds = new HashSet<>();
      // For example, suppose tick 1 gets batches A and B, forwards both and fails to delete B; the
      // seen set becomes {A, B}. On tick 2 the server returns B again, and B is only deleted, not
      // forwarded.
      for (ServerLogEventsModel serverLogEvent : serverLogEvents) {
        if (!lastSeenLogIds.contains(serverLogEvent.getId())) {
          handler.addLogEvents(serverLogEvent.getLogs());
        }
        currentSeenIds.add(serverLogEvent.getId());
        callApi("/v1/server/logs/" + serverLogEvent.getId(), "DELETE", new GenericType<String>() {});
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle server logs");
    }

    lastSeenLogIds = currentSeenIds;
  }

  /**
   * Stores each execution-log batch through the jobs DAO and deletes it on the server only after
   * addExecutionLogs returns. An exception stops the loop and leaves the remaining batches for the
   * next tick.
   */
  private void manageExecutionLogs() {
    try {
      List<ServerLogEventsModel> serverExecutionLogEvents = callApi("/v1/server/logs/executionLogs", "GET", new GenericType<List<ServerLogEventsModel>>() {});
      if (serverExecutionLogEvents == null) {
        return;
      }

      for (ServerLogEventsModel serverExecutionLogEvent : serverExecutionLogEvents) {
        schedulerApplication.getJobsDao().addExecutionLogs(serverExecutionLogEvent.getLogs());
        callApi("/v1/server/logs/" + serverExecutionLogEvent.getId(), "DELETE", new GenericType<String>() {});
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle server logs");
    }
  }

  /**
   * The job id is taken from the first stat, and the whole list is stored under it. The update
   * runs first, and the insert happens only when the update touched 0 rows. A null or empty list
   * writes nothing.
   */
  private void manageOperationMimeTypeStats(EngineModel engineModel) {
    try {
      List<OperationMimeTypeStats> operationMimeTypeStats = callApi("/v1/server/engines/" + engineModel.getId() + "/operationMimeTypeStats", "GET", new GenericType<List<OperationMimeTypeStats>>() {});

      ProcessingJobOperationMimeTypeStats processingJobStats = new ProcessingJobOperationMimeTypeStats();
      String jobId = null;
      if (operationMimeTypeStats != null && operationMimeTypeStats.size() > 0) {
        for (OperationMimeTypeStats operationMimeTypeStat : operationMimeTypeStats) {
          jobId = operationMimeTypeStat.getJobId();
          break;
        }
      }

      if (jobId != null) {
        processingJobStats.setJobId(jobId);
        processingJobStats.setMimeTypeStats(operationMimeTypeStats);
        if (schedulerApplication.getJobsDao().updateJobOperationsMimeTypeStats(processingJobStats) == 0) {
          schedulerApplication.getJobsDao().addJobOperationsMimeTypeStats(processingJobStats);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle operation mime type stats");
    }
  }

  /**
   * The running log is stored only when it has both a job id and log entries; anything else is
   * ignored.
   */
  private void manageOperationRunningLog(EngineModel engineModel) {
    try {
      RunningLogEventsModel runningLog = callApi("/v1/server/engines/" + engineModel.getId() + "/runningLog", "GET", new GenericType<RunningLogEventsModel>() {});
      if (runningLog != null && runningLog.getJobId() != null && runningLog.getRunningLogs() != null) {
        schedulerApplication.getJobResource().setJobRunningLog(runningLog.getJobId(), runningLog);
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle operation running log");
    }
  }

  /**
   * The remaining time is onlineSince + engineTimeout - now. For example, onlineSince 10000 with
   * timeout 60000 and now 50000 leaves 20000 ms, so nothing happens. At now 80000 the result is
   * -10000, and the server's expired entries are removed, which then happens again on every later
   * tick.
   */
  private void manageExpiredCachedWorkflowDetails() {
    if (model.getStatus() != ServerStatus.INITIALIZED || model.getOnlineSince() == null) {
      return;
    }

    long remainingWarmUpMs = model.getOnlineSince() + schedulerApplication.getConfiguration().getEngineTimeout() - new DateTime(DateTimeZone.UTC).getMillis();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Server has " + remainingWarmUpMs + " remaining warm-up ms");
    }
    if (remainingWarmUpMs <= 0) {
      schedulerApplication.getJobResource().removeExpiredEntriesForServers(model.getId());
    }
  }

  /**
   * Builds a fresh map from the server's list, skipping null engines and null ids, and replaces
   * the field. It then scans ERROR engines to block rejected remote-worker configurations and fire
   * ENGINE_ERROR once per error period. All exceptions are logged, not thrown, so a failed fetch
   * leaves the previous map in place.
   */
  public void reloadEnginesFromServer() throws ServerException {
    try {
      List<EngineModel> result = callApi("/v1/server/engines", "GET", new GenericType<List<EngineModel>>() {});
      ConcurrentHashMap<String, EngineModel> newEngineModels = new ConcurrentHashMap<String, EngineModel>();
      for (EngineModel engineModel : result) {
        if (engineModel != null && engineModel.getId() != null) {
          newEngineModels.put(engineModel.getId(), engineModel);
        }
      }
      engineModels = newEngineModels;

      for (EngineModel newEngine : newEngineModels.values()) {
        if (newEngine.getStatus().equals(EngineStatus.ERROR)) {
          // The check is a substring match of the engine's error against this scheduler's
          // localized text for that error; the configuration blocked is the one recorded by
          // joinRemoteJob for this engine.
          if (newEngine.getError() != null && newEngine.getError().contains(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"))) {
            LOGGER.info(newEngine + " license " + newEngine.getNuixLicenceSourceId() + " cannot be used for remote workers on config " + engineRunningConfiguration.get(newEngine.getId()));
            String runningConfiguration = engineRunningConfiguration.get(newEngine.getId());
            if (runningConfiguration != null) {
              unsuccessfullRemoteWorkerConfigurations.add(runningConfiguration);
            }
          }

          String newErrorMessage = newEngine.getError();
          String previousErrorMessage = previousEngineErrors.get(newEngine.getId());
          // Only the first error fires the webhook. If an engine goes from error "X" to error "Y"
          // without leaving ERROR, no new event fires.
          if (previousErrorMessage == null && newErrorMessage != null) {
            previousEngineErrors.put(newEngine.getId(), newErrorMessage);
            com.selmevik.automate.utils.models.api.engine.Engine eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), newEngine);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_ERROR, eventResult);
          }
        } else if (!newEngine.getStatus().equals(EngineStatus.INITIALIZING) && !newEngine.getStatus().equals(EngineStatus.NOT_INITIALIZED)) {
          previousEngineErrors.remove(newEngine.getId());
        }
      }
    } catch (Exception e) {
      LOGGER.warn("Cannot refresh Engines from server", e);
    }
  }

  /**
   * Refreshes the snapshot, then runs a fixed series of checks on each engine. Each command's
   * reply replaces engineModel and is written back to the map entry, so later checks for the same
   * engine see the status after that command. For example, a PENDING engine shut down for a
   * vanished job reaches the run-bootstrapped-job check only if the reply still says PENDING.
   */
  private void manageServerEnginesWork() {
    try {
      reloadEnginesFromServer();

      // Iterates the map that the reload just above installed; setValue writes the command replies
      // into that map.
      for (Map.Entry<String, EngineModel> entry : engineModels.entrySet()) {
        EngineModel engineModel = entry.getValue();
        if (engineModel == null) {
          continue;
        }

        // Worker-agent engines serving a job stop when the job is gone, no longer RUNNING, no
        // longer uses workers, or now runs an operation with a different configuration key.
        if ((engineModel.getStatus() == EngineStatus.PENDING || engineModel.getStatus() == EngineStatus.INITIALIZING || engineModel.getStatus() == EngineStatus.RUNNING)
            && engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null) {
          boolean stopRunning = false;
          String runningJobId = engineModel.getRunningJobId();
          JobDetailsModel localJobDetailsModel = schedulerApplication.getJobResource().getJobDetailsModel(runningJobId);

          if (localJobDetailsModel == null) {
            LOGGER.warn(engineModel + " running " + runningJobId + " disappeared " + engineModel);
            stopRunning = true;
          } else if (localJobDetailsModel.getSettings().getExecutionState() != ExecutionState.RUNNING) {
            LOGGER.info(engineModel + " running " + localJobDetailsModel + " changed state to " + localJobDetailsModel.getSettings().getExecutionState().name());
            stopRunning = true;
          } else if (!schedulerApplication.getJobResource().jobUsesWorkers(localJobDetailsModel)) {
            LOGGER.info(engineModel + " running " + localJobDetailsModel + " is not running a worker-based operation anymore");
            stopRunning = true;
          } else {
            // The last RUNNING operation becomes the running operation, which getConfiguration
            // needs in order to build the key.
            for (OperationStatus operationStatus : localJobDetailsModel.getOperations()) {
              if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING)) {
                localJobDetailsModel.getSettings().setRunningOperationStatus(operationStatus);
              }
            }

            String newConfiguration = getConfiguration(engineModel.getId(), localJobDetailsModel);
            String runningConfiguration = engineRunningConfiguration.get(engineModel.getId());
            // Objects.equals treats two nulls as unchanged, so engines without a licence-based key
            // are not stopped by this test.
            if (!Objects.equals(runningConfiguration, newConfiguration)) {
              LOGGER.info(engineModel + " running " + localJobDetailsModel + " changed to a new type of operation");
              stopRunning = true;
            }
          }

          if (stopRunning) {
            EngineCommand engineCommand = new EngineCommand();
            // An engine that has not started yet is shut down, while a RUNNING engine is put to
            // sleep; other statuses get no command.
            if (engineModel.getStatus() == EngineStatus.PENDING || engineModel.getStatus() == EngineStatus.INITIALIZING) {
              engineCommand.setCommand(Command.SHUTDOWN);
              engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
              entry.setValue(engineModel);
            } else if (engineModel.getStatus() == EngineStatus.RUNNING) {
              engineCommand.setCommand(Command.SLEEP);
              engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
              entry.setValue(engineModel);
            }
          }
        }

        // A regular engine still bootstrapping a job is cancelled when the job is gone, has left
        // NOT_STARTED, PAUSED or PENDING, or now targets another engine. It is also cancelled when
        // the job has lost its pool, the pool is deleted or inactive, or a non-cloud pool no
        // longer lists the engine.
        if (!engineModel.getWorkerAgentOnly() && engineModel.getBootstrappingJobId() != null &&
            (engineModel.getStatus() == EngineStatus.PENDING || engineModel.getStatus() == EngineStatus.INITIALIZING)) {
          boolean cancelBootstrapping = false;
          String pendingJobId = engineModel.getBootstrappingJobId();
          JobDetailsModel localJobDetailsModel = schedulerApplication.getJobResource().getJobDetailsModel(pendingJobId);

          if (localJobDetailsModel == null) {
            LOGGER.warn(pendingJobId + " disappeared before " + engineModel + " could initialize");
            cancelBootstrapping = true;
          } else if (localJobDetailsModel.getSettings().getExecutionState() != ExecutionState.NOT_STARTED &&
              localJobDetailsModel.getSettings().getExecutionState() != ExecutionState.PAUSED &&
              localJobDetailsModel.getSettings().getExecutionState() != ExecutionState.PENDING) {
            LOGGER.warn(localJobDetailsModel + " changed state to " + localJobDetailsModel.getSettings().getExecutionState().name() + " before " + engineModel + " could initialize");
            cancelBootstrapping = true;
          } else if (!engineModel.getId().equals(localJobDetailsModel.getSettings().getEngineId())) {
            LOGGER.warn(localJobDetailsModel + " switched to different engine " + localJobDetailsModel.getSettings().getEngineId() + " before " + engineModel + " could initialize");
            cancelBootstrapping = true;
          } else {
            String currentResourcePoolId = localJobDetailsModel.getSettings().getResourcePoolId();
            if (currentResourcePoolId == null) {
              LOGGER.warn(localJobDetailsModel + " was unassigned from Resource Pool before " + engineModel + " could initialize");
              cancelBootstrapping = true;
            } else {
              ResourcePoolModel currentResourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(currentResourcePoolId);
              if (currentResourcePool == null) {
                LOGGER.warn(localJobDetailsModel + " was Resource Pool " + currentResourcePoolId + " was deleted before " + engineModel + " could initialize");
                cancelBootstrapping = true;
              } else if (!currentResourcePool.isCloud() && !currentResourcePool.getEngineIds().contains(engineModel.getId())) {
                LOGGER.warn(localJobDetailsModel + " Resource Pool " + currentResourcePool + " had engine removed before " + engineModel + " could initialize");
                cancelBootstrapping = true;
              } else if (!currentResourcePool.getActive()) {
                LOGGER.warn(localJobDetailsModel + " Resource Pool " + currentResourcePool + " was deactivated before " + engineModel + " could initialize");
                cancelBootstrapping = true;
              }
            }
          }

          if (cancelBootstrapping) {
            LOGGER.info("Rebootstrapping " + pendingJobId);
            // The bootstrap state is cleared before the shutdown, so the job can be bootstrapped
            // again even if the command below fails.
            schedulerApplication.getJobResource().clearJobBootstrapState(pendingJobId);

            EngineCommand engineCommand = new EngineCommand();
            engineCommand.setCommand(Command.SHUTDOWN);
            LOGGER.info(model + " " + engineModel + ", initializing");
            engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
            entry.setValue(engineModel);
          }
        }

        // For a PENDING regular engine: if the server holds job details, the engine is told to run
        // them and the job moves from pending to execution; without details the engine is aborted.
        if (!engineModel.getWorkerAgentOnly() && engineModel.getStatus() == EngineStatus.PENDING) {
          try {
            JobDetailsModel jobDetailsModel = callApi("/v1/server/engines/" + engineModel.getId() + "/jobDetails", "GET", new GenericType<JobDetailsModel>() {});
            if (jobDetailsModel != null && jobDetailsModel.getSettings() != null) {
              EngineCommand engineCommand = new EngineCommand();
              engineCommand.setCommand(Command.RUN_BOOTSTRAPPED_JOB);
              LOGGER.info(model + " " + engineModel + ", running bootstrapped job");
              engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
              entry.setValue(engineModel);

              // These steps follow the command, so when the command throws, the catch skips them
              // and the job stays pending locally.
              schedulerApplication.getJobResource().moveJobFromPendingToExecution(jobDetailsModel, "N/A");
              jobDetailsModel.getSettings().setEngineId(engineModel.getId());
              jobDetailsModel.getSettings().setServerId(engineModel.getServerId());
              schedulerApplication.getJobResource().putRunningJob(jobDetailsModel);
            } else {
              EngineCommand engineCommand = new EngineCommand();
              engineCommand.setCommand(Command.ABORT);
              LOGGER.info(model + " " + engineModel + ", aborting");
              engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
              entry.setValue(engineModel);
            }
          } catch (ServerException e1) {
            LOGGER.error("Cannot handle pending job", e1);
          }
        }

        // An ERROR or WARNING engine that still holds a job is shut down. For regular engines the
        // job's bootstrap state is cleared first, while worker-agent jobs keep theirs.
        if (engineModel.getStatus() == EngineStatus.ERROR || engineModel.getStatus() == EngineStatus.WARNING) {
          try {
            String runningJobId = engineModel.getRunningJobId();
            if (runningJobId != null) {
              if (!engineModel.getWorkerAgentOnly()) {
                LOGGER.info(engineModel + " cannot bootstrap job " + runningJobId);
                schedulerApplication.getJobResource().clearJobBootstrapState(runningJobId);
              }

              EngineCommand engineCommand = new EngineCommand();
              engineCommand.setCommand(Command.SHUTDOWN);
              LOGGER.info(model + " " + engineModel + ", shutting down");
              engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
              entry.setValue(engineModel);
            }
          } catch (ServerException e1) {
            LOGGER.error("Cannot handle pending job", e1);
          }
        }

        // For a RUNNING regular engine, the job details are fetched, their messages compared
        // through handleJobWarnings, and the job stored as running with engine and server ids,
        // along with its MIME stats and running log.
        if (engineModel.getStatus() == EngineStatus.RUNNING) {
          try {
            if (!engineModel.getWorkerAgentOnly()) {
              JobDetailsModel jobDetailsModel = callApi("/v1/server/engines/" + engineModel.getId() + "/jobDetails", "GET", new GenericType<JobDetailsModel>() {});

              handleJobWarnings(jobDetailsModel);
              jobDetailsModel.getSettings().setEngineId(engineModel.getId());
              jobDetailsModel.getSettings().setServerId(engineModel.getServerId());
              schedulerApplication.getJobResource().putRunningJob(jobDetailsModel);

              manageOperationMimeTypeStats(engineModel);
              manageOperationRunningLog(engineModel);
            }
          } catch (ServerException e1) {
            LOGGER.error("Cannot handle running job", e1);
          }
        }

        // For a FINISHED engine, a regular job has its final details stored: a PAUSED job goes
        // back to the backlog, and anything else is stored as finished. Every FINISHED engine,
        // worker-agent or not, is then put to sleep.
        if (engineModel.getStatus() == EngineStatus.FINISHED) {
          LOGGER.info(model + " " + engineModel + " finished running job, getting details");

          try {
            if (!engineModel.getWorkerAgentOnly()) {
              LOGGER.info(model + " " + engineModel + " getting finished job details");
              JobDetailsModel workflowDetailsModel = callApi("/v1/server/engines/" + engineModel.getId() + "/jobDetails", "GET", new GenericType<JobDetailsModel>() {});
              workflowDetailsModel.getSettings().setEngineId(engineModel.getId());
              workflowDetailsModel.getSettings().setServerId(engineModel.getServerId());
              workflowDetailsModel.getSettings().setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

              manageOperationMimeTypeStats(engineModel);
              manageOperationRunningLog(engineModel);

              if (workflowDetailsModel.getSettings().getExecutionState() == ExecutionState.PAUSED) {
                schedulerApplication.getJobResource().movePausedJobToBacklog(workflowDetailsModel, "N/A");
              } else {
                clearJobWarnings(workflowDetailsModel);

                JobModel jobSettings = workflowDetailsModel.getSettings();
                // A job is stored as ERROR when it carries non-empty error text or ended STOPPED
                // or STOPPING. For example, a STOPPED job becomes ERROR, and so does one with
                // error "x" in any state.
                if ((jobSettings.getError() != null && jobSettings.getError().length() > 0) ||
                    jobSettings.getExecutionState() == ExecutionState.STOPPED ||
                    jobSettings.getExecutionState() == ExecutionState.STOPPING) {
                  jobSettings.setExecutionState(ExecutionState.ERROR);
                }

                schedulerApplication.getJobResource().putFinishedJob(workflowDetailsModel, "N/A");
              }
            }

            EngineCommand engineCommand = new EngineCommand();
            engineCommand.setCommand(Command.SLEEP);
            LOGGER.info(model + " " + engineModel + ", switching to sleep mode");
            engineModel = callApi("/v1/server/engines/" + engineModel.getId() + "/command", "PUT", engineCommand, new GenericType<EngineModel>() {});
            entry.setValue(engineModel);
          } catch (ServerException e1) {
            LOGGER.error("Cannot handle completed job", e1);
          }
        }
      }
    } catch (ServerException e2) {
      LOGGER.error("Cannot handle engine work");
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Cannot handle engine work", e2);
      }
    }
  }

  /**
   * Compares the job's current warnings, soft errors and infos with the remembered sets. New
   * messages of each kind trigger a notification, a schedule-worker job event and a webhook.
   * Warnings no longer reported count as resolved and are removed. Soft errors and infos only
   * accumulate and are never resolved.
   */
  private void handleJobWarnings(JobDetailsModel jobDetailsModel) {
    String jobId = jobDetailsModel.getSettings().getId();

    if (!jobWarnings.containsKey(jobId)) {
      jobWarnings.put(jobId, new HashSet<String>());
    }
    if (!jobSoftErrors.containsKey(jobId)) {
      jobSoftErrors.put(jobId, new HashSet<String>());
    }
    if (!jobInfos.containsKey(jobId)) {
      jobInfos.put(jobId, new HashSet<String>());
    }

    Set<String> previousJobWarnings = jobWarnings.get(jobId);
    Set<String> previousJobSoftErrors = jobSoftErrors.get(jobId);
    Set<String> previousJobInfos = jobInfos.get(jobId);

    LinkedHashSet<String> currentJobWarnings = new LinkedHashSet<>();
    LinkedHashSet<String> currentJobSoftErrors = new LinkedHashSet<>();
    LinkedHashSet<String> currentJobInfos = new LinkedHashSet<>();

    List<String> additionalWarningsProperties = new ArrayList<String>();
    List<String> additionalSoftErrorsProperties = new ArrayList<String>();
    List<String> additionalInfoProperties = new ArrayList<String>();
    List<String> resolvedWarningsProperties = new ArrayList<String>();

    // Warnings come from the job settings as they are and from each operation prefixed with its
    // name, for example "Load - low disk".
    for (String warning : jobDetailsModel.getSettings().getWarnings()) {
      currentJobWarnings.add(warning);
    }

    for (String softError : jobDetailsModel.getSettings().getSoftErrors()) {
      if (!previousJobSoftErrors.contains(softError)) {
        currentJobSoftErrors.add(softError);
      }
    }

    for (String info : jobDetailsModel.getSettings().getInfos()) {
      if (!previousJobInfos.contains(info)) {
        currentJobInfos.add(info);
      }
    }

    for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
      for (String warning : operationStatus.getWarnings()) {
        String warningMessage = operationStatus.getName() + " - " + warning;
        currentJobWarnings.add(warningMessage);
      }
      // An operation with soft errors contributes its name and its error text as one soft-error
      // message.
      if (operationStatus.hasSoftErrors()) {
        String softErrorMessage = operationStatus.getName() + " - " + operationStatus.getError();
        currentJobSoftErrors.add(softErrorMessage);
      }
    }

    // New warnings are added to the remembered set right away, so they are reported once even
    // though they are compared again on every tick.
    for (String currentJobWarning : currentJobWarnings) {
      if (!previousJobWarnings.contains(currentJobWarning)) {
        additionalWarningsProperties.add(currentJobWarning);
        previousJobWarnings.add(currentJobWarning);
      }
    }

    for (String currentSoftError : currentJobSoftErrors) {
      if (!previousJobSoftErrors.contains(currentSoftError)) {
        additionalSoftErrorsProperties.add(currentSoftError);
        previousJobSoftErrors.add(currentSoftError);
      }
    }

    for (String currentJobInfo : currentJobInfos) {
      if (!previousJobInfos.contains(currentJobInfo)) {
        additionalInfoProperties.add(currentJobInfo);
        previousJobInfos.add(currentJobInfo);
      }
    }

    // For example, remembered {A, B} and current {B, C}: C is new, the set becomes {A, B, C}, A is
    // resolved, and the set ends as {B, C}.
    Set<String> resolvedWarnings = new LinkedHashSet<>();
    for (String previousJobWarning : previousJobWarnings) {
      if (!currentJobWarnings.contains(previousJobWarning)) {
        resolvedWarningsProperties.add(previousJobWarning);
        resolvedWarnings.add(previousJobWarning);
      }
    }

    previousJobWarnings.removeAll(resolvedWarnings);

    if (additionalWarningsProperties.size() > 0) {
      LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
      // All new messages of one kind are joined with newlines under a single localized label in
      // one notification.
      additionalProperties.put(iu.getString("JobResource.ModificationLabel.Warning"), String.join("\n", additionalWarningsProperties));
      schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_WARNING, null, additionalProperties);
      schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_WARNING);

      ProcessingJob processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
      ProcessingJobWarnings processingJobWarnings = new ProcessingJobWarnings();
      processingJobWarnings.setJob(processingJob);
      processingJobWarnings.setWarnings(additionalWarningsProperties);
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_WARNING, processingJobWarnings);
    }

    if (additionalSoftErrorsProperties.size() > 0) {
      LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
      additionalProperties.put(iu.getString("JobResource.ModificationLabel.SoftError"), String.join("\n", additionalSoftErrorsProperties));
      schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_SOFT_ERROR, null, additionalProperties);
      schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_SOFT_ERROR);

      ProcessingJob processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
      ProcessingJobSoftErrors processingJobSoftErrors = new ProcessingJobSoftErrors();
      processingJobSoftErrors.setJob(processingJob);
      processingJobSoftErrors.setSoftErrors(additionalSoftErrorsProperties);
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_SOFT_ERROR, processingJobSoftErrors);
    }

    if (additionalInfoProperties.size() > 0) {
      LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
      additionalProperties.put(iu.getString("JobResource.ModificationLabel.Info"), String.join("\n", additionalInfoProperties));
      schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_INFO, null, additionalProperties);
      schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_INFO);

      ProcessingJob processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
      ProcessingJobInfos processingJobInfos = new ProcessingJobInfos();
      processingJobInfos.setJob(processingJob);
      processingJobInfos.setInfos(additionalInfoProperties);
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_INFO, processingJobInfos);
    }

    // Resolved warnings go only to notifications and the schedule worker; no webhook is fired for
    // them.
    if (resolvedWarningsProperties.size() > 0) {
      LinkedHashMap<String, String> additionalProperties = new LinkedHashMap<>();
      additionalProperties.put(iu.getString("JobResource.ModificationLabel.WarningResolved"), String.join("\n", resolvedWarningsProperties));
      schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_WARNING_RESOLVED, null, additionalProperties);
      schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_WARNING_RESOLVED);
    }
  }

  /**
   * Drops the job's warnings, soft errors and infos.
   */
  private void clearJobWarnings(JobDetailsModel jobDetailsModel) {
    // After removal, a later handleJobWarnings call for the same id starts from empty sets and
    // reports every message as new.
    String jobId = jobDetailsModel.getSettings().getId();
    jobWarnings.remove(jobId);
    jobSoftErrors.remove(jobId);
    jobInfos.remove(jobId);
  }

  /**
   * Timer entry point. tryAcquire does not block, so a tick that overlaps a running ping is
   * skipped instead of queued. The ping runs on a daemon thread while this thread waits up to the
   * engine timeout, then logs the stack, interrupts and waits up to the server timeout. The permit
   * is released once waiting ends, whether or not the ping thread has finished.
   */
  @Override
  public void run() {
    boolean lockAvailable = pingServerSemaphore.tryAcquire();

    if (lockAvailable) {
      Thread pingServerThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            pingServer();
          } catch (Throwable t) {
            LOGGER.error(model + " ping error", t);
          }
        }
      });
      pingServerThread.setDaemon(true);
      pingServerThread.setName("Server Worker - ping");
      pingServerThread.start();

      try {
        pingServerThread.join(schedulerApplication.getConfiguration().getEngineTimeout());
        if (pingServerThread.isAlive()) {
          LOGGER.error(model + " ping did not complete");
          LOGGER.warn(model + " stack trace:");
          for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
            LOGGER.warn("\t" + stackTraceElement.toString());
          }
          LOGGER.warn(model + " Interrupting");
          pingServerThread.interrupt();

          pingServerThread.join(schedulerApplication.getConfiguration().getServerTimeout());
          if (pingServerThread.isAlive()) {
            LOGGER.error(model + " ping thread did not interrupt");
          }
        }
      } catch (InterruptedException e) {
        LOGGER.error(model + " cannot wait for ping thread to complete", e);
      }

      pingServerSemaphore.release();
    } else {
      LOGGER.warn(model + " ping lock not available");
    }
  }
}
