/*
 * Runs a user-supplied Python, ECMAScript or Ruby script through javax.script on its own thread as
 * one workflow step. startTriggered first clears the three last-script built-in parameters. It
 * then builds a fresh script context that binds parameter access, dataset metadata, the schedule
 * event, workflow and OS helpers, the open case and window, and every workflow parameter that can
 * be evaluated. Finally it evaluates either inline code or a file. Output and error lines are
 * captured into buffers and the execution log, then stored with the return value as built-in
 * parameters for later steps. setDatasetsMetadata and setScheduleEvent must run before
 * startTriggered for their values to reach the script, and stopTriggered works on the same thread
 * that startTriggered created.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.ScheduleEvent;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.script.ScriptWorkflowExecution;
import com.selmevik.workflow.core.utils.general.LineOutputStream;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import nuix.LicenceException;

public class ScriptOperationImplementation extends ScriptOperation implements DatasetOperation,
                                                                              ScheduleEventOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptOperationImplementation.class);

    /**
     * Picked fresh on each run from scriptType; when no engine with the requested name is
     * registered, getEngineByName returns null and the later eval call fails inside the inner
     * catch, which marks the operation as ERROR.
     */
    private transient ScriptEngine scriptEngine;
    /**
     * Recreated at the start of every run and filled only by the stdout line listener; its
     * contents become {last_script_output} on both the success and the failure path.
     */
    private transient StringBuffer scriptOutput;
    /**
     * Filled by the error-stream listener; on success it becomes {last_script_error}, but on
     * failure that parameter holds the exception message instead.
     */
    private transient StringBuffer scriptError;

    private transient String taskName;
    /**
     * Raw progress value returned by getPercentageComplete; the printable form goes through
     * getNormalizedPercentageComplete rather than reading this field directly.
     */
    private transient double percentageComplete;
    /**
     * Only a reference is kept, and it is bound into the script context at the next start under
     * four names.
     */
    private transient Map<String, DatasetMetadata> dataSetsMetadata;
    private transient ScheduleEvent scheduleEvent;

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");
        // Every error path returns before trackFinished, so trackFinished is reached only after
        // the script evaluates and its results are stored.
        startTriggerThread = new Thread(() -> {
            String previousLocalVariableBehavior = null;
            String previousLocalContextScope = null;
            // Lets the finally block tell "property was absent before, so clear it" apart from
            // "failed before setting anything, so leave system properties alone".
            boolean jrubyPropertiesSet = false;

            try {
                // Reset script output and error
                executionContext.getExecutionBuiltInParameters()
                                           .put(new StaticParameter("{last_script_output}", ""));
                executionContext.getExecutionBuiltInParameters()
                                           .put(new StaticParameter("{last_script_error}", ""));
                // Cleared up front so that a failure during setup, caught by the outer catch,
                // leaves empty values rather than those left by an earlier script.
                executionContext.getExecutionBuiltInParameters()
                                           .put(new StaticParameter("{last_script_return_value}", ""));

                // Ensure all Nuix tabs (the case tab, etc.) are closed
                executionContext.closeAllTabs();

                // Set JRuby localvariable.behavior and localcontext.scope, keeping the previous values
                previousLocalVariableBehavior = System.setProperty("org.jruby.embed.localvariable.behavior",
                                                                   "transient");
                // System.setProperty returns the old value or null. These properties are
                // process-wide until the finally block restores them, so they also affect any
                // other embedded Ruby started meanwhile.
                previousLocalContextScope = System.setProperty("org.jruby.embed.localcontext.scope",
                                                               "singlethread");
                jrubyPropertiesSet = true;

                ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
                // There is no default branch, so any other scriptType keeps whatever engine the
                // field already held, which is null on a first run.
                switch (scriptType) {
                    case PYTHON:
                        scriptEngine = scriptEngineManager.getEngineByName("python");
                        break;
                    case ECMA_SCRIPT:
                        scriptEngine = scriptEngineManager.getEngineByName("ECMAScript");
                        break;
                    case RUBY:
                        scriptEngine = scriptEngineManager.getEngineByName("ruby");
                        break;
                }
                // A new context per run keeps bindings from one execution out of the next; every
                // attribute goes into ENGINE_SCOPE.
                SimpleScriptContext simpleScriptContext = new SimpleScriptContext();

                // Pass Selmevik and Nuix versions
                simpleScriptContext.setAttribute("SELMEVIK_VERSION", executionContext.getVersion(),
                                                 ScriptContext.ENGINE_SCOPE);
                // When the version is unknown the attribute is not bound at all, so scripts cannot
                // assume the variable exists.
                if (executionContext.nuixVersion != null) {
                    simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(),
                                                     ScriptContext.ENGINE_SCOPE);
                }

                ScriptParameters scriptParameters = new ScriptParameters(executionContext, this);
                simpleScriptContext.setAttribute("parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);
                // The same object is bound under plain and $-prefixed names, and the pattern
                // repeats below with camelCase and snake_case spellings, so each language can
                // reach it by its usual naming.
                simpleScriptContext.setAttribute("$parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);

                // Pass parameters, datasets metadata and schedule trigger info
                simpleScriptContext.setAttribute("dataSetsMetadata", dataSetsMetadata, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$dataSetsMetadata", dataSetsMetadata, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("data_sets_metadata", dataSetsMetadata, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$data_sets_metadata", dataSetsMetadata, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("scheduleEvent", scheduleEvent, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$scheduleEvent", scheduleEvent, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("schedule_event", scheduleEvent, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$schedule_event", scheduleEvent, ScriptContext.ENGINE_SCOPE);
                // schedule_trigger_info has no $-prefixed twin, unlike the other schedule event
                // names.
                simpleScriptContext.setAttribute("schedule_trigger_info", scheduleEvent, ScriptContext.ENGINE_SCOPE);

                ScriptWorkflowExecution scriptWorkflowExecution = new ScriptWorkflowExecution(executionContext.workflowExecution, this);
                simpleScriptContext.setAttribute("workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);

                ScriptOsExecution scriptOsExecution = new ScriptOsExecution();
                simpleScriptContext.setAttribute("osExecution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$osExecution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("os_execution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$os_execution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);

                // Pass Utilities, when available
                if (executionContext.nuixUtilities != null) {
                    simpleScriptContext.setAttribute("utilities", executionContext.nuixUtilities,
                                                     ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$utilities", executionContext.nuixUtilities,
                                                     ScriptContext.ENGINE_SCOPE);
                }

                // Pass Nuix case (and windows, when available)
                if (executionContext.nuixCase != null) {
                    simpleScriptContext.setAttribute("currentCase", executionContext.nuixCase,
                                                     ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("current_case", executionContext.nuixCase,
                                                     ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$currentCase", executionContext.nuixCase,
                                                     ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$current_case", executionContext.nuixCase,
                                                     ScriptContext.ENGINE_SCOPE);
                }
                if (executionContext.nuixWindow != null) {
                    simpleScriptContext.setAttribute("window", executionContext.nuixWindow,
                                                     ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$window", executionContext.nuixWindow,
                                                     ScriptContext.ENGINE_SCOPE);
                }

                // Capture output and error to pass to the next operation
                scriptOutput = new StringBuffer();
                scriptError = new StringBuffer();

                // The listener fires once per complete line, appending it with the platform line
                // separator and echoing it to the execution log.
                LineOutputStream lineOutputStream = new LineOutputStream();
                lineOutputStream.addListener(line -> {
                    scriptOutput.append(line).append(System.lineSeparator());
                    addExecutionLog(
                            iu.getFormattedString("ScriptOperation.Log.LineListener", line));
                });
                // Autoflush makes println push each line through to the listener as it is written
                // instead of waiting for the end of the run.
                simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));

                // Treat lines written to the error stream as warnings
                LineOutputStream lineErrorOutputStream = new LineOutputStream();
                // Error-stream lines do not fail the operation; each one is logged and raised as a
                // user-visible warning.
                lineErrorOutputStream.addListener(line -> {
                    scriptError.append(line).append(System.lineSeparator());
                    LOGGER.warn(line);
                    addWarning(line);
                });
                simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

                // Set workflow parameter variables
                for (String placeholder : executionContext.getParameterNames()) {
                    try {
                        String unpackedPlaceholder = executionContext.evalParameters(placeholder, this, true);
                        if (!placeholder.equals(unpackedPlaceholder)) {
                            // Extract parameter variable name, by remove the enclosing {}
                            String variableName = placeholder.substring(1, placeholder.length() - 1);

                            // Expose the value both as "SITE_NAME" and "$SITE_NAME" for a placeholder "{SITE_NAME}"
                            if (variableName.length() > 0) {
                                simpleScriptContext.setAttribute(variableName, unpackedPlaceholder, ScriptContext.ENGINE_SCOPE);
                                simpleScriptContext.setAttribute("$" + variableName, unpackedPlaceholder, ScriptContext.ENGINE_SCOPE);
                            }
                        }
                    } catch (ParameterNotDefinedException e) {
                        // Log as debug to avoid polluting output when the error is simply due to not evaluated
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("Cannot evaluate parameter " + placeholder, e);
                    } catch (ParameterException e) {
                        // Failures caused by a LicenceException are expected when no licence is
                        // available, so they go to debug only; other parameter failures are logged
                        // as warnings.
                        if (e.getCause() != null && e.getCause() instanceof LicenceException) {
                            // Missing license, avoid polluting the logs with stacktraces
                            if (LOGGER.isDebugEnabled())
                                LOGGER.debug("Cannot evaluate parameter " + placeholder, e);
                        } else
                            LOGGER.warn("Cannot evaluate parameter " + placeholder, e);
                    } catch (Exception e) {
                        // Any other failure for one placeholder becomes a warning and the loop
                        // moves on, so a single bad parameter never stops the script from running.
                        addWarning(iu.getFormattedString("ScriptOperation.Warning.CannotSetParameter"
                                , placeholder, ExceptionUtils.getExceptionPrintableMessage(e)));
                        LOGGER.warn("Cannot set parameter " + placeholder, e);
                    }
                }

                // Execute script
                try {
                    // Evaluate new script, and return its value (the last line of the script, expression, etc.)
                    Object scriptResult;
                    // In file mode the file name may itself contain parameter references, which
                    // are resolved before the file is opened.
                    if (useScriptFile) {
                        // Substitute all parameter/variable references within script file name
                        String evaluatedScriptFileName = executionContext.evalParameters(scriptFileName, this);

                        // Read script file contents, detecting their encoding
                        File file = new File(evaluatedScriptFileName);
                        // ScriptEngine.FILENAME tells the engine which file it is running, using
                        // the absolute path of the resolved name.
                        simpleScriptContext.setAttribute(ScriptEngine.FILENAME, file.getAbsolutePath(), ScriptContext.ENGINE_SCOPE);
                        // The file contents are read as text with the encoding detected from the
                        // file and passed to eval as a string.
                        scriptResult = scriptEngine.eval(FileUtils.readFileWithAutodetectEncoding(new File(evaluatedScriptFileName)),
                                                         simpleScriptContext);
                    } else {
                        scriptResult = scriptEngine.eval(scriptCode, simpleScriptContext);
                    }

                    // Convert result to String
                    if (scriptResult == null)
                        scriptResult = "null";

                    // Force flush of output and error writers
                    simpleScriptContext.getWriter().flush();
                    // Both writers are flushed before the buffers are read, so text still held in
                    // the writers reaches the listeners and the stored output.
                    simpleScriptContext.getErrorWriter().flush();

                    // Log output
                    if (scriptOutput.length() > 0)
                        addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptOutput", scriptOutput));
                    // The full output and error are logged once more as blocks, in addition to the
                    // per-line log entries.
                    if (scriptError.length() > 0)
                        addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptError", scriptError));

                    // Keep script output, error and return value in dedicated build-in variables
                    executionContext.getExecutionBuiltInParameters().put(
                            new StaticParameter("{last_script_output}", scriptOutput.toString()));
                    executionContext.getExecutionBuiltInParameters().put(
                            new StaticParameter("{last_script_error}", scriptError.toString()));
                    executionContext.getExecutionBuiltInParameters().put(
                            new StaticParameter("{last_script_return_value}", scriptResult.toString()));

                    addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptReturnValue", scriptResult));
                    LOGGER.info("Script completed successfully with return value: " + scriptResult);
                } catch (Exception ex) {
                    // Script failure path: the state and exception are recorded for the framework,
                    // and {last_script_error} holds the failure message instead of the captured
                    // error stream.
                    addExecutionLog(iu.getString("ScriptOperation.Log.ScriptInterrupted"));
                    executionState = ExecutionState.ERROR;
                    exception = ex;

                    // Keep script output, error and return value in dedicated build-in variables
                    executionContext.getExecutionBuiltInParameters().put(
                            new StaticParameter("{last_script_output}", scriptOutput.toString()));
                    executionContext.getExecutionBuiltInParameters().put(
                            new StaticParameter("{last_script_error}", "Script failed due to " + ex.getLocalizedMessage()));
                    executionContext.getExecutionBuiltInParameters().put(
                            new StaticParameter("{last_script_return_value}", ""));

                    // Returning here skips trackFinished and still runs the finally block that
                    // restores the system properties.
                    return;
                }
            } catch (Throwable e) {
                // Catching Throwable rather than Exception means Errors raised during setup or
                // evaluation also mark the operation as ERROR instead of escaping the thread.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                return;
            } finally {
                // Restore JRuby localvariable.behavior and localcontext.scope values
                if (previousLocalVariableBehavior != null)
                    System.setProperty("org.jruby.embed.localvariable.behavior", previousLocalVariableBehavior);
                else if (jrubyPropertiesSet)
                    System.clearProperty("org.jruby.embed.localvariable.behavior");
                // Each property is restored separately: an old value is put back, and a property
                // that had no old value is cleared only if this run set it.
                if (previousLocalContextScope != null)
                    System.setProperty("org.jruby.embed.localcontext.scope", previousLocalContextScope);
                else if (jrubyPropertiesSet)
                    System.clearProperty("org.jruby.embed.localcontext.scope");
            }
            trackFinished();
        });
        // Naming the thread after the operation makes it identifiable in thread dumps and logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        // Only the state changes here; the script thread is not signalled.
        executionState = ExecutionState.RUNNING;
    }

    @Override
    public void pauseTriggered() {
        executionState = ExecutionState.PAUSING;
    }

    @Override
    public void stopTriggered() {
        // The stop work runs on a separate thread so the caller is not blocked while waiting up to
        // a second per attempt.
        executionState = ExecutionState.STOPPING;
        Thread thread = new Thread(() -> {
            // Each pass interrupts the thread, then waits up to 1000 ms. If the thread has ended
            // by then, trackStopped runs and the loop ends; otherwise Thread.stop is called and
            // the loop checks again.
            while (startTriggerThread != null && startTriggerThread.isAlive()) {
                // Interrupt the thread first, then force stop it if it is still alive
                try {
                    LOGGER.info("Interrupting thread");
                    startTriggerThread.interrupt();
                } catch (Throwable e) {
                    LOGGER.warn("Cannot interrupt script execution thread", e);
                }

                try {
                    LOGGER.info("Waiting for 1s for execution to complete");
                    startTriggerThread.join(1000);
                } catch (Throwable e) {
                    LOGGER.warn("Cannot wait for execution to complete", e);
                }

                if (!startTriggerThread.isAlive()) {
                    trackStopped();
                    return;
                }

                try {
                    LOGGER.info("Stopping thread");
                    //noinspection deprecation
                    startTriggerThread.stop();
                } catch (Throwable e) {
                    LOGGER.warn("Cannot stop thread", e);
                }
            }
        });
        thread.setName("Selmevik - Operation " + getName() + " - Stop");
        thread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    /**
     * Return printable percentage complete value
     *
     * @return Printable percentage complete value
     */
    @Override
    public String getPrintablePercentageComplete() {
        // The result joins the progress and the task name. For example, a normalized value of
        // 0.4567 with task "Indexing" gives "45.67% / Indexing", zero progress with that task
        // gives "Indexing", and zero progress with no task gives "".
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (percentageComplete > 0.0) {
            result = String.format("%.2f%%", (percentageComplete * 100.0));
        }

        if (taskName != null && taskName.length() > 0) {
            if (result.length() > 0)
                result += " / ";
            result += taskName;
        }
        return result;
    }

    /**
     * Return operation prerequisites not met messages
     *
     * @param activity Activity requiring prerequisites check
     *
     * @return Operation prerequisites not met messages
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Only file mode is checked, and a name made only of whitespace counts as missing; inline
        // code is never reported as a missing prerequisite.
        if (useScriptFile && scriptFileName.trim().length() == 0)
            prerequisites.add(iu.getString("ScriptOperation.Prerequisites.ScriptMustBeSpecified"));

        return prerequisites;
    }

    /**
     * Sets the label that getPrintablePercentageComplete appends after the percentage.
     */
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Sets the raw value that getPercentageComplete returns.
     */
    public void setPercentageComplete(double percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    @Override
    public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
        this.dataSetsMetadata = datasetsMetadata;
    }

    @Override
    public void setScheduleEvent(ScheduleEvent scheduleEvent) { this.scheduleEvent = scheduleEvent; }

}
