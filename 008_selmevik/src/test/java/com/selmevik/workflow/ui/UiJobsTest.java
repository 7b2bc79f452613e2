/*
 * These tests drive UiJobScenario's named jobs ("D1", "E2", "Q1", "L2" and the rest) on screen
 * through OnScreen.run, and check what each job leaves behind. Each test first writes its input
 * into the temporary folder: workflow files saved with Workflow.saveToFile, CSV files, or a folder
 * of evidence. It then passes the folder's path to the job and requires exit code 0. Afterwards it
 * reads back the files the job saved. For the execution jobs it also reopens the case on disk and
 * searches it for tagged items. useCase() has to run before the job, because it is what creates
 * the case that the workflow's UseCaseOperation opens.
 */
package com.selmevik.workflow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceLoadItemsOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.Workflow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.Utilities;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The designer's, the execution window's, the quick run's and the licence form's jobs, each run by UiJobScenario. */
class UiJobsTest {

    /**
     * JUnit gives each test a fresh folder. The job receives this path and the helpers resolve
     * file names against it, so both sides agree on names such as "new.rfn", "diff.html" and
     * "state.rws".
     */
    @TempDir
    Path dir;

    @Test
    void newDiscardsTheUnsavedWorkflowAndSaveAsWritesTheNewOne() throws Exception {
        // Nothing is written before the job runs, so new.rfn can only exist if the job saved it,
        // and the check expects that saved workflow to have no operations.
        run("D1");
        Workflow workflow = Workflow.fromFile(dir.resolve("new.rfn").toString());
        assertEquals(0, workflow.operations.size());
    }

    @Test
    void openShowsThePlainXmlWorkflow() throws Exception {
        workflow("a.rfn", tag("A"));
        // The check confirms that saveToFile wrote XML text, since the first character is "<",
        // before the job opens the file.
        assertTrue(Files.readString(dir.resolve("a.rfn")).startsWith("<"));
        run("D2");
    }

    @Test
    void openAppendPutsTheFilesOperationsAfterTheCurrentOnes() throws Exception {
        workflow("a.rfn", tag("A"));
        workflow("b.rfn", tag("B"));
        run("D3");
        // Afterwards a.rfn must hold a's own operation first and then b's. This means the job
        // saved the combined workflow back into a.rfn.
        assertEquals(List.of("A", "B"), tags("a.rfn"));
    }

    @Test
    void compareWritesAnHtmlDiff() throws Exception {
        workflow("a.rfn", tag("A"));
        workflow("b.rfn", tag("Bravo"));
        run("D4");
        // "Bravo" appears only in b.rfn, so finding it in diff.html shows that the second file's
        // content reached the diff.
        assertTrue(Files.readString(dir.resolve("diff.html")).contains("Bravo"));
    }

    @Test
    void saveWorkflowReportWritesHtml() throws Exception {
        workflow("a.rfn", tag("Alpha"));
        run("D6");
        assertTrue(Files.readString(dir.resolve("report.html")).contains("Alpha"));
    }

    @Test
    void switchToExecutionOpensTheSameWorkflow() throws Exception {
        workflow("a.rfn", tag("A"));
        // Only the job's exit code is checked here, so any check of what is shown belongs to the
        // job itself.
        run("D7");
    }

    @Test
    void notesTypedInTheEditorAreSaved() throws Exception {
        workflow("a.rfn", tag("A"));
        run("D10");
        assertEquals("check twice", Workflow.fromFile(dir.resolve("a.rfn").toString()).operations.get(0).notes);
    }

    @Test
    void copyPasteAndCutMoveOperations() throws Exception {
        workflow("abc.rfn", tag("A"), tag("B"), tag("C"));
        run("D11");
        // The workflow starts as A, B, C and must end as A, C, A. tags() compares only tag names,
        // so every operation left in the file must still be a TagItemsOperation.
        assertEquals(List.of("A", "C", "A"), tags("abc.rfn"));
    }

    @Test
    void moveToTopAndRemove() throws Exception {
        workflow("abc.rfn", tag("A"), tag("B"), tag("C"));
        run("D12");
        // The workflow starts as A, B, C and must end as C, B, with one operation fewer.
        assertEquals(List.of("C", "B"), tags("abc.rfn"));
    }

