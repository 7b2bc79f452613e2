/*
 * Keeps batches of log events in memory for a scheduler to fetch and then delete by batch id.
 * getLogs first moves pending component logs from the shared LogHandler into logsMap through
 * addLogs, then returns every stored batch. Each batch gets a random UUID id. logsMap is capped by
 * a total line count, and batches that would pass the cap are dropped and counted. Execution log
 * batches come only through addExecutionLogs and have no cap. Each map is guarded by a lock on
 * itself, and the line counters for logsMap are changed only under that map's lock.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.ServerLogEventsModel;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;

import io.dropwizard.auth.Auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/server/logs")
@Produces(MediaType.APPLICATION_JSON)
public class LogsResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogsResource.class);

  private ServerApplication serverApplication;
  private ServerConfiguration serverConfiguration;

  /**
   * Insertion-ordered, so batches are returned oldest first.
   */
  private Map<String, ServerLogEventsModel> logsMap;
  /**
   * Sum of the lines in all batches currently in logsMap, checked against the configured maximum.
   */
  private AtomicInteger logMapLogLines;
  /**
   * Lines dropped since the counter was last reset; a zero value means the next discard still logs
   * a warning.
   */
  private AtomicInteger totalLogLinesDiscarded;
  private Map<String, ServerLogEventsModel> executionLogsMap;

  private LogHandler logHandler;

  public LogsResource(ServerApplication serverApplication) {
    this.serverApplication = serverApplication;
    this.serverConfiguration = this.serverApplication.getConfiguration();
    this.logHandler = LogHandler.getInstance();
    this.logsMap = new LinkedHashMap<String, ServerLogEventsModel>();
    this.logMapLogLines = new AtomicInteger();
    this.totalLogLinesDiscarded = new AtomicInteger();
    this.executionLogsMap = new LinkedHashMap<String, ServerLogEventsModel>();
  }

  @GET
  public Response getLogs(@Auth BearerUser user) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // Pending component logs are pulled in as a new batch before the snapshot is taken, so they
    // appear in this same response.
    List<LogEventModel> logs = this.logHandler.removeComponentLogs();
    if (logs.size() > 0) {
      addLogs(logs);
    }

    List<ServerLogEventsModel> serverLogs;
    synchronized (logsMap) {
      // The copy is made under the lock, so the response is serialized outside it and is
      // unaffected by later changes to the map.
      serverLogs = new ArrayList<ServerLogEventsModel>(logsMap.values());
    }

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(serverLogs).build();
  }

  @GET
  @Path("/executionLogs")
  public Response getExecutionLogs(@Auth BearerUser user) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    List<ServerLogEventsModel> serverExecutionLogs;
    synchronized (executionLogsMap) {
      serverExecutionLogs = new ArrayList<ServerLogEventsModel>(executionLogsMap.values());
    }

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(serverExecutionLogs).build();
  }

  public void addLogs(List<LogEventModel> logs) {
    ServerLogEventsModel model = new ServerLogEventsModel();
    model.setId(UUID.randomUUID().toString());
    model.setLogs(logs);

    synchronized (logsMap) {
      int newLogLines = model.getLogs().size();
      // An empty batch is neither stored nor counted.
      if (newLogLines > 0) {
        int totalLogLines = logMapLogLines.get() + newLogLines;
        // The cap applies to a whole batch, never part of one. For example, with a maximum of 1000
        // and 900 lines held, a batch of 200 gives 1100, so all 200 lines are dropped; a batch of
        // 100 gives exactly 1000, which is not above the maximum, so it is stored.
        if (serverConfiguration.getCentralizedLoggingMaxActiveLines() < totalLogLines) {
          // Only the first discard since the last reset is logged; later discards just add to the
          // counter.
          if (totalLogLinesDiscarded.get() == 0) {
            LOGGER.warn("Discarded log lines: " + newLogLines + ". Current log lines in memory: "
                + logMapLogLines.get() + ". Future related messages will be silenced.");
          }
          totalLogLinesDiscarded.addAndGet(newLogLines);
        } else {
          logMapLogLines.addAndGet(newLogLines);
          logsMap.put(model.getId(), model);
        }
      }
    }
  }

  /**
   * Stored without a line cap or a size check, so even an empty batch is kept until it is deleted.
   */
  public void addExecutionLogs(List<LogEventModel> executionLogs) {
    ServerLogEventsModel model = new ServerLogEventsModel();
    model.setId(UUID.randomUUID().toString());
    model.setLogs(executionLogs);

    synchronized (executionLogsMap) {
      executionLogsMap.put(model.getId(), model);
    }
  }

  @DELETE
  @Path("/{id}")
  public Response removeLogs(@Auth BearerUser user, @PathParam("id") String id) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    synchronized (logsMap) {
      ServerLogEventsModel removedLogLines = logsMap.remove(id);
      if (removedLogLines != null) {
        // Subtracting the removed batch's lines frees room for new batches under the cap.
        logMapLogLines.addAndGet(-removedLogLines.getLogs().size());
        if (totalLogLinesDiscarded.get() > 0) {
          LOGGER.warn("Memory log lines cleared. Total discarded log lines: " + totalLogLinesDiscarded.get());

          // Resetting after the summary warning means the next discard will log again.
          totalLogLinesDiscarded.set(0);
        }
      }
    }

    synchronized (executionLogsMap) {
      // The same id is also removed from the execution logs; an id found in neither map still gets
      // 200 logsRemoved.
      executionLogsMap.remove(id);
    }

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("logsRemoved")).build();
  }
}
