/*
 * Holds a named, ordered list of operations and moves it between memory and disk. fromFile and
 * fromXml first try to decrypt the input with a fixed key and fall back to plain serialized XML,
 * then let each operation normalize itself; saveToFile writes either plain XML or the encrypted
 * form, protecting sensitive configuration parameters only while serializing. A transient workflow
 * flag plus each operation's own modifiedSinceWorkflowSaved flag track unsaved changes: setSaved
 * clears both, and getWorkflowModifiedSinceLastSave reads them. normalize rewrites interactive
 * settings into predefined, static ones, inserting a logging script first, a configuration
 * operation second and workspace operations after connection operations, while progress, execution
 * mode and warning state are derived by scanning the operation list.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.IdEncryptor;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.automate.utils.workflow.WorkflowFileFormat;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflow.core.execution.operations.CloseNuixOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperationImplementation;
import com.selmevik.workflow.core.execution.operations.ConfigureRelativityConnectionOperation;
import com.selmevik.workflow.core.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflow.core.execution.operations.NotifyOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.RelativitySetWorkspaceOperation;
import com.selmevik.workflow.core.execution.operations.ScriptOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.options.script.ScriptType;
import com.selmevik.workflow.core.utils.general.SerializerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Workflow implements Serializable {
    private static final transient LoggerWrapper LOGGER =
            LogManagerUtils.getLogger(Workflow.class);
    /**
     * Resolves every user-facing and log text from the WorkflowText bundle, including the
     * invalid-file message and all normalization log lines below.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public String name;
    /**
     * Milliseconds since the epoch in UTC; filled in on load when missing, refreshed on every save
     * and whenever getWorkflowModifiedSinceLastSave reports a change.
     */
    public Long lastModifiedEpoch;
    public String producerName;
    public String producerVersion;
    /**
     * List order is execution order; positions in it also drive getPercentageComplete and the #n
     * numbers that normalize writes to its logs.
     */
    public List<Operation> operations;

    /**
     * Starts true, so a workflow built with the constructor counts as unsaved until setSaved is
     * called; being transient, it is not written along with the workflow.
     */
    private transient boolean workflowModifiedSinceLastSave = true;

    // Key used to encrypt and decrypt Opaque workflow files.
    private static final transient String OPAQUE_KEY =
            "<OPAQUE_WORKFLOW_KEY>";

    /**
     * Starts with an empty, mutable list, so the index-based inserts that normalize performs work
     * on a freshly created workflow.
     */
    public Workflow(String name) {
        this.name = name;
        this.operations = new ArrayList<>();
    }

    /**
     * Two-step load: first as an encrypted (opaque) file, then as plain serialized XML. After
     * either succeeds, it rejects a missing operation list, normalizes each operation and fills a
     * missing timestamp.
     */
    public static Workflow fromFile(String filename) throws IOException {
        Workflow workflow = null;
        try {
            // Any failure in the opaque path, whether unreadable text, a decryption error or a
            // result that is not a Workflow, is caught below and only logged at debug level,
            // leaving workflow null for the fallback.
            IdEncryptor encryptor = new IdEncryptor(OPAQUE_KEY);
            String encryptedWorkflow = FileUtils.readFileWithAutodetectEncoding(new File(filename));
            String decryptedWorkflow = encryptor.decrypt(encryptedWorkflow);
            workflow = (Workflow) SerializerFactory
                    .getSerializer()
                    .deserialize(decryptedWorkflow);
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot deserialize workflow as Opaque");
            }
        }
        // Fallback for plain XML files; exceptions thrown by this deserialization are not caught
        // and reach the caller.
        if (workflow == null) {
            workflow = (Workflow) SerializerFactory.getSerializer().deserialize(new File(filename));
        }
        // A document that deserializes but carries no operation list is rejected with an
        // IOException instead of being returned half-built.
        if (workflow.operations == null) {
            throw new IOException(iu.getString("Workflow.InvalidWorkflowFile"));
        }
        // Each operation's own normalize step runs once per load, before the workflow is handed to
        // the caller.
        for (Operation o : workflow.operations) {
            o.normalize();
        }
        // Files without a stored timestamp take the file's modification time;
        // java.io.File.lastModified returns 0 when the time cannot be read.
        if (workflow.lastModifiedEpoch == null) {
            workflow.lastModifiedEpoch = new File(filename).lastModified();
        }
        return workflow;
    }

    /**
     * Same two-step parse as fromFile, but the input is the content itself. Because there is no
     * file date, a missing timestamp becomes the current UTC time.
     */
    public static Workflow fromXml(String xml) throws IOException {
        Workflow workflow = null;
        try {
            IdEncryptor encryptor = new IdEncryptor(OPAQUE_KEY);
            String decryptedWorkflow = encryptor.decrypt(xml);
            workflow = (Workflow) SerializerFactory
                    .getSerializer()
                    .deserialize(decryptedWorkflow);
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot deserialize workflow as Opaque");
            }
        }
        if (workflow == null) {
            // Fallback: the string is treated as plain XML; its exceptions propagate to the
            // caller.
            workflow = (Workflow) SerializerFactory.getSerializer().deserialize(xml);
        }
        if (workflow.operations == null) {
            throw new IOException(iu.getString("Workflow.InvalidWorkflowFile"));
        }
        for (Operation o : workflow.operations) {
            o.normalize();
        }
        if (workflow.lastModifiedEpoch == null) {
            workflow.lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        }
        return workflow;
    }

    /**
     * Not a pure getter: whenever it returns true it also moves lastModifiedEpoch to now, so each
     * call that reports a change refreshes the timestamp.
     */
    public boolean getWorkflowModifiedSinceLastSave() {
        if (workflowModifiedSinceLastSave) {
            lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
            return true;
        }
        // A single changed operation marks the whole workflow as modified; the scan stops at the
        // first one, and an empty list leaves the result false.
        for (Operation o : operations) {
            if (o.modifiedSinceWorkflowSaved) {
                lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * Marks workflow-level changes, such as edits to the list itself, that the per-operation flags
     * do not cover.
     */
    public void setModified() {
        this.workflowModifiedSinceLastSave = true;
    }

    /**
     * Clears both levels of dirty state, so getWorkflowModifiedSinceLastSave returns false until
     * setModified is called or an operation flags itself; saveToFile does not call this.
     */
    public void setSaved() {
        this.workflowModifiedSinceLastSave = false;
        for (Operation o : operations) {
            o.modifiedSinceWorkflowSaved = false;
        }
    }

    /**
     * True as soon as any operation, disabled or not, reports warnings; an empty list gives false.
     */
    boolean hasWarnings() {
        for (Operation operation : this.operations) {
            if (operation.getEncounteredWarnings()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasWarnings but for soft errors; stops at the first operation that reports one.
     */
    public boolean hasSoftErrors() {
        for (Operation operation : this.operations) {
            if (operation.getEncounteredSoftError()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // One header line with the name, then one line per operation built from that operation's
        // own toString.
        StringBuilder representation = new StringBuilder("Workflow:\t" + name + "\n");
        for (Operation operation : operations) {
            representation.append(operation.toString()).append("\n");
        }
        return representation.toString();
    }

    /**
     * Writes the workflow in the requested format after stamping the current UTC time into
     * lastModifiedEpoch, so the saved file carries its save time.
     */
    public void saveToFile(String filename, WorkflowFileFormat workflowFileFormat) throws IOException {
        LOGGER.info("Saving workflow to " + filename);
        lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        // Sensitive parameters are put into protected form only for the duration of serialization
        // and are unprotected again afterwards, so the in-memory workflow keeps usable values. The
        // second loop runs in a finally block, so this also holds when serialization throws or
        // the format hits the default branch.
        for (Operation o : this.operations) {
            if (o instanceof ConfigurationOperationImplementation) {
                ConfigurationOperationImplementation op
                        = (ConfigurationOperationImplementation) o;
                op.protectSensitiveParameters();
            }
        }
        try {
        // XML hands the file straight to the serializer; OPAQUE serializes to a string, encrypts
        // it with the fixed key and writes the ciphertext, which is the form fromFile tries first
        // when reading.
        switch (workflowFileFormat) {
            case XML:
                SerializerFactory.getSerializer().serialize(this, new File(filename));
                break;
            case OPAQUE: {
                String serializedWorkflow =
                        SerializerFactory.getSerializer().serialize(this);
                IdEncryptor encryptor = new IdEncryptor(OPAQUE_KEY);
                String encryptedWorkflow = encryptor.encrypt(serializedWorkflow);
                FileUtils.writeToFile(encryptedWorkflow,
                        java.nio.file.Paths.get(filename));
                break;
            }
            default:
                throw new NotImplementedException("Workspace file format " +
                        workflowFileFormat + " not supported");
        }
        } finally {
        for (Operation o : this.operations) {
            if (o instanceof ConfigurationOperationImplementation) {
                ConfigurationOperationImplementation op
                        = (ConfigurationOperationImplementation) o;
                op.unProtectSensitiveParameters();
            }
        }
        }
    }

    /**
     * Takes the format from the global Options instance, so the same call produces XML or opaque
     * files depending on current settings.
     */
    public void saveToFile(String filename) throws IOException {
        saveToFile(filename, Options.getInstance().getWorkflowFileFormat());
    }

    /**
     * Renders the HTML report stamped with the current UTC time and writes it to the file; the
     * workflow itself is not serialized and no modified flags change.
     */
    public void saveReportToFile(String filename) throws IOException {
        LOGGER.info("Saving workflow report to " + filename);
        FileUtils.writeToFile(
                WorkflowRenderer.getWorkflowHtmlReport(
                    this,
                    DateTime.now(DateTimeZone.UTC).getMillis(), false),
                Paths.get(filename)
        );
    }

    /**
     * Plain serialization with no protect/unprotect step and no encryption, so sensitive
     * parameters are written in whatever form they currently hold in memory.
     */
    public String toXml() throws IOException {
        return SerializerFactory.getSerializer().serialize(this);
    }

    /**
     * Overall progress, 0 to 100, from operation positions: each operation owns an equal slot of
     * 100 / size percent.
     */
    public double getPercentageComplete() {
        double percentageComplete = 0;

        // A null or empty list returns 0 without dividing, since both divisions run only after a
        // matching operation was found.
        if (operations != null) {
            // Index of the last FINISHED operation seen; stays null when none has finished.
            Integer lastFinishedOperationId = null;

            int operationId = 0;
            for (Operation operation : this.operations) {
                if (operation.executionState == ExecutionState.FINISHED)
                    lastFinishedOperationId = operationId;
                // Started but unfinished states, including stopped and error, mark the current
                // position; if several operations match, the one furthest down the list wins
                // because each overwrites the earlier value.
                if (operation.executionState == ExecutionState.RUNNING
                        || operation.executionState == ExecutionState.PAUSING
                        || operation.executionState == ExecutionState.PAUSED
                        || operation.executionState == ExecutionState.STOPPING
                        || operation.executionState == ExecutionState.STOPPED
                        || operation.executionState == ExecutionState.ERROR) {
                    // The operation's own normalized progress is treated as a fraction of one
                    // slot: with 4 operations and index 2 at 0.5, the result is 100 * 2.5 / 4 =
                    // 62.5.
                    percentageComplete =
                            100 * (operationId + operation.getNormalizedPercentageComplete())
                                    / operations.size();
                    // Caps the value in case an operation reports more than a whole slot.
                    percentageComplete = Math.min(percentageComplete, 100);
                }
                operationId++;
            }

            // With nothing in progress, the value is the end of the last finished slot: operations
            // 0 and 1 finished out of 4 gives 100 * 2 / 4 = 50. A matched operation at index 0
            // with zero progress also leaves 0 and falls through to this step.
            if (percentageComplete == 0 && lastFinishedOperationId !=  null) {
                percentageComplete = (100 * ((double)lastFinishedOperationId + 1))
                        / operations.size();
                percentageComplete = Math.min(percentageComplete, 100);
            }
        }

        return percentageComplete;
    }

    /**
     * Features are gathered only from enabled operations, and the mode is chosen by precedence:
     * NUIX_WORKSTATION beats NUIX, and with neither, including an empty or null list, the result
     * is AUTOMATE_NATIVE.
     */
    public ExecutionMode getExecutionMode() {
        Set<Feature> features = new HashSet<>();
        if (operations != null) {
            for (Operation operation : this.operations) {
                if (operation.disabled) {
                    continue;
                }
                Set<Feature> operationFeatures = operation
                        .getRequiredFeatures();
                features.addAll(operationFeatures);
            }
        }
        ExecutionMode executionMode;
        if (features.contains(Feature.NUIX_WORKSTATION)) {
            executionMode = ExecutionMode.WORKFLOW_NUIX;
        } else if (features.contains(Feature.NUIX)) {
            executionMode = ExecutionMode.AUTOMATE_NUIX;
        } else {
            executionMode = ExecutionMode.AUTOMATE_NATIVE;
        }
        return executionMode;
    }

    /**
     * Puts an empty configuration operation that prompts at execution at index 1 and logs it as
     * #2. normalize always inserts the log script at index 0 first, so this lands right after it;
     * its parameter list is filled later as placeholders are introduced.
     */
    private ConfigurationOperation insertConfigurationOperation(
            final StringBuilder htmlLog, final List<String> plainTextLog) {
        ConfigurationOperation configurationOperation =
                new ConfigurationOperation();
        configurationOperation.promptAtExecution = true;
        configurationOperation.parameters = new ArrayList<>();
        configurationOperation.notes =
                iu.getString("WorkflowNormalization.ConfigurationNotes");
        this.operations.add(1, configurationOperation);
        htmlLog.append("<div><b>#2 " + configurationOperation.getName() + "</b>: ");
        htmlLog.append("<li>" + iu.getString("WorkflowNormalization.ConfigurationInsert") + "</li>");
        htmlLog.append("</div></br></br>");
        plainTextLog.add("#2 " + configurationOperation.getName() + ": "
                + iu.getString("WorkflowNormalization.ConfigurationInsert"));
        return configurationOperation;
    }

    /**
     * Puts an empty script operation at the front and logs it as #1; its script code is written
     * only at the end of normalize, once every change is known.
     */
    private ScriptOperation insertNormalizationLogOperation(
            final StringBuilder htmlLog, final List<String> plainTextLog) {
        ScriptOperation scriptOperation = new ScriptOperation();
        scriptOperation.notes =
                iu.getString("WorkflowNormalization.ScriptOperationLog");
        this.operations.add(0, scriptOperation);
        htmlLog.append("<div><b>#1 " + scriptOperation.getName() + "</b>: ");
        htmlLog.append("<li>" + iu.getString("WorkflowNormalization.ScriptLogInsert") + "</li>");
        htmlLog.append("</div></br></br>");
        plainTextLog.add("#1 " + scriptOperation.getName() + ": "
                + iu.getString("WorkflowNormalization.ScriptLogInsert"));
        return scriptOperation;
    }

    // Returns true if any changes in the operations are made
    public boolean normalize(final StringBuilder normalizationHtmlLog,
                             Set<String> messageLines) {

        /*
            Replaces interactive settings of the operations with predefined
            values and static prompts, disables Close Nuix operations, moves
            workspace settings of Relativity connection operations into a
            separate Set Workspace operation, and inserts a script operation
            that logs the changes made.
         */

        boolean normalizationPerformed = false;
        // The summary message starts with this code's version, taken from the package manifest's
        // implementation version.
        String version =
                new Version(Workflow.class.getPackage().getImplementationVersion()).toString();
        // messageLines is a Set, so the prompts-normalized message that several branches add below
        // is kept only once.
        messageLines.add(iu.getFormattedString("WorkflowNormalization.Message1", version));

        List<String> normalizationPlainTextLog = new ArrayList<>();
        ConfigurationOperation configurationOperation = null;
        ScriptOperation scriptLogOperation = null;
        StaticParameter addEvidenceSource = null;
        StaticParameter addEvidenceName = null;
        StaticParameter useCaseLocation = null;

        // Iterates over a snapshot because this.operations gains entries during the loop; i
        // indexes the snapshot, and insertedOperationsCount converts it to a position in the live
        // list.
        List<Operation> originalOperations = new ArrayList<>();
        originalOperations.addAll(this.operations);
        // Positions are logged as i + 1 + insertedOperationsCount: with the log script and
        // configuration operation inserted (count 2), the original operation at i = 2 now sits at
        // live index 4 and is logged as #5.
        int insertedOperationsCount = 0;
        for (int i = 0; i < originalOperations.size(); i++) {
            Operation operation = originalOperations.get(i);
            // Only enabled add-evidence operations that still prompt (predefined false) are
            // rewritten; predefined ones are left untouched.
            if (operation instanceof AddEvidenceOperation
                    && !operation.disabled) {
                AddEvidenceOperation addEvidenceOperation =
                        (AddEvidenceOperation) operation;
                if (addEvidenceOperation.predefined == false) {
                    // Order matters: the log script must take index 0 before
                    // insertConfigurationOperation claims index 1, and both increments keep the
                    // position arithmetic in step.
                    if (scriptLogOperation == null) {
                        normalizationPerformed = true;
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    if (configurationOperation == null) {
                        normalizationPerformed = true;
                        messageLines.add("\n\n" + iu.getString(
                                "WorkflowNormalization.InterractivePromptsNormalized"));
                        configurationOperation = insertConfigurationOperation(
                                normalizationHtmlLog, normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    // Setting predefined makes a second normalize pass skip this operation.
                    addEvidenceOperation.predefined = true;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " +
                            operation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" + iu.getString(
                            "WorkflowNormalization.ChangedToPredefined") + "</li>");
                    normalizationPlainTextLog.add("#" + (i + 1 + insertedOperationsCount) + " " +
                            operation.getName() + ": " +
                            iu.getString("WorkflowNormalization.ChangedToPredefined"));
                    // Source
                    if ((addEvidenceOperation.sourceScope.equals(SourceScope.PATH_ITEM) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.EVIDENCE_LISTING) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.DATASET)) &&
                            (addEvidenceOperation.source == null
                                    || addEvidenceOperation.source.length() == 0)) {
                        // For path, listing and dataset scopes with an empty source, the source
                        // becomes the {add_evidence_source} placeholder. Its parameter is created
                        // once and shared by every later operation that uses it, and the regex .+
                        // requires a non-empty value; configurationOperation is non-null here
                        // because this branch created it above if needed.
                        normalizationHtmlLog.append("<li>" + iu.getFormattedString(
                                "WorkflowNormalization.PathMessage", "{add_evidence_source}") + "</li>");
                        normalizationPlainTextLog.add("\t" + iu.getFormattedString(
                                "WorkflowNormalization.PathMessage", "{add_evidence_source}"));
                        addEvidenceOperation.source = "{add_evidence_source}";
                        if (addEvidenceSource == null) {
                            addEvidenceSource = new StaticParameter();
                            addEvidenceSource.setName("{add_evidence_source}");
                            addEvidenceSource.setFriendlyName(
                                    iu.getString("WorkflowNormalization.PathFriendlyName"));
                            addEvidenceSource.setDescription(
                                    iu.getString("WorkflowNormalization.PathDescription"));
                            addEvidenceSource.setRegex(".+");
                            configurationOperation.parameters.add(addEvidenceSource);
                        }
                    }
                    // Evidence Name
                    if ((addEvidenceOperation.sourceScope.equals(SourceScope.PATH_ITEM) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.MICROSOFT_GRAPH) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.SHAREPOINT) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.EXCHANGE) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.ENTERPRISE_VAULT) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.S3) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.SQL_SERVER) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.ORACLE) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.DOCUMENTUM) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.DROPBOX) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.SSH) ||
                            addEvidenceOperation.sourceScope.equals(SourceScope.HISTORICAL_TWITTER)) &&
                            (addEvidenceOperation.evidenceName == null
                                    || addEvidenceOperation.evidenceName.length() == 0)) {
                        // Same pattern for the evidence name across path and connector scopes: one
                        // shared {add_evidence_name} parameter, defaulting to Evidence 1.
                        normalizationHtmlLog.append("<li>" + iu.getFormattedString(
                                "WorkflowNormalization.EvidenceMessage", "{add_evidence_name}") + "</li>");
                        normalizationPlainTextLog.add("\t" + iu.getFormattedString(
                                "WorkflowNormalization.EvidenceMessage", "{add_evidence_name}"));
                        addEvidenceOperation.evidenceName = "{add_evidence_name}";
                        if (addEvidenceName == null) {
                            addEvidenceName = new StaticParameter();
                            addEvidenceName.setName("{add_evidence_name}");
                            addEvidenceName.setValue("Evidence 1");
                            addEvidenceName.setFriendlyName(
                                    iu.getString("WorkflowNormalization.EvidenceFriendlyName"));
                            addEvidenceName.setDescription(
                                    iu.getString("WorkflowNormalization.EvidenceDescription"));
                            addEvidenceName.setRegex(".+");
                            configurationOperation.parameters.add(addEvidenceName);
                        }
                    }
                    // Closes the div opened for this operation's log entry.
                    normalizationHtmlLog.append("</div></br></br>");
                }
            }
            // Use-case operations are rewritten whenever they are not predefined, with no check of
            // their disabled state.
            if (operation instanceof UseCaseOperation) {
                UseCaseOperation useCaseOperation =
                        (UseCaseOperation) operation;
                if (useCaseOperation.predefined == false) {
                    if (scriptLogOperation == null) {
                        normalizationPerformed = true;
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    if (configurationOperation == null) {
                        normalizationPerformed = true;
                        messageLines.add("\n\n" + iu.getString(
                                "WorkflowNormalization.InterractivePromptsNormalized"));
                        configurationOperation = insertConfigurationOperation(
                                normalizationHtmlLog, normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    useCaseOperation.predefined = true;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " +
                            operation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" + iu.getString(
                            "WorkflowNormalization.ChangedToPredefined") + "</li>");
                    normalizationPlainTextLog.add("#" + (i + 1 + insertedOperationsCount) + " " +
                            operation.getName() + ": " +
                            iu.getString("WorkflowNormalization.ChangedToPredefined"));
                    // Case Location
                    if (useCaseOperation.caseLocation == null ||
                            useCaseOperation.caseLocation.length() == 0) {
                        // An empty case location becomes {use_case_location}, backed by one shared
                        // parameter that all such operations use.
                        normalizationHtmlLog.append("<li>" + iu.getFormattedString(
                                "WorkflowNormalization.CaseLocationMessage", "{use_case_location}") + "</li>");
                        normalizationPlainTextLog.add("\t" + iu.getFormattedString(
                                "WorkflowNormalization.CaseLocationMessage", "{use_case_location}"));
                        useCaseOperation.caseLocation = "{use_case_location}";
                        if (useCaseLocation == null) {
                            useCaseLocation = new StaticParameter();
                            useCaseLocation.setName("{use_case_location}");
                            useCaseLocation.setFriendlyName(
                                    iu.getString("WorkflowNormalization.CaseLocationFriendlyName"));
                            useCaseLocation.setDescription(
                                    iu.getString("WorkflowNormalization.CaseLocationDescription"));
                            useCaseLocation.setRegex(".+");
                            configurationOperation.parameters.add(useCaseLocation);
                        }
                    }
                    normalizationHtmlLog.append("</div></br></br>");
                }
            }
            // Turning the interactive flag off needs no parameter, so only the log script, not a
            // configuration operation, is inserted here.
            if (operation instanceof DetectAndAssignCustodiansOperation) {
                DetectAndAssignCustodiansOperation detectAndAssignCustodiansOperation =
                        (DetectAndAssignCustodiansOperation) operation;
                if (detectAndAssignCustodiansOperation.interactiveAssignment) {
                    if (scriptLogOperation == null) {
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    normalizationPerformed = true;
                    messageLines.add("\n\n" + iu.getString(
                            "WorkflowNormalization.InterractivePromptsNormalized"));
                    detectAndAssignCustodiansOperation.interactiveAssignment =
                            false;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " " +
                            operation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" +
                            iu.getString("WorkflowNormalization.DisabledManualInteractiveAssignment") + "</li>");
                    normalizationHtmlLog.append("</div></br></br>");
                    normalizationPlainTextLog.add("#" + (i + 1
                            + insertedOperationsCount) + " " + operation.getName() + ": "
                            + iu.getString("WorkflowNormalization.DisabledManualInteractiveAssignment"));
                }
            }
            // Numbering is no longer asked for at run time; the operation keeps its stored
            // numbering settings.
            if (operation instanceof AddToProductionSetOperation) {
                AddToProductionSetOperation addToProductionSetOperation =
                        (AddToProductionSetOperation) operation;
                if (addToProductionSetOperation.promptForNumberingAtExecution) {
                    if (scriptLogOperation == null) {
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    normalizationPerformed = true;
                    messageLines.add("\n\n" + iu.getString(
                            "WorkflowNormalization.InterractivePromptsNormalized"));
                    addToProductionSetOperation.promptForNumberingAtExecution =
                            false;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 +
                            insertedOperationsCount) + " " +
                            operation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" +
                            iu.getString("WorkflowNormalization.DisabledPromptForNumberingAtExecution") + "</li>");
                    normalizationHtmlLog.append("</div></br></br>");
                    normalizationPlainTextLog.add("#" + (i + 1
                            + insertedOperationsCount) + " " + operation.getName() + ": "
                            + iu.getString("WorkflowNormalization.DisabledPromptForNumberingAtExecution"));
                }
            }
            // Each enabled close operation is switched to disabled and logged; unlike the other
            // branches, no summary message line is added.
            if (operation instanceof CloseNuixOperation
                    && !operation.disabled) {
                CloseNuixOperation closeNuixOperation =
                        (CloseNuixOperation) operation;
                if (!closeNuixOperation.disabled) {
                    if (scriptLogOperation == null) {
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    normalizationPerformed = true;
                    closeNuixOperation.disabled = true;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " "
                            + operation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" +
                            iu.getString("WorkflowNormalization.DisabledOperation") + "</li>");
                    normalizationHtmlLog.append("</div></br></br>");
                    normalizationPlainTextLog.add("#" + (i + 1 + insertedOperationsCount) + " " + operation.getName()
                            + ": " + iu.getString("WorkflowNormalization.DisabledOperation"));
                }
            }
            // The notification is switched to non-interactive, with a log entry and the shared
            // prompts-normalized message.
            if (operation instanceof NotifyOperation) {
                NotifyOperation notifyOperation = (NotifyOperation) operation;
                if (notifyOperation.interactive) {
                    if (scriptLogOperation == null) {
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    normalizationPerformed = true;
                    messageLines.add("\n\n" + iu.getString(
                            "WorkflowNormalization.InterractivePromptsNormalized"));
                    notifyOperation.interactive = false;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 +
                            insertedOperationsCount) + " " +
                            operation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" +
                            iu.getString("WorkflowNormalization.DisabledInteractiveNotification") + "</li>");
                    normalizationHtmlLog.append("</div></br></br>");
                    normalizationPlainTextLog.add("#" + (i + 1
                            + insertedOperationsCount) + " " + operation.getName() + ": "
                            + iu.getString("WorkflowNormalization.DisabledInteractiveNotification"));
                }
            }
            // Connection operations that carry workspace settings have them moved into a new Set
            // Workspace operation placed right after them.
            if (operation instanceof ConfigureRelativityConnectionOperation) {
                ConfigureRelativityConnectionOperation workspaceOperation =
                        (ConfigureRelativityConnectionOperation) operation;
                // Workspace settings present on the connection operation
                if (workspaceOperation.workspaceIdentifier != null
                        || workspaceOperation.workspaceName != null) {
                    if (scriptLogOperation == null) {
                        scriptLogOperation = insertNormalizationLogOperation(
                                normalizationHtmlLog,
                                normalizationPlainTextLog);
                        insertedOperationsCount++;
                    }
                    // Move the workspace settings into a separate Set Workspace operation
                    RelativitySetWorkspaceOperation configureWorkspaceOperation =
                            new RelativitySetWorkspaceOperation();
                    // Copies identifier type, folder path, create flag, identifier and disabled
                    // state, so a disabled connection yields a disabled workspace operation;
                    // workspaceName is only cleared on the connection.
                    configureWorkspaceOperation.workspaceIdentifierType = workspaceOperation.workspaceIdentifierType;
                    configureWorkspaceOperation.folderPath = workspaceOperation.folderPath;
                    configureWorkspaceOperation.createPathIfNotExists = workspaceOperation.createPathIfNotExists;
                    configureWorkspaceOperation.workspaceIdentifier = workspaceOperation.workspaceIdentifier;
                    configureWorkspaceOperation.disabled = workspaceOperation.disabled;
                    workspaceOperation.workspaceName = null;
                    workspaceOperation.workspaceIdentifier = null;
                    workspaceOperation.workspaceIdentifierType = null;
                    workspaceOperation.folderPath = null;
                    workspaceOperation.createPathIfNotExists = null;
                    // The connection's live index is i + insertedOperationsCount, so this inserts
                    // directly after it; after the increment, i + 1 + insertedOperationsCount is
                    // the new operation's 1-based position, e.g. i = 0 with count 1 inserts at
                    // index 2 and logs #3.
                    this.operations.add(i + 1 + insertedOperationsCount, configureWorkspaceOperation);
                    insertedOperationsCount++;
                    normalizationHtmlLog.append("<div><b>#" + (i + 1 + insertedOperationsCount) + " "
                            + configureWorkspaceOperation.getName() + "</b>: ");
                    normalizationHtmlLog.append("<li>" + iu.getString(
                            "WorkflowNormalization.SetRelativityWorkspaceInsert") + "</li>");
                    normalizationHtmlLog.append("</div></br></br>");
                    normalizationPlainTextLog.add("#" + (i + 1 + insertedOperationsCount) + " " +
                            configureWorkspaceOperation.getName() + ": " +
                            iu.getString("WorkflowNormalization.SetRelativityWorkspaceInsert"));
                    normalizationPerformed = true;
                    messageLines.add("\n\n" + iu.getString("WorkflowNormalization.RelativityNormalization"));
                }
            }
        }
        // scriptLogOperation is non-null here: every branch that can set normalizationPerformed
        // either inserts the log script first or runs only once an earlier branch already did.
        if (normalizationPerformed) {
            LOGGER.info(String.join("", messageLines));
            StringBuilder code = new StringBuilder();
            // The generated ECMAScript first logs the joined summary as a single line, with
            // newlines turned into spaces and each double space collapsed once, then adds one log
            // call per plain-text entry.
            code.append("workflowExecution.logInfo(\"" +
                    String.join("", messageLines).replace("\n", " ").replace("  ", " ") + "\")\n");
            for (String line : normalizationPlainTextLog) {
                // Double quotes in entries become spaces so they cannot close the string literal
                // in the generated script.
                code.append("workflowExecution.log(\"" + line.replace("\"", " ") +  "\")\n");
                LOGGER.info(line);
            }
            scriptLogOperation.scriptCode = code.toString();
            scriptLogOperation.scriptType = ScriptType.ECMA_SCRIPT;
        }
        return normalizationPerformed;
    }

    /**
     * Returns the workflow XML with original operation states dropped and with the values of
     * masked or protected parameters removed. Input goes through fromXml, so opaque content is
     * accepted, and output comes from toXml as plain XML; null input returns null, and an
     * IOException while parsing or writing is logged and also yields null.
     */
    public static String getWorkflowClearedSensitiveValues(String workflowXml) {
        if (workflowXml != null) {
            try {
                Workflow workflow = fromXml(workflowXml);

                for (Operation operation : workflow.operations) {
                    if (operation.getOriginalState() != null) {
                        operation.setOriginalState(null);
                    }
                    if (operation instanceof ConfigurationOperation) {
                        ConfigurationOperation configurationOperation = (ConfigurationOperation) operation;
                        for (StaticParameter parameter : configurationOperation.parameters) {
                            // A value is cleared only when the parameter is masked or protected
                            // and its protected value is non-empty; all other parameters keep
                            // their values.
                            if (parameter.isMasked() || parameter.isProtected()) {
                                String value = parameter.getProtectedValue();
                                if (value != null && value.length() > 0) {
                                    parameter.setValue(null);
                                }
                            }
                        }
                    }
                }

                // Re-serializing also writes any timestamp that fromXml filled with the current
                // time when the input had none.
                workflowXml = workflow.toXml();

            } catch (IOException e) {
                LOGGER.error("Cannot deserialize workflow XML", e);
                workflowXml = null;
            }
        }
        return workflowXml;
    }
}