    @Test
    void disableSkippableAndSoftFailAreSaved() throws Exception {
        workflow("abc.rfn", tag("A"), tag("B"), tag("C"));
        run("D13");
        List<Operation> operations = Workflow.fromFile(dir.resolve("abc.rfn").toString()).operations;
        // The flags are checked per position: 0 is disabled and not skippable, 1 is skippable and
        // not disabled. The softFail of 2 is compared to Boolean.TRUE, so a null value fails the
        // test.
        assertTrue(operations.get(0).disabled && !operations.get(0).skippable);
        assertTrue(operations.get(1).skippable && !operations.get(1).disabled);
        assertEquals(Boolean.TRUE, operations.get(2).softFail);
    }

    @Test
    void configurationParametersLoadFromCsv() throws Exception {
        workflow("empty.rfn");
        // The CSV has a header row and then one parameter, {client} = Acme. The workflow starts
        // empty, so operation 0 can only be the ConfigurationOperation the job added.
        Files.writeString(dir.resolve("parameters.csv"), "Name,Value\n{client},Acme\n");
        run("D15");
        ConfigurationOperation configuration = (ConfigurationOperation) Workflow.fromFile(dir.resolve("empty.rfn").toString()).operations.get(0);
        assertTrue(configuration.parameters.stream().anyMatch(p -> p.getName().equals("{client}") && p.getValue().equals("Acme")));
    }

    @Test
    void untickingPersistParametersIsSaved() throws Exception {
        ConfigurationOperation configuration = new ConfigurationOperation();
        // The flag starts as true, so reading false after the job shows that the job's change was
        // saved.
        configuration.persistParameters = true;
        workflow("persist.rfn", configuration);
        run("D15b");
        assertFalse(((ConfigurationOperation) Workflow.fromFile(dir.resolve("persist.rfn").toString()).operations.get(0)).persistParameters);
    }

    @Test
    void evidenceRepositoryEditorShowsTheStoredLanguageAndCountry() throws Exception {
        AddEvidenceRepositoryOperation repository = new AddEvidenceRepositoryOperation();
        // The language and country are stored before the job runs, and only the exit code is
        // checked, so the job itself must compare what its editor shows.
        repository.sourceLanguageLocale = "ja";
        repository.sourceLocalCountry = "JP";
        workflow("repository.rfn", repository);
        run("D15c");
    }

    @Test
    void brainspaceEditorRefreshKeepsTheStoredTagFailedItemsFlag() throws Exception {
        workflow("brainspace.rfn", new BrainspaceLoadItemsOperation());
        run("D15d");
    }

    @Test
    void optionsLoadPlaceholdersFromCsv() throws Exception {
        // No workflow file is written for this job, and this CSV's header row is in lower case.
        Files.writeString(dir.resolve("placeholders.csv"), "name,value\n{matter},Acme\n");
        run("D16");
    }

    @Test
    void executionRunsTheOpenedWorkflowOnTheCase() throws Exception {
        Path evidence = evidence();
        // The order matters: the case is opened first, the two files are added, and then
        // everything found is tagged "Reviewed".
        workflow("run.rfn", useCase(), addEvidence(evidence), tag("Reviewed"));
        run("E2");
        // tagged() keeps only the .txt names and sorts them, so the container and folder items do
        // not change the expected list.
        assertEquals(List.of("a.txt", "b.txt"), tagged("Reviewed"));
    }

    @Test
    void pauseSavesTheStateThatReopensAndResumes() throws Exception {
        Path evidence = evidence();
        // The three-second sleep comes first, so the run is still busy when E4 pauses it. The
        // state file it writes must not be empty, and E5 must finish the remaining operations from
        // that state.
        workflow("slow.rfn", sleep(3, false), useCase(), addEvidence(evidence), tag("Resumed"));
        run("E4");
        assertTrue(Files.size(dir.resolve("state.rws")) > 0);
        run("E5");
        assertEquals(List.of("a.txt", "b.txt"), tagged("Resumed"));
    }

    @Test
    void skipMovesPastTheOperationAndStopEndsTheRun() throws Exception {
        Path evidence = evidence();
        // Only the first 60-second sleep is skippable; the last one is not.
        workflow("skip.rfn", useCase(), sleep(60, true), addEvidence(evidence), tag("Skipped"), sleep(60, false));
        long start = System.currentTimeMillis();
        run("E6");
        // Either sleep running to its end would take at least 60 s. Staying under that, while the
        // tag between them is still applied, shows that the first sleep was skipped and the run
        // ended during the last one.
        assertTrue(System.currentTimeMillis() - start < 60_000);
        assertEquals(List.of("a.txt", "b.txt"), tagged("Skipped"));
    }

