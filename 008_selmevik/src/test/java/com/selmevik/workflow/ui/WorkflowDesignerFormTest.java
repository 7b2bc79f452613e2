/*
 * Saves an empty workflow file, has DesignerFormScenario edit that file on screen, and then reads
 * it back through the core Workflow class. The test expects exactly one TagItemsOperation, with
 * the tag "Reviewed|Hot" and the scope "kind:email".
 */
package com.selmevik.workflow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.workflow.Workflow;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowDesignerFormTest {

    @Test
    void designerAddsAnOperationEditsItsOptionsAndSavesAWorkflowTheCoreReadsBack(@TempDir Path dir) throws Exception {
        String file = dir.resolve("designed.rfn").toString();
        // The file starts with zero operations, so the single operation found afterwards must have
        // come from the designer.
        new Workflow("designed").saveToFile(file);

        assertEquals(0, OnScreen.run(DesignerFormScenario.class, file));

        Workflow workflow = Workflow.fromFile(file);
        assertEquals(1, workflow.operations.size());
        TagItemsOperation operation = (TagItemsOperation) workflow.operations.get(0);
        assertEquals("Reviewed|Hot", operation.tagName);
        assertEquals("kind:email", operation.scope);
    }
}
