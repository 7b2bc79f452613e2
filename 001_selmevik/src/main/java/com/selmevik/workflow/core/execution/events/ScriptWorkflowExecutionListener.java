/*
 * Loads a Python, JavaScript or Ruby script through javax.script, picking the engine by file
 * extension, and binds the workflow execution, the parameters and version strings into the engine
 * scope. It then compiles the script and runs it once, so that the script can define callback
 * functions. As the workflow runs, state changes, progress and finished operations are passed to
 * the script functions onWorkflowExecutionStateChanged, onWorkflowExecutionProgress and
 * onOperationFinished. Each call gets a WorkflowExecutionProgressEvent built around the operation
 * at the reported position. Script standard output goes to the logger and the workflow log, and
 * error output goes to the workflow log as warnings; the other listener events do nothing.
 */
package com.selmevik.workflow.core.execution.events;

import com.google.common.io.Files;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.ScriptParameters;
import com.selmevik.workflow.core.execution.script.ScriptWorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.LineOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptWorkflowExecutionListener implements WorkflowExecutionListener {
    /**
     * The logger is named after the WorkflowExecutionListener interface, not this class, so its
     * messages appear under that name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionListener.class);

    /**
     * This attribute allows to access selmevik-specific elements of the Workflow Execution, such as
     * Operations
     */
    private ExecutionContext executionContext;

    /**
     * The context of the script engine
     */
    private ScriptContext simpleScriptContext;

    /**
     * The script engine that we use
     */
    private ScriptEngine scriptEngine;

    /**
     * A script wrapper around the Workflow Execution class that handles the script-friendly names for the methods
     */
    private ScriptWorkflowExecution scriptWorkflowExecution;

    /**
     * The Invocable that we use to trigger callbacks
     */
    private Invocable invocable;

    /**
     * A script may define any subset of these three functions, because triggerCallback ignores
     * NoSuchMethodException for one that is missing.
     */
    private final String WORKFLOW_EXECUTION_PROGRESS = "onWorkflowExecutionProgress";
    private final String OPERATION_FINISHED = "onOperationFinished";
    private final String WORKFLOW_EXECUTION_STATE_CHANGED = "onWorkflowExecutionStateChanged";

    /**
     * The order matters: engine choice, context bindings, writers and file name all come before
     * eval, so that the script's top-level code already sees every binding. Construction fails
     * with IllegalArgumentException on an unknown extension, when no engine is registered, or when
     * reading or compiling fails.
     */
    public ScriptWorkflowExecutionListener(String scriptLocation, ExecutionContext executionContext) {
        this.executionContext = executionContext;
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        // The extension is lowercased, so "hook.PY" selects the python engine just as "hook.py"
        // does; the switch below works it out the same way again.
        String fileExtension = Files.getFileExtension(scriptLocation).toLowerCase();
        switch (Files.getFileExtension(scriptLocation).toLowerCase()) {
            case "py":
                scriptEngine = scriptEngineManager.getEngineByName("python");
                break;
            case "js":
                scriptEngine = scriptEngineManager.getEngineByName("ECMAScript");
                break;
            case "rb":
                scriptEngine = scriptEngineManager.getEngineByName("ruby");
                break;
            default:
                throw new IllegalArgumentException("Cannot initialize Workflow Execution script. Unsupported script file extension " + fileExtension);
        }
        // ScriptEngineManager.getEngineByName returns null when no engine with that name is on the
        // classpath, so a known extension can still fail here.
        if (scriptEngine == null) {
            throw new IllegalArgumentException("Cannot initialize Workflow Execution script. No script engine available for extension " + fileExtension);
        }
        // The engine's own default context is modified, so the bindings set below are the ones the
        // compiled script sees when eval runs.
        simpleScriptContext = scriptEngine.getContext();
        simpleScriptContext.setAttribute("SELMEVIK_VERSION", executionContext.getVersion(), ScriptContext.ENGINE_SCOPE);
        // NUIX_VERSION is bound only when executionContext.nuixVersion is non-null, so a script
        // must not assume it exists.
        if (executionContext.nuixVersion != null) {
            simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(),
                    ScriptContext.ENGINE_SCOPE);
        }
        // The same ScriptParameters object is bound under both "parameters" and "$parameters".
        ScriptParameters scriptParameters = new ScriptParameters(executionContext, null);
        simpleScriptContext.setAttribute("parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);
        // One wrapper instance is shared by these four bindings and by every event built in
        // triggerCallback, as both the event source and its workflow execution.
        scriptWorkflowExecution = new ScriptWorkflowExecution(executionContext.workflowExecution);
        simpleScriptContext.setAttribute("workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
        // Each completed output line is logged at info and added to the workflow log with a "> "
        // prefix, so print("done") in a script shows as "> done".
        LineOutputStream lineOutputStream = new LineOutputStream();
        lineOutputStream.addListener(line -> {
            LOGGER.info(line);
            executionContext.workflowExecution.log("> " + line);
        });
        simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));
        // Error output lines go to the workflow log as warnings, without the "> " prefix.
        LineOutputStream lineErrorOutputStream = new LineOutputStream();
        lineErrorOutputStream.addListener(line -> executionContext.workflowExecution.log(line,
                LogLevel.WARNING));
        simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));
        File file = new File(scriptLocation);
        // ScriptEngine.FILENAME holds the absolute path, which engines can use in error messages.
        simpleScriptContext.setAttribute(ScriptEngine.FILENAME, file.getAbsolutePath(), ScriptContext.ENGINE_SCOPE);

        // After all elements of the script context are initialized, we run the script itself
        try {
            LOGGER.info("Initializing execution script");
            // The casts require the selected engine to implement Compilable and, further down,
            // Invocable.
            Compilable compilable = (Compilable) scriptEngine;
            // The file is read with automatic encoding detection, and eval runs the script's top
            // level once, which defines the callback functions.
            CompiledScript compiledCode = compilable.compile(FileUtils.readFileWithAutodetectEncoding(new File(scriptLocation)));
            compiledCode.eval();
            // invocable is only assigned after eval succeeds, and callbacks are made only through
            // it.
            invocable = (Invocable) scriptEngine;
            LOGGER.info("Script initialized successfully");
        } catch (ScriptException | IOException e) {
            // Read and compile failures are wrapped in IllegalArgumentException, so no listener is
            // created for a broken script.
            LOGGER.error("Cannot register script", e);
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

    }

    @Override
    public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

    }

    @Override
    public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
        // -1 stays when the position cannot be read, and triggerCallback then tries the current
        // position again as its fallback.
        int executionPosition = -1;
        try {
            executionPosition = executionContext.workflowExecution.getWorkflowExecutionPosition();
        } catch (Exception exception) {
            // silently ignored
        }
        triggerCallback(executionPosition, WORKFLOW_EXECUTION_STATE_CHANGED);
    }

    @Override
    public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
        // The position given by the event is passed on unchanged, and triggerCallback resolves it
        // to an operation.
        triggerCallback(operationWithProgressPosition, WORKFLOW_EXECUTION_PROGRESS);
    }

    @Override
    public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle,
                                                   String errorMessage, String detailedHtmlErrorMessage, Exception e) {

    }

    @Override
    public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {

    }

    @Override
    public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation,
                                     boolean operationIsLast) {
        // After each finished operation the script first gets a progress callback and then
        // onOperationFinished, both using the current execution position.
        triggerCallback(executionContext.workflowExecution.getWorkflowExecutionPosition(),
                WORKFLOW_EXECUTION_PROGRESS);
        triggerCallback(executionContext.workflowExecution.getWorkflowExecutionPosition(),
                OPERATION_FINISHED);
    }

    @Override
    public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message) {

    }

    @Override
    public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

    }

    @Override
    public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext context,
                                         Operation operation) throws UserCancelledException {

    }

    /**
     * Triggers callback with the provided name and passes to it script-friendly Operation parameter
     * with data about the running progress
     *
     * @param operationWithProgressPosition the operation position
     * @param callbackName name of the function provided by the script that is used as a callback
     */
    void triggerCallback(int operationWithProgressPosition, String callbackName) {
        // Any failure here, such as a position outside the operations list or a missing workflow,
        // leaves operation null.
        Operation operation = null;
        try {
            operation =
                    executionContext.workflowExecution.getWorkflow().operations.get(operationWithProgressPosition);
        } catch (Exception exception) {
            // Silently ignored
        }
        // This fallback uses the current execution position, so a bad reported position still
        // yields the running operation when possible.
        if (operation == null) {
            // Let's see if we can find the current operation, so that at least the user can get its name or perform
            // some state management based on position
            try {
                operation =
                        executionContext.workflowExecution.getWorkflow().operations.get(executionContext.workflowExecution.getWorkflowExecutionPosition());
            } catch (Exception exception) {
                // Silently ignored
            }
        }
        // The event is built even when operation is still null, so the callback is still made.
        WorkflowExecutionProgressEvent workflowExecutionProgressEvent =
                new WorkflowExecutionProgressEvent(scriptWorkflowExecution, operation, scriptWorkflowExecution);
        // The check avoids building the debug string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Calling script workflowExecutionProgress " + workflowExecutionProgressEvent);
        }
        if (invocable != null) {
            try {
                // The event is the single argument; a ScriptException raised by the script
                // function is logged and not rethrown to the caller.
                invocable.invokeFunction(callbackName, workflowExecutionProgressEvent);
            } catch (ScriptException exception) {
                LOGGER.error("Cannot call Workflow Execution script function " + callbackName, exception);
            } catch (NoSuchMethodException exception) {
                // Silently ignored
            }
        }
    }

}
