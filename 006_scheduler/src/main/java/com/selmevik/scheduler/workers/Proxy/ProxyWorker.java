/*
 * Relays HTTP traffic from this scheduler to a remote server at the configured base URL and keeps
 * an authenticated session with that server. A daemon timer calls run on a fixed interval. run
 * starts pingServer on its own thread, guarded by a one-permit semaphore. pingServer logs in with
 * an API-secret code to obtain a bearer token, then fetches the feature set and, right after a
 * fresh login, the upload hash algorithms. The token is shared state: the callApi helpers attach
 * it, the servlet-facing callApi refuses to forward while it is null, and a failed login or
 * feature fetch clears it so the next tick logs in again. Dataset uploads are checked against the
 * server for an allowed username and then handed to a tus upload service stored through
 * ProxyStorageService.
 */
package com.selmevik.scheduler.workers.Proxy;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.models.api.user.UserSession;
import com.selmevik.automate.utils.security.policies.ApplicationFeatures;
import com.selmevik.scheduler.tus.TusFileUploadService;
import com.selmevik.scheduler.tus.upload.UploadId;
import com.selmevik.scheduler.tus.upload.UploadInfo;
import com.selmevik.scheduler.tus.upload.scheduler.ProxyStorageService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.NotImplementedException;

public class ProxyWorker {
  /**
   * Matches ids shaped as 8-4-4-4-12 hex digits in either case, e.g.
   * "1a2b3c4d-0000-4e5f-a6b7-c8d9e0f1a2b3"; it is embedded in the tus upload URI pattern so any
   * dataset id of that shape matches.
   */
  public static final String datasetIdRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
  private static final com.selmevik.automate.utils.utils.logging.LoggerWrapper LOGGER = com.selmevik.automate.utils.utils.logging.LogManagerUtils.getLogger(ProxyWorker.class);
  private final com.selmevik.scheduler.SchedulerApplication schedulerApplication;
  /**
   * Read once in the constructor; supplies the base URL for every outgoing call and the
   * certificate fingerprints the client accepts.
   */
  private com.selmevik.scheduler.utils.proxy.ProxyConfiguration proxyConfiguration;
  private final TusFileUploadService tusFileUploadService;
  /**
   * Single client shared by all outgoing calls, built with certificate fingerprint whitelist
   * validation.
   */
  private Client client;
  /**
   * One permit, so at most one ping runs at a time; timer ticks that arrive while a ping holds it
   * are skipped, not queued.
   */
  private java.util.concurrent.Semaphore pingSemaphore;
  /**
   * Null until a login succeeds and reset to null when a ping fails; written by the ping thread
   * and read by request-handling code.
   */
  private String authToken;
  private com.selmevik.scheduler.tus.upload.scheduler.ProxyStorageService proxyStorageService;

  /**
   * Only these headers are copied from an incoming request to the forwarded one; all others,
   * including cookies, are dropped. The Upload-* and Tus-Resumable entries carry the tus protocol
   * through.
   */
  private final List<String> passThroughHeaderNames = Arrays.asList(new String[] {
    "Authorization",
    "If-None-Match",
    "Tus-Resumable",
    "Upload-Offset",
    "Upload-Metadata",
    "Upload-Checksum",
    "Upload-Length",
    "Upload-Expires",
    "Upload-Defer-Length",
    "Upload-Concat",
    "Upload-Location",
    "Hash-Algorithm",
    "Content-Type",
    "X-Forwarded-Authorization",
    "X-Forwarded-Client-IP",
    "X-Forwarded-Server-IP",
    "X-Forwarded-Server-Name",
    "X-Forwarded-Server-Role"
  });

