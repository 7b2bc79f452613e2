/*
 * Three JUnit tests drive the workflow engine. The first writes two text files and an XML workflow
 * with three operations: use a case, add evidence, tag items. It checks that saving and reloading
 * keeps each operation's serialized form. It then runs the workflow on an engine built from
 * GlobalContainerFactory, polls until the run has ended, and reopens the case to read the tags
 * back. The second runs a workflow whose only operation has no implementation and expects ERROR.
 * The third checks when rendered options show the processing profile name.
 */
package com.selmevik.workflow.core.execution.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.PrintableOption;
import com.selmevik.automate.utils.workflow.WorkflowFileFormat;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.SerializerFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuix.Case;
import nuix.Item;
import nuix.Utilities;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plain-XML workflow is loaded, saved and reopened, then run on a case of the Nuix stand-in as
 * the engine runs it.
 */
class WorkflowRunTest {

    /**
     * JUnit gives each test method its own fresh directory, so the case, evidence, workflow files
     * and preferences of one test never meet those of another.
     */
    @TempDir
    Path temp;

    @Test
    void workflowLoadsRunsToTheEndAndSavesTheSameOperations() throws Exception {
        // User preferences are redirected into this test's temp folder, so anything the run stores
        // as options stays out of the real user root.
        System.setProperty("java.util.prefs.userRoot", Files.createDirectories(temp.resolve("prefs")).toString());
        Path evidence = Files.createDirectories(temp.resolve("evidence"));
        Files.writeString(evidence.resolve("memo.txt"), "quarterly figures");
        Files.writeString(evidence.resolve("notes.txt"), "meeting notes");
        Path workflowFile = temp.resolve("test.rfn");
        // The operations are listed in the order the run needs them: the case is opened or
        // created, the evidence folder is added into it, and only then are items tagged.
        Files.writeString(workflowFile, "<workflow>\n"
                + "  <name>Load and tag</name>\n"
                + "  <operations>\n"
                + "    <useCase><caseLocation>" + temp.resolve("case") + "</caseLocation><method>OPEN_CREATE</method><timeZoneId>UTC</timeZoneId></useCase>\n"
                + "    <addEvidence><evidenceName>Evidence 1</evidenceName><source>" + evidence + "</source>"
                + "<sourceScope>PATH_CONTENTS</sourceScope><timeZoneId>UTC</timeZoneId><sourceEncoding>UTF-8</sourceEncoding></addEvidence>\n"
                + "    <tagItems><tagName>Loaded</tagName></tagItems>\n"
                + "  </operations>\n"
                + "</workflow>\n", StandardCharsets.UTF_8);

        Workflow loaded = Workflow.fromFile(workflowFile.toString());
        // One operation per child of the operations element, so a parser that dropped or merged an
        // element would fail here.
        assertEquals(3, loaded.operations.size());
        Path saved = temp.resolve("saved.rfn");
        loaded.saveToFile(saved.toString(), WorkflowFileFormat.XML);
        Workflow workflow = Workflow.fromFile(saved.toString());
        // Lists are compared element by element, so both a lost or changed field and a change in
        // operation order make the assertion fail.
        assertEquals(operationsXml(loaded), operationsXml(workflow));

        // The engine is built with an empty settings map. Its utilities go into the context so the
        // run can create and open the case; the second test passes null instead, since its
        // operation needs no case.
        Utilities utilities = GlobalContainerFactory.newContainer().newEngine(new HashMap<>()).getUtilities();
        ExecutionContext context = new ExecutionContext(null, null, null, utilities, "9.10.0", false);
        WorkflowExecution execution = new WorkflowExecution(context);
        execution.openWorkflow(workflow);
        // The run may still be going when this returns, so the loop below polls instead of
        // asserting at once.
        execution.runWorkflow(true);
        // Timing out after 60 seconds does not fail the test by itself; the assertions below then
        // report whatever state was reached.
        long deadline = System.currentTimeMillis() + 60_000;
        // The run is FINISHED before it closes its case.
        while ((execution.getExecutionState() == ExecutionState.RUNNING || context.nuixCase != null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }

        assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
        for (Operation operation : execution.getWorkflow().operations) {
            // The operation name is the failure message, so a failed run shows which step did not
            // finish.
            assertEquals(ExecutionState.FINISHED, operation.executionState, operation.getName());
        }
        // The run closes its case at the end; the tags are read back from the case folder.
        Case nuixCase = utilities.getCaseFactory().open(temp.resolve("case").toFile());
        Set<String> tagged = new HashSet<>();
        for (Item item : nuixCase.search("tag:Loaded")) {
            tagged.add(item.getName());
        }
        // The case is closed before the assertion, so a failing check still leaves the case folder
        // closed.
        nuixCase.close();
        // containsAll allows other items to carry the tag as well; only the two written files must
        // be among them.
        assertTrue(tagged.containsAll(List.of("memo.txt", "notes.txt")), tagged.toString());
    }

    @Test
    void operationWithoutImplementationStopsTheRunInsteadOfHanging() throws Exception {
        System.setProperty("java.util.prefs.userRoot", Files.createDirectories(temp.resolve("prefs")).toString());
        Workflow workflow = new Workflow("Unimplemented");
        // This single operation is the whole workflow, so its failure decides the run's state.
        workflow.operations.add(new UnimplementedOperation());
        WorkflowExecution execution = new WorkflowExecution(new ExecutionContext(null, null, null, null, "9.10.0", false));
        execution.openWorkflow(workflow);
        // Unlike the first test, the states are asserted right after this call, with no polling.
        execution.runWorkflow(true);

        assertEquals(ExecutionState.ERROR, execution.getExecutionState());
        assertEquals(ExecutionState.ERROR, workflow.operations.get(0).executionState);
    }

    @Test
    void processingProfileNameIsShownOnlyWhenAProcessingProfileIsUsed() {
        ConfigurationOperation operation = new ConfigurationOperation();
        operation.processingProfileName = "Fast processing";

        List<PrintableOption> options = WorkflowRenderer.getOperationPrintableOptions(operation, false);
        assertFalse(options.stream().anyMatch(option -> "Fast processing".equals(option.getValue())), options.toString());

        // Only this flag changes between the two renderings, so it alone decides whether the
        // profile name appears.
        operation.useProcessingProfile = true;
        options = WorkflowRenderer.getOperationPrintableOptions(operation, false);
        assertTrue(options.stream().anyMatch(option -> "Fast processing".equals(option.getValue())), options.toString());
    }

    /** An operation with no UnimplementedOperationImplementation class beside it. */
    public static class UnimplementedOperation extends Operation {
        /**
         * The context in this test has no utilities and no case, so the operation is marked as not
         * needing one.
         */
        public UnimplementedOperation() {
            requiresCase = false;
        }

        @Override
        public String getName() {
            return "Unimplemented";
        }

        @Override
        public Set<Feature> getRequiredFeatures() {
            // An empty set, so the operation asks for no features.
            return new HashSet<>();
        }
    }

    /**
     * Serializes each operation with the shared serializer in list order, turning two workflows
     * into lists of strings that can be compared directly.
     */
    private static List<String> operationsXml(Workflow workflow) throws Exception {
        List<String> xml = new ArrayList<>();
        for (Operation operation : workflow.operations) {
            xml.add(SerializerFactory.getSerializer().serialize(operation));
        }
        return xml;
    }
}
