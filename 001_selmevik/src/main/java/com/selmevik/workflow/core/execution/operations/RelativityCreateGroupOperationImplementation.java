/*
 * Creates Relativity groups for a client on a background thread, skipping any whose name already
 * exists. The thread reads the connection settings from workflow parameters and takes group rows
 * from the configured list or, if enabled, from a TSV file. It evaluates parameters in each row,
 * queries the client's existing groups, and then calls the REST client once for each missing name.
 * Progress is published through the transient stage and percentage fields, which the
 * printable-progress method reads while the thread is running. Any failure is stored in the
 * inherited exception and execution state instead of being thrown to the caller.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityGroup;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelativityCreateGroupOperationImplementation extends RelativityCreateGroupOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateGroupOperation.class);

    /**
     * Transient so progress state is not persisted with the operation's options; both fields are
     * written by the worker thread and read by progress queries.
     */
    private transient String stageName;
    private transient double percentageComplete;

    @Override
    protected void startTriggered() throws Exception {
        // The work runs on its own thread so startTriggered returns at once; completion is
        // reported through trackFinished and failure through executionState.
        startTriggerThread = new Thread(() -> {
            try {
                // valueOf throws if the parameter does not name a RelativityRestVersion constant,
                // and the catch below turns that into an ERROR state.
                RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(
                        executionContext.evalParameters("{wfn_relativity_rest_version}", this));
                if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                    throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
                }
                String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                String relativityEndpointType = executionContext.evalParameters(
                        "{wfn_relativity_endpoint_type}", this);
                String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
                // A missing or non-numeric client id throws NumberFormatException here, before any
                // group is read or created.
                Long relativityClientArtifactId = Long.parseLong(executionContext.evalProtectedParameter(
                        "{relativity_client_id}"));

                if (useGroupSettingsFile) {
                    // A null file name is replaced with an empty string so parameter evaluation
                    // always receives a non-null string.
                    if (groupSettingsFileName == null) { groupSettingsFileName = ""; }
                    groupSettingsFileName = executionContext.evalParameters(groupSettingsFileName, this);

                    // The file contents replace groupSettings, so rows configured directly on the
                    // operation are ignored when the file option is on.
                    groupSettings = FileUtils.loadVariableColumnTsv(new File(groupSettingsFileName));
                    addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Info.GroupSettingsFile",
                            groupSettingsFileName));
                }

                List<RelativityGroup> evaluatedGroups = new ArrayList<>();
                // Each row must hold at least three String cells, in the order name, keywords,
                // notes; a shorter row throws and ends the whole operation in ERROR.
                for (Object[] group : groupSettings) {
                    String groupName = (String) group[0];
                    String groupKeywords = (String) group[1];
                    String groupNotes = (String) group[2];

                    groupName = executionContext.evalParameters(groupName, this);
                    groupKeywords = executionContext.evalParameters(groupKeywords, this);
                    groupNotes = executionContext.evalParameters(groupNotes, this);

                    RelativityGroup evaluatedRelativityGroup = new RelativityGroup(groupName, groupKeywords, groupNotes);
                    evaluatedGroups.add(evaluatedRelativityGroup);
                }

                RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion,
                        EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername,
                        relativityPassword);

                stageName = iu.getString("RelativityCreateGroupOperation.Stage.CreatingGroups");
                percentageComplete = 0.25;

                addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Log.GroupsToCreate",
                        evaluatedGroups.size()));
                LOGGER.info("Groups to create " + evaluatedGroups.size());
                List<EligibleObject> clientGroupsList = relativityRestClient.queryEligibleGroups(
                        relativityClientArtifactId);
                // Existing groups are keyed by exact name; if two eligible groups share a name,
                // the later one in the list wins.
                Map<String, EligibleObject> groups = new HashMap<>();
                for (EligibleObject eligibleGroup : clientGroupsList) {
                    groups.put(eligibleGroup.getName(), eligibleGroup);
                }

                percentageComplete = 0.5;
                for (RelativityGroup group : evaluatedGroups) {
                    // The existence check is by name only, so a group whose name matches an
                    // existing one is logged as existing and is never updated.
                    if (!groups.containsKey(group.getName())) {
                        Long createdGroupArtifactId = relativityRestClient.createGroup(group.getName(),
                                relativityClientArtifactId, group.getKeywords(), group.getNotes());
                        EligibleObject createdGroup = new EligibleObject();
                        createdGroup.setName(group.getName());
                        createdGroup.setArtifactId(createdGroupArtifactId);
                        // Recording the new group means a later row with the same name is reported
                        // as already existing rather than created twice.
                        groups.put(group.getName(), createdGroup);

                        addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Log.CreatedGroup",
                                new Object[]{group.getName(),
                                        String.valueOf(groups.get(group.getName()).getArtifactId())}));
                        LOGGER.info(
                                "Created group " + group.getName() + " with artifact ID " + createdGroupArtifactId);
                    } else {
                        addExecutionLog(iu.getFormattedString("RelativityCreateGroupOperation.Log.GroupExisted",
                                new Object[]{group.getName(),
                                        String.valueOf(groups.get(group.getName()).getArtifactId())}));
                        LOGGER.info("Group " + group.getName() + " already exists");
                    }
                }

                // Progress stops at 0.99 instead of 1.0; trackFinished then marks the operation as
                // done.
                percentageComplete = 0.99;
                trackFinished();

            } catch (Throwable e) {
                // Throwable is caught so that errors as well as exceptions leave the operation in
                // a defined ERROR state instead of silently killing the thread.
                LOGGER.error("Operation unchecked exception", e);

                final String message = ExceptionUtils.getExceptionPrintableMessage(e);
                exception = new Exception(message);
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread name carries the operation name, which makes the worker identifiable in
        // thread dumps and logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Builds the text from the normalized percentage plus the current stage. For example, a
        // normalized value of 0.5 with a stage set gives "50.00% / " followed by the stage; if the
        // value is NaN only " / stage" remains, and before any stage is set the result may be an
        // empty string.
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();


        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }

        return result;
    }
}
