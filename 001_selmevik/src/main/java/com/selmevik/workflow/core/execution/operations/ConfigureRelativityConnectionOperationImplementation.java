/*
 * Configures a Relativity connection on a background thread. It resolves the host, user and
 * password parameters, publishes them and the import settings as built-in execution parameters,
 * asks the service for its version, and then picks which locally installed client version to
 * record. startTriggered only starts the thread. Success ends in trackFinished, while any
 * Throwable sets the error state. stageName is updated as the thread moves on, so
 * getPrintablePercentageComplete can show the current stage.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.nuix.GenericVersion;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigureRelativityConnectionOperationImplementation extends ConfigureRelativityConnectionOperation {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureRelativityConnectionOperation.class);

  /**
   * Stage label shown after the percentage in the progress text; it is reset to empty at the start
   * of each run.
   */
  private transient String stageName;
  private transient double percentageComplete;

  @Override
  public void startTriggered()
    throws Exception {

    // The work runs off the caller's thread, so startTriggered returns as soon as the thread is
    // started.
    startTriggerThread = new Thread(() -> {
      try {

        stageName = "";

        // Host and user may contain workflow parameters; the password goes through
        // protected-parameter evaluation instead.
        hostname = executionContext.evalParameters(hostname, this);
        username = executionContext.evalParameters(username, this);
        password = executionContext.evalProtectedParameter(password);

        // Strips every slash and space and adds one leading slash, e.g. "Relativity.REST/api "
        // becomes "/Relativity.RESTapi".
        serviceEndpoint = "/" + serviceEndpoint.replace("/", "").replace(" ", "");

        // Publishes the resolved connection settings as built-in parameters of this execution
        // under {wfn_relativity_...} names; the password is stored in its evaluated form.
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_service_endpoint}", serviceEndpoint));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_hostname}", hostname));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_username}", username));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_password}", password));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_endpoint_type}", endpointType.toString()));

        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_import_threads}", String.valueOf(importThreads)));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_metadata_threads}", String.valueOf(metadataThreads)));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_import_thread_timeout}", String.valueOf(importThreadTimeout)));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_import_thread_retries}", String.valueOf(importThreadRetries)));

        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_patch_invalid_entries}", String.valueOf(patchInvalidEntries)));

        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_rest_version}", relativityRestVersion.name()));
        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.RestVersion", relativityRestVersion));

        // The client is built from the evaluated host and credentials, so it must come after the
        // evaluation above.
        RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, endpointType, hostname, username, password);

        final String version;
        String clientVersion;
        List<GenericVersion> availableClientVersions = new ArrayList<>();

        stageName = iu.getFormattedString("UseRelativityWorkspaceOperation.Stage.InitializingRestClient", relativityRestVersion);
        addExecutionLog(
          iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ServiceLocation", endpointType.toString().toLowerCase(), hostname, serviceEndpoint));

        stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingVersion");
        LOGGER.info("Getting Relativity version");

        // The service's version text drives the automatic client choice below.
        version = relativityRestClient.getVersion();
        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ServiceVersion", version));

        File relativityClientsFolder = new File("C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions");

        // Each subfolder name is taken as one installed client version; listFiles returns null
        // when the folder is missing or unreadable, and then the list stays empty.
        File[] relativityClientVersions = relativityClientsFolder.listFiles();

        if (relativityClientVersions != null) {

          for (File relativityClientVersionFolder : relativityClientVersions) {

            if (relativityClientVersionFolder.isDirectory()) {

              LOGGER.info("Detected available client version " + relativityClientVersionFolder.getName());
              availableClientVersions.add(new GenericVersion(relativityClientVersionFolder.getName()));

            }

          }

        }

        // Sorted ascending by GenericVersion's ordering, so the loops below meet lower versions
        // first.
        Collections.sort(availableClientVersions);

        // Default choice: after this loop clientVersion is the last non-"Latest" entry in sorted
        // order, e.g. folders 10.3, 11.1 and 12.0 give 12.0; with no such folders it stays
        // "Latest".
        clientVersion = "Latest";

        for (GenericVersion availableClientVersion : availableClientVersions) {

          if (availableClientVersion.getVersionText().equals("Latest")) {

            continue;

          }

          clientVersion = availableClientVersion.getVersionText();

        }

        // A custom version must equal the toString form of an installed folder; otherwise the run
        // fails with a message listing what is installed, joined by ", " (e.g. "10.3, 11.1").
        if (useCustomClientVersion) {

          boolean match = false;

          for (GenericVersion availableClientVersion : availableClientVersions) {

            if (customClientVersion.equals(availableClientVersion.toString())) {

              match = true;
              break;

            }

          }

          if (!match) {

            StringBuilder availableVersions = new StringBuilder();

            for (GenericVersion availableVersion : availableClientVersions) {

              if (availableVersions.length() > 0) {

                availableVersions.append(", ");

              }

              availableVersions.append(availableVersion);

            }

            throw new IllegalArgumentException(iu.getFormattedString("UseRelativityWorkspaceOperation.Exception.InvalidRelativityClientVersion",
                                                                     customClientVersion, availableVersions.toString()));

          }

          clientVersion = customClientVersion;
          addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ExplicitClientVersion", clientVersion));

        } else {

          // Walks the sorted list: an exact text match wins, otherwise the first (lowest) version
          // above the service's wins; the greater-than test is skipped when the service reports
          // "Latest". If neither hits, the default from above is kept, so with 10.3, 11.1 and 12.0
          // installed, service 11.0 picks 11.1 and service 13.0 keeps 12.0.
          GenericVersion serviceVersion = new GenericVersion(version);

          for (GenericVersion availableClientVersion : availableClientVersions) {

            if (availableClientVersion.getVersionText().equals(version)) {

              LOGGER.info("Detected version match: " + availableClientVersion);

              clientVersion = availableClientVersion.getVersionText();
              break;

            } else if (!version.equals("Latest") && availableClientVersion.compareTo(serviceVersion) > 0) {

              LOGGER.info("Detected lowest greater version: " + availableClientVersion);

              clientVersion = availableClientVersion.getVersionText();
              break;

            } else {

              LOGGER.info("Version " + availableClientVersion + " is older than service version");

            }

          }

          addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ClientVersion", clientVersion));

        }

        // Published on every successful path, whether the version came from the default, the
        // custom setting or the service match.
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_client_version}", clientVersion));

        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreads", importThreads));
        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreadTimeout", importThreadTimeout));
        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ImportedThreadRetries", importThreadRetries));
        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.MetadataThreads", metadataThreads));
        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.PatchInvalidEntries", patchInvalidEntries));

        // Reached only when every step above succeeded.
        trackFinished();

      } catch (Throwable e) {

        // Throwable is caught, so an Error also ends in the ERROR state with its cause kept in
        // exception.
        LOGGER.error("Operation unchecked exception", e);

        exception = e;
        executionState = ExecutionState.ERROR;

      }

    });

    // The thread is named after the operation so it can be told apart in logs.
    startTriggerThread.setName("Selmevik - Operation " + getName());
    startTriggerThread.start();

  }

  @Override
  protected double getPercentageComplete() {
    return percentageComplete;
  }

  /**
   * Formats the normalized fraction as a percentage with two decimals and appends " / " plus the
   * stage, e.g. 0.5 with stage "Getting version" gives "50.00% / Getting version"; a NaN fraction
   * leaves the percentage out.
   */
  @Override
  public String getPrintablePercentageComplete() {

    String result = "";
    double percentageComplete = -1;

    percentageComplete = getNormalizedPercentageComplete();

    if (!Double.isNaN(percentageComplete)) {

      result = String.format("%.2f%%", percentageComplete * 100);

    }

    if (stageName != null && stageName.length() > 0) {

      result += " / " + stageName;

    }

    return result;

  }

}