    @Test
    void quickRunTagsTheOpenCase() throws Exception {
        // The evidence files are written but no case is created, and only the exit code is
        // checked.
        evidence();
        run("Q1");
    }

    @Test
    void licenceFileWithABadSignatureIsRefused() throws Exception {
        run("L2");
    }

    @Test
    void licenceCredentialsAreRefusedByTheLicenceServer() throws Exception {
        run("L3");
        // refused.log must record an HTTP request line for /server/license, so the job did contact
        // a licence server.
        assertTrue(Files.readString(dir.resolve("refused.log")).contains("GET /server/license"));
    }

    private void run(String job) throws Exception {
        // OnScreen.run returns an int, and 0 counts as success for every job.
        assertEquals(0, OnScreen.run(UiJobScenario.class, job, dir.toString()));
    }

    /**
     * The file name doubles as the workflow's name. With no operations, as for empty.rfn, an empty
     * workflow is saved.
     */
    private void workflow(String name, Operation... operations) throws Exception {
        Workflow workflow = new Workflow(name);
        workflow.operations.addAll(List.of(operations));
        workflow.saveToFile(dir.resolve(name).toString());
    }

    private List<String> tags(String name) throws Exception {
        // Every operation is cast to TagItemsOperation, so a file holding any other kind of
        // operation throws ClassCastException here.
        return Workflow.fromFile(dir.resolve(name).toString()).operations.stream().map(o -> ((TagItemsOperation) o).tagName).collect(Collectors.toList());
    }

    private static TagItemsOperation tag(String name) {
        TagItemsOperation operation = new TagItemsOperation();
        operation.tagName = name;
        return operation;
    }

    private static RunExternalApplicationOperation sleep(int seconds, boolean skippable) {
        RunExternalApplicationOperation operation = new RunExternalApplicationOperation();
        // /bin/sleep is run with the number of seconds as its only argument, so these tests need a
        // host that has that program.
        operation.applicationLocation = "/bin/sleep";
        operation.applicationArguments = String.valueOf(seconds);
        operation.skippable = skippable;
        return operation;
    }

    private Path evidence() throws Exception {
        // createDirectories does not fail if the folder already exists. The two files give the
        // case exactly two .txt items, a.txt and b.txt.
        Path evidence = Files.createDirectories(dir.resolve("evidence"));
        Files.writeString(evidence.resolve("a.txt"), "alpha");
        Files.writeString(evidence.resolve("b.txt"), "beta");
        return evidence;
    }

    private UseCaseOperation useCase() throws Exception {
        // The case is created at dir/case and closed at once. The workflow's operation then opens
        // that same location with Method.OPEN.
        engine().getCaseFactory().create(dir.resolve("case").toFile(), Map.of("name", "case")).close();
        UseCaseOperation operation = new UseCaseOperation();
        operation.caseLocation = dir.resolve("case").toString();
        operation.method = Method.OPEN;
        return operation;
    }

    private static AddEvidenceOperation addEvidence(Path evidence) {
        AddEvidenceOperation operation = new AddEvidenceOperation();
        operation.source = evidence.toString();
        return operation;
    }

    /** The names of the case's files (not containers or folders) that carry the tag. */
    private List<String> tagged(String tag) throws Exception {
        Case nuixCase = engine().getCaseFactory().open(dir.resolve("case").toFile());
        try {
            // The search is "tag:" plus the tag name, keeping only names ending in ".txt", sorted.
            // For example, tagging the evidence folder gives ["a.txt", "b.txt"].
            return nuixCase.search("tag:" + tag).stream().map(i -> i.getName()).filter(n -> n.endsWith(".txt")).sorted().collect(Collectors.toList());
        } finally {
            // The case is closed in finally, so it is released even when the search throws.
            nuixCase.close();
        }
    }

    private static Utilities engine() throws Exception {
        // Each call builds a new engine and acquires the first licence found. If none is
        // available, iterator().next() throws NoSuchElementException.
        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        engine.getLicensor().findAvailableLicences(new HashMap<>()).iterator().next().acquire(new HashMap<>());
        return engine.getUtilities();
    }
}
