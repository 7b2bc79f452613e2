/*
 * Builds one ExecutionContext for all tests and registers five static parameters: a chain of three
 * nested ones, one that refers to itself, and one whose value is protected. The tests check three
 * rules of evalParameters: it substitutes until the text stops changing and leaves unknown names
 * as they are; a value that keeps growing ends in RecursiveParameterException; the protected value
 * is masked unless evalProtectedParameter reads it.
 */
package com.selmevik.workflow.core.nuix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.exceptions.RecursiveParameterException;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameter evaluation rules of ExecutionContext: nested values, the nesting limit and
 * protected values.
 */
class ExecutionContextParametersTest {

    /**
     * Static and built once before all tests; no test adds or changes parameters, so the tests can
     * run in any order.
     */
    private static ExecutionContext context;

    @BeforeAll
    static void setUp() throws Exception {
        // User options live in Java preferences; keep them out of the user's own.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        context = new ExecutionContext(null, null, null, null, "9.10.0", false);
        // Traced: {outer} becomes {inner}-x, then {base}y-x, then by-x, after which nothing
        // changes.
        context.getExecutionCustomParameters().put(new StaticParameter("{outer}", "{inner}-x"));
        context.getExecutionCustomParameters().put(new StaticParameter("{inner}", "{base}y"));
        context.getExecutionCustomParameters().put(new StaticParameter("{base}", "b"));
        // Each pass adds another pair of brackets, ({loop}) then (({loop})), so the text never
        // settles and the nesting limit is reached.
        context.getExecutionCustomParameters().put(new StaticParameter("{loop}", "({loop})"));
        context.getExecutionCustomParameters().put(new StaticParameter("{db_password}", "s3cret"));
    }

    @Test
    void nestedParametersAreResolvedUntilNothingChanges() throws Exception {
        assertEquals("path/by-x/{unknown}", context.evalParameters("path/{outer}/{unknown}", null));
    }

    @Test
    void parametersThatNeverSettleHitTheNestingLimit() {
        assertThrows(RecursiveParameterException.class, () -> context.evalParameters("{loop}", null));
    }

    @Test
    void protectedValuesAreMaskedUnlessReadAsProtected() throws Exception {
        // The mask has ten asterisks while the stored value is shorter, so the masked text does
        // not give away the value's length.
        assertEquals("user:**********", context.evalParameters("user:{db_password}", null));
        assertEquals("s3cret", context.evalProtectedParameter("{db_password}"));
    }
}
