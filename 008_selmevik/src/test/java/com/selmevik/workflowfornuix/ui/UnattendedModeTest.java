/*
 * Runs a saved workflow file through MainUi as its host would. The file's path goes in the system
 * property selmevik.workflow.file, and a licence factory is placed into NuixLicenceFactory's
 * static field "instance" by reflection. The workflow opens the host's case, adds two files as
 * evidence and tags what it added. The assertions run right after the MainUi constructor returns,
 * so they rely on the run finishing within that call. With WORKFLOW and SCHEDULER licensed every
 * item is tagged; with WORKFLOW alone the case stays empty. clear() resets both the property and
 * the factory after every test.
 */
package com.selmevik.workflowfornuix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.Item;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnattendedModeTest {

    @AfterEach
    void clear() throws Exception {
        // JUnit runs this after each test, pass or fail, so neither the workflow path nor the
        // injected factory carries over into later tests in the same JVM.
        System.clearProperty("selmevik.workflow.file");
        licenceFactory(null);
    }

    @Test
    void unattendedModeRunsTheWorkflowFileOnTheHostCase(@TempDir Path dir) throws Exception {
        Case nuixCase = runUnattended(dir, ModuleType.WORKFLOW, ModuleType.SCHEDULER);

        // Every item of the added evidence (the container, its folder and both files) is tagged.
        List<String> tagged = nuixCase.search("tag:Reviewed").stream().map(Item::getName).collect(Collectors.toList());
        // "*" matches every item, so equal counts mean the container, its folder and both files
        // were all tagged.
        assertEquals(nuixCase.search("*").size(), tagged.size());
        assertTrue(tagged.containsAll(List.of("a.txt", "b.txt")), tagged.toString());
        nuixCase.close();
    }

    @Test
    void unattendedModeRunsNothingWithoutTheSchedulerModule(@TempDir Path dir) throws Exception {
        Case nuixCase = runUnattended(dir, ModuleType.WORKFLOW);

        // Not even the evidence was added, so none of the workflow's operations ran, not just the
        // tagging.
        assertEquals(0, nuixCase.search("*").size());
        nuixCase.close();
    }

    /**
     * Plays the host with a licensed stand-in engine and a new case, and runs a workflow file that
     * opens that case, adds a folder of two files as evidence and tags the evidence's items.
     */
    private static Case runUnattended(Path dir, ModuleType... licensedModules) throws Exception {
        Path evidence = Files.createDirectories(dir.resolve("evidence"));
        Files.writeString(evidence.resolve("a.txt"), "alpha");
        Files.writeString(evidence.resolve("b.txt"), "beta");

        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        engine.getLicensor().findAvailableLicences(new HashMap<>()).iterator().next().acquire(new HashMap<>());
        // The case stays open and is passed to MainUi, then returned. Each caller closes it after
        // its assertions.
        Case nuixCase = engine.getUtilities().getCaseFactory().create(dir.resolve("case").toFile(), Map.of("name", "case"));

        UseCaseOperation useCase = new UseCaseOperation();
        // The absolute path makes the workflow open the very case that MainUi was given.
        useCase.caseLocation = nuixCase.getLocation().getAbsolutePath();
        useCase.method = Method.OPEN;
        AddEvidenceOperation addEvidence = new AddEvidenceOperation();
        addEvidence.source = evidence.toString();
        TagItemsOperation tagItems = new TagItemsOperation();
        tagItems.tagName = "Reviewed";
        Workflow workflow = new Workflow("unattended");
        workflow.operations.add(useCase);
        workflow.operations.add(addEvidence);
        workflow.operations.add(tagItems);
        Path file = dir.resolve("unattended.rfn");
        workflow.saveToFile(file.toString());

        // Both the property and the licence factory must be set before MainUi is constructed,
        // since the run happens during construction.
        System.setProperty("selmevik.workflow.file", file.toString());
        licenceFactory(licensedFor(licensedModules));
        new MainUi(nuixCase, null, engine.getUtilities(), engine.getVersion(), 4);
        return nuixCase;
    }

    /** Hands the UI a licence state directly, in place of a deployed licence. */
    private static NuixLicenceFactory licensedFor(ModuleType... modules) {
        LicenceInfo licenceInfo = new LicenceInfo();
        licenceInfo.setEdition(Edition.ENTERPRISE);
        // EnumSet.of(first, rest...) needs at least one module; an empty call throws
        // ArrayIndexOutOfBoundsException. Repeating modules[0] is harmless: (WORKFLOW, SCHEDULER)
        // gives {WORKFLOW, SCHEDULER}.
        licenceInfo.setModules(EnumSet.of(modules[0], modules));
        return new NuixLicenceFactory() {
            @Override
            public LicenceInfo getDeployedLicenceInfo() {
                return licenceInfo;
            }

            @Override
            public String getLicenceErrorMessage() {
                return null;
            }

            @Override
            public Credentials getCredentials() {
                return new Credentials();
            }
        };
    }

    private static void licenceFactory(NuixLicenceFactory factory) throws Exception {
        // The field is static, so set takes null as its receiver, and setAccessible is needed to
        // write the private field.
        Field instance = NuixLicenceFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, factory);
    }
}