  public ProxyWorker(com.selmevik.scheduler.SchedulerApplication schedulerApplication) throws GeneralSecurityException {
    this.schedulerApplication = schedulerApplication;

    proxyConfiguration = schedulerApplication.getConfiguration().getProxy();

    // The random UUID suffix gives each ProxyWorker's client a distinct name.
    client = com.selmevik.automate.utils.utils.DropwizardRestClientFactory.getClientWithWhitelistValidation("Proxy-r" + java.util.UUID.randomUUID().toString(),
      proxyConfiguration.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration());

    proxyStorageService = new ProxyStorageService(schedulerApplication);

    // Uploads whose path matches the dataset regex are handled by this service and stored through
    // proxyStorageService.
    tusFileUploadService = new TusFileUploadService(schedulerApplication)
      .withUploadStorageDao(proxyStorageService)
      .withUploadURI("/api/v1/scheduler/resources/dataset/" + datasetIdRegex + "/upload")
      .withThreadLocalCache(true)
      .withUploadExpirationPeriod(schedulerApplication.getConfiguration().getExpireIdleUploadAfter());

    // Must be created before the timer below is scheduled, because the first tick has zero delay
    // and calls run, which uses the semaphore at once.
    pingSemaphore = new java.util.concurrent.Semaphore(1);

    // Daemon timer, so it does not keep the JVM alive; the first ping starts immediately and then
    // repeats every ping interval.
    java.util.Timer timer = new java.util.Timer(true);
    timer.schedule(new java.util.TimerTask() {
      @Override
      public void run() {
        ProxyWorker.this.run();
      }
    }, 0, schedulerApplication.getConfiguration().getProxyPingInterval());
  }

  /**
   * Authenticates to the server if needed and fetches the user features.
   */
  private void pingServer() {
    // True only when the login happened in this same call, so the hash settings fetch and feature
    // log run once per fresh login rather than on every tick.
    boolean authenticated = false;
    if (authToken == null) {
      com.selmevik.automate.utils.models.api.user.SystemApiKeyAuthenticationSubmission systemApiKeyAuthenticationSubmission =
        new com.selmevik.automate.utils.models.api.user.SystemApiKeyAuthenticationSubmission();

      systemApiKeyAuthenticationSubmission.setUsername("Proxy");

      // A fresh random nonce per login; the code below is derived from it by the bearer
      // authenticator, and the server receives both.
      systemApiKeyAuthenticationSubmission.setNonce(com.selmevik.automate.utils.utils.security.SecurityUtils.getSecureRandomSecret());

      String code = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(systemApiKeyAuthenticationSubmission.getNonce());
      systemApiKeyAuthenticationSubmission.setCode(code);

      try {
        // authToken is still null here, so the helper sends this request without an Authorization
        // header.
        UserSession userSession = callApi("/v1/users/internalCode", "POST", systemApiKeyAuthenticationSubmission,
          new GenericType<UserSession>() {
          });
        authToken = userSession.getToken();

        authenticated = true;

        LOGGER.info("Successfully authenticated to Scheduler as " + userSession.getName());
      } catch (com.selmevik.automate.utils.exceptions.ServerException e) {
        LOGGER.error("Cannot authenticate to server", e);
        authToken = null;
      }
    }

    if (authToken != null) {
      try {
        // Get the features available to the proxy user
        Set<ApplicationFeatures> features = callApi("/v1/users/features", HttpMethod.GET, new GenericType<Set<ApplicationFeatures>>() {});

        // Joins the features with ", ", e.g. two features A and B give "A, B".
        StringBuilder featureString = new StringBuilder();
        for (ApplicationFeatures feature : features) {
          if (featureString.length() > 0) {
            featureString.append(", ");
          }

          featureString.append(feature);
        }

        if (authenticated) {
          // Fetched before logging, so the log line below shows the newly stored algorithms.
          getHashesSettings();

          LOGGER.info("Features: " + featureString);
          LOGGER.info("Hash Algorithms: " + schedulerApplication.getConfiguration().getUploadHashAlgorithms());
        }

      } catch (com.selmevik.automate.utils.exceptions.ServerException e) {
        LOGGER.error("Cannot get user features", e);
        authToken = null;
      }
    }
  }

  /**
   * Run ping server in a Thread and stop it if it takes too long.
   */
  public void run() {
    // Non-blocking; returns false at once when another ping still holds the permit.
    boolean lockAvailable = pingSemaphore.tryAcquire();

    if (lockAvailable) {
      Thread pingServerThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            pingServer();
          } catch (Throwable t) {
            LOGGER.error("ping error", t);
          }
        }
      });
      pingServerThread.setDaemon(true);
      pingServerThread.setName("Proxy Worker - ping");
      pingServerThread.start();

      try {
        // Waits up to the engine timeout. If the thread is still alive, it logs the stack,
        // interrupts the thread and waits up to the server timeout more.
        pingServerThread.join(schedulerApplication.getConfiguration().getEngineTimeout());
        if (pingServerThread.isAlive()) {
          LOGGER.error("Ping did not complete");
          LOGGER.warn("Stack trace:");
          for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
            LOGGER.warn("\t" + stackTraceElement.toString());
          }
          LOGGER.warn("Interrupting");
          pingServerThread.interrupt();
          pingServerThread.join(schedulerApplication.getConfiguration().getServerTimeout());

          if (pingServerThread.isAlive()) {
            LOGGER.error("Ping thread did not interrupt");
          }
        }
      } catch (InterruptedException e) {
        LOGGER.error("Cannot wait for ping thread to complete", e);
      }

      // Released after the waits whether or not the ping thread has ended.
      pingSemaphore.release();
    } else {
      LOGGER.warn("Ping lock not available");
    }
  }

  /**
   * Forwards with redirects followed.
   */
  public Response callApi(final javax.servlet.http.HttpServletRequest request, final String body, final javax.ws.rs.core.MultivaluedMap<String, String> form, javax.ws.rs.core.UriInfo uriInfo) {
    return callApi(request, body, form, uriInfo, true);
  }

  public Response callApi(final javax.servlet.http.HttpServletRequest request, final String body, final javax.ws.rs.core.MultivaluedMap<String, String> form, javax.ws.rs.core.UriInfo uriInfo, boolean followRedirects) {
    // Without a session token, nothing is forwarded; the caller gets a 500 with the
    // "schedulerNotAccessible" translation key.
    if (authToken == null) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("schedulerNotAccessible"))
        .build();
    } else {
      String url = proxyConfiguration.getBaseUrl() + request.getRequestURI();
      if (request.getQueryString() != null) {
        url += "?" + request.getQueryString();
      }

      WebTarget webTarget = client.target(url);
      Invocation.Builder invocationBuilder;

      // Build the invocation from the request content type
      String contentType = request.getContentType();

      // request(contentType) sets the Accept header to the incoming content type; with no content
      // type, or with text/plain, no Accept type is set.
      if (contentType == null || "text/plain".equals(contentType)) {
        invocationBuilder = webTarget.request();
      } else {
        invocationBuilder = webTarget.request(contentType);
      }

      // The caller's own Authorization header is forwarded, not authToken, so the server sees the
      // original user's credentials.
      for (String headerName : passThroughHeaderNames) {
        String value = request.getHeader(headerName);
        if (value != null) {
          invocationBuilder.header(headerName, value);
        }
      }

      // Pass on the base URI the proxy was called with
      invocationBuilder.header("BaseProxyUri", uriInfo.getBaseUri().toString());

      // Jersey client property; when false, a redirect is returned to the caller instead of being
      // followed.
      invocationBuilder.property("jersey.config.client.followRedirects", followRedirects);

      // Perform the actual request
      Response response;
      switch (request.getMethod()) {
        case HttpMethod.GET:
          response = invocationBuilder.get();
          break;

        case HttpMethod.HEAD:
          response = invocationBuilder.head();
          break;

        case HttpMethod.DELETE:
          response = invocationBuilder.delete();
          break;

        case HttpMethod.PUT:
          response = invocationBuilder.put(Entity.json(body));
          break;

        case HttpMethod.POST:
          // Exact string match, so a type with parameters such as "; charset=UTF-8" falls through
          // to the JSON branch.
          if ("application/x-www-form-urlencoded".equals(contentType)) {
            invocationBuilder = invocationBuilder.accept("*");
            response = invocationBuilder.post(Entity.form(form));
          } else if ("text/plain".equals(contentType)) {
            // Just transfer the message as text
            response = invocationBuilder.post(Entity.text(body));
          } else {
            response = invocationBuilder.post(Entity.json(body));
          }
          break;

        default:
          // Any other verb, e.g. PATCH, is sent with the body as JSON.
          response = invocationBuilder.method(request.getMethod(), Entity.json(body));
          break;
      }

      // 304 responses are not logged; they come from If-None-Match revalidations that are passed
      // through.
      if (response.getStatus() != HttpServletResponse.SC_NOT_MODIFIED) {
        LOGGER.info("Response HTTP/" + response.getStatus());
      }

      // The response is returned unread; the caller reads or closes it.
      return response;
    }
  }

  /**
   * Returns null when the server call or the parsing fails; the id is posted as a JSON string and
   * the reply is parsed from JSON.
   */
  public UploadInfo getUploadInfo(UploadId id) {
    UploadInfo uploadInfo = null;
    try {
      String uploadInfoSerialization = callApi("/v1/scheduler/resources/dataset/proxy/uploadInfoFromId", HttpMethod.POST,
          id.toString(), new GenericType<String>() {
          });
      uploadInfo = com.selmevik.automate.utils.utils.general.SerializationUtils.fromJson(uploadInfoSerialization, UploadInfo.class);
    } catch (ServerException e) {
      LOGGER.error("Cannot get upload info", e);
    }
    return uploadInfo;
  }

  /**
   * The server's answer is stored verbatim as the configuration's hash algorithm string.
   */
  private void getHashesSettings() {
    try {
      String hashSettings = callApi("/v1/scheduler/resources/dataset/proxy/setting/uploadHashAlgorithms", HttpMethod.GET, new GenericType<String>() {});
      schedulerApplication.getConfiguration().setUploadHashAlgorithms(hashSettings);
    } catch (ServerException e) {
      LOGGER.error("Cannot get hashes info", e);
    }
  }

  public void updateUploadInfo(final UploadInfo uploadInfo) {
    // Works on a clone so the caller's digests stay intact; digests are cleared before sending.
    UploadInfo copyUploadInfo = uploadInfo.clone();
    copyUploadInfo.setDigests(null);
    try {
      String s = callApi("/v1/scheduler/resources/dataset/proxy/uploadInfo", "PUT", copyUploadInfo, new GenericType<String>() {});
    } catch (ServerException e) {
      LOGGER.error("Cannot get upload info", e);
    }
  }

  /**
   * Calls the supplied API on the server
   *
   * @param method      the RESTful verb POST or PUT
   * @param requestData the object to pass to the server (converted to JSON)
   */
  public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, GenericType<ResponseType> entityType) throws com.selmevik.automate.utils.exceptions.ServerException {
    // With no extra headers, the request carries only the JSON accept type and, when present, the
    // bearer token.
    Map<String, String> additionalHeaders = new TreeMap<>();
    return callApi(location, method, requestData, additionalHeaders, entityType);
  }

  /**
   * Calls the supplied API on the server
   *
   * @param method            the RESTful verb POST or PUT
   * @param requestData       the object to pass to the server (converted to JSON)
   * @param additionalHeaders add as headers to the API request
   */
  public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, Map<String, String> additionalHeaders, GenericType<ResponseType> entityType) throws com.selmevik.automate.utils.exceptions.ServerException {
    try {
      // "/api" is prepended here, so locations start after it, e.g. "/v1/users/features".
      WebTarget webTarget = client.target(proxyConfiguration.getBaseUrl() + "/api" + location);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
      // Omitted while authToken is null, which is how the login call goes out unauthenticated.
      if (authToken != null) {
        invocationBuilder = invocationBuilder.header(HttpHeaders.AUTHORIZATION, "Bearer " + authToken);
      }

      for(String additionalHeader : additionalHeaders.keySet()) {
        invocationBuilder = invocationBuilder.header(additionalHeader, additionalHeaders.get(additionalHeader));
      }

      Response response;
      // Only POST and PUT are accepted; any other verb throws NotImplementedException, which the
      // generic catch below wraps as a "cannotQueryModel" ServerException.
      switch (method) {
        case HttpMethod.POST:
          response = invocationBuilder.post(Entity.json(requestData));
          break;
        case HttpMethod.PUT:
          response = invocationBuilder.put(Entity.json(requestData));
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API with body");
      }

      // Any non-2xx status is an error. The entity is buffered so it can be read twice: first as a
      // ResponseStatus, then as a raw String on fallback.
      if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        response.bufferEntity();
        com.selmevik.automate.utils.api.response.ResponseStatus responseStatus = new com.selmevik.automate.utils.api.response.ResponseStatus();
        try {
          responseStatus = response
            .readEntity(com.selmevik.automate.utils.api.response.ResponseStatus.class);
          // A body without a message, or with code 0, is not treated as a status; the fallback
          // then stores the raw body text with code 500.
          if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
            throw new IOException("Response is not ResponseStatusModel");
          }
          responseStatus.setRedirectUrl(null);
        } catch (Exception e2) {
          responseStatus.setMessage(response.readEntity(String.class));
          responseStatus.setCode(500);
        }
        LOGGER.error(" /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle()
          + " " + responseStatus.getMessage());
        throw new com.selmevik.automate.utils.exceptions.ServerException(responseStatus);
      }

      return response.readEntity(entityType);
    } catch(com.selmevik.automate.utils.exceptions.ServerException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error("Cannot query proxy, " + e.getMessage());
      // Wraps transport or parsing failures with "model" set to "proxy" and the exception's
      // message as translation parameters.
      throw new com.selmevik.automate.utils.exceptions.ServerException(new TranslationResponseStatus("cannotQueryModel",
        new HashMap<String, String>() {{
          put("model", "proxy");
          put("exception", e.getLocalizedMessage());
        }}));
    }
  }

  /**
   * Calls the supplied API on the server
   *
   * @param method the RESTful verb GET or DELETE
   */
  public <ResponseType, RequestType> ResponseType callApi(String location, String method, GenericType<ResponseType> entityType) throws com.selmevik.automate.utils.exceptions.ServerException {
    try {
      WebTarget webTarget = client.target(proxyConfiguration.getBaseUrl() + "/api" + location);
      Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
      if (authToken != null) {
        invocationBuilder = invocationBuilder.header(HttpHeaders.AUTHORIZATION, "Bearer " + authToken);
      }

      Response response;
      // Only GET and DELETE are accepted here; other verbs end as "cannotQueryModel" through the
      // generic catch.
      switch (method) {
        case HttpMethod.GET:
          response = invocationBuilder.get();
          break;
        case HttpMethod.DELETE:
          response = invocationBuilder.delete();
          break;
        default:
          throw new NotImplementedException("Method " + method + " not implemented in server API without body");
      }

      // 401 gets its own translation key and skips body parsing.
      if (response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
        response.close();
        throw new com.selmevik.automate.utils.exceptions.ServerException(new TranslationResponseStatus("couldNotAuthenticateToEngineServer"));
      }

      // Unlike the body-sending overload, only 200 counts as success, so 201 or 204 are reported
      // as errors here.
      if (response.getStatus() != HttpServletResponse.SC_OK) {
        response.bufferEntity();
        com.selmevik.automate.utils.api.response.ResponseStatus responseStatus = new com.selmevik.automate.utils.api.response.ResponseStatus();
        try {
          responseStatus = response
            .readEntity(com.selmevik.automate.utils.api.response.ResponseStatus.class);
          if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
            throw new IOException("Response is not ResponseStatusModel");
          }
          responseStatus.setRedirectUrl(null);
        } catch (Exception e2) {
          responseStatus.setMessage(response.readEntity(String.class));
          responseStatus.setCode(500);
        }
        LOGGER.error("proxy /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle() + " " + responseStatus.getMessage());
        throw new com.selmevik.automate.utils.exceptions.ServerException(responseStatus);
      }

      return response.readEntity(entityType);
    } catch(com.selmevik.automate.utils.exceptions.ServerException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error("Cannot query proxy , " + e.getMessage());
      throw new com.selmevik.automate.utils.exceptions.ServerException(new TranslationResponseStatus("cannotQueryModel",
        new HashMap<String, String>() {{
          put("model", "proxy");
          put("exception", e.getLocalizedMessage());
        }}));
    }
  }

  public void processDataSetRequest(String datasetId, HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Null means the server did not confirm access to the dataset.
    String username = getUsernameAllowedDataset(datasetId, request);

    if (username == null) {
      // Ends with a bare 401 and no body; the tus service is not called.
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      response.flushBuffer();
    } else {
      // The confirmed username is passed to the tus service for this upload request.
      tusFileUploadService.process(request, response, username);
    }
  }

  public String getUsernameAllowedDataset(String datasetId, HttpServletRequest request) {
    // The dataset id is appended to the path as given.
    WebTarget webTarget = client.target(proxyConfiguration.getBaseUrl() + "/api/v1/scheduler/resources/dataset/proxy/dataset/" + datasetId);
    Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

    // The caller's Authorization header is forwarded, but only while the proxy holds a session
    // token; otherwise the check goes out without credentials.
    if (authToken != null) {
      invocationBuilder = invocationBuilder.header(HttpHeaders.AUTHORIZATION, request.getHeader(HttpHeaders.AUTHORIZATION));
    }

    Response authResponse = invocationBuilder.get();
    // On 200 the body is the username; any other status is closed and mapped to null.
    if (authResponse.getStatus() == HttpServletResponse.SC_OK) {
      return authResponse.readEntity(String.class);
    } else {
      authResponse.close();
      return null;
    }
  }

  /**
   * Null while there is no session with the server.
   */
  public String getAuthToken() {
    return authToken;
  }

  public ProxyStorageService getProxyStorageService() {
    return proxyStorageService;
  }
}
