/*
 * Runs a script file in a JSR-223 script engine and turns what it produces into a list of allowed
 * values for one parameter. getScriptEngine maps a value's prefix to an engine name.
 * getScriptAllowedValues binds the user, parameter and any given matter, client, workflow and
 * library details as script variables, and sends the script's output and error lines to the log.
 * It evaluates the file on a separate thread, waits no longer than the configured timeout, then
 * returns the values as strings or rethrows the script's failure.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.workflow.core.utils.general.LineOutputStream;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public final class ScriptUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptUtils.class);

    /**
     * Prefixes are matched case-sensitively: "js:x" gives "ECMAScript" but "JS:x" gives null, as
     * does any value with no listed prefix. A null value throws NullPointerException.
     */
    public static String getScriptEngine(String value) {
        String scriptEngineName = null;
        if (value.startsWith("ruby:")) {
            scriptEngineName = "ruby";
        }
        else if (value.startsWith("python:")) {
            scriptEngineName = "python";
        }
        else if (value.startsWith("ecmascript:") || value.startsWith("js:")) {
            scriptEngineName = "ECMAScript";
        }
        return scriptEngineName;
    }

    /**
     * Throws TimeoutException when the script outlives the configured limit, and otherwise
     * rethrows the exception recorded on the script thread, so a caller only receives a list from
     * a completed script.
     */
    public static List<String> getScriptAllowedValues(SchedulerApplication schedulerApplication, String username, String parameterName, String engineName, String scriptFileName, Client client, Matter matter, WorkflowLibrary workflowLibrary, Workflow workflow) throws Exception {
        List<String> result = new ArrayList<>();
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        // getEngineByName returns null when no engine has this name; the eval call on the worker
        // thread then fails with a NullPointerException, which reaches the caller through
        // exceptionList.
        ScriptEngine scriptEngine = scriptEngineManager.getEngineByName(engineName);
        SimpleScriptContext simpleScriptContext = new SimpleScriptContext();
        LineOutputStream lineOutputStream = new LineOutputStream();
        // Each line the script prints becomes an info log entry and each error-stream line an
        // error entry; the PrintWriters are created with auto-flush set to true.
        lineOutputStream.addListener(line -> LOGGER.info(line));
        simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));
        LineOutputStream lineErrorOutputStream = new LineOutputStream();
        lineErrorOutputStream.addListener(line -> LOGGER.error(line));
        simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

        // Only non-null objects contribute their variables, so a script run without a matter, for
        // example, finds matter_id unbound.
        Set<StaticParameter> parameters = new HashSet<>();
        parameters.add(new StaticParameter("{user_name}", username));
        parameters.add(new StaticParameter("{parameter_name}", parameterName));
        if (matter != null) {
            parameters.add(new StaticParameter("{matter_id}", matter.getId()));
            parameters.add(new StaticParameter("{matter_name}", matter.getName()));
            parameters.add(new StaticParameter("{matter_reference}", matter.getReference()));
        }
        if (client != null) {
            parameters.add(new StaticParameter("{client_id}", client.getId()));
            parameters.add(new StaticParameter("{client_name}", client.getName()));
            parameters.add(new StaticParameter("{client_reference}", client.getReference()));
        }
        if (workflow != null) {
            parameters.add(new StaticParameter("{workflow_id}", workflow.getId()));
            parameters.add(new StaticParameter("{workflow_name}", workflow.getName()));
        }
        if (workflowLibrary != null) {
            parameters.add(new StaticParameter("{library_id}", workflowLibrary.getId()));
            parameters.add(new StaticParameter("{library_name}", workflowLibrary.getName()));
        }

        for (StaticParameter parameter : parameters) {
            // Removes the first and last characters, so "{matter_id}" binds both matter_id and
            // $matter_id in engine scope to the same value.
            String variableName = parameter.getName().substring(1, parameter.getName().length() - 1);
            simpleScriptContext.setAttribute(variableName, parameter.getValue(), ScriptContext.ENGINE_SCOPE);
            simpleScriptContext.setAttribute("$" + variableName, parameter.getValue(), ScriptContext.ENGINE_SCOPE);
        }

        File file = new File(scriptFileName);
        LOGGER.info("Evaluating allowed parameter " + parameterName + " values from script " + scriptFileName);
        // ScriptEngine.FILENAME passes the script's absolute path to the engine, which can use it
        // when reporting errors.
        simpleScriptContext.setAttribute(ScriptEngine.FILENAME, file.getAbsolutePath(), ScriptContext.ENGINE_SCOPE);

        List<Exception> exceptionList = new ArrayList<>();
        // Evaluation runs on its own thread so the caller can bound its wait. Results and failures
        // are gathered in result and exceptionList and read after join returns.
        Thread scriptThread = new Thread(() -> {
            try {
                Object scriptResult = scriptEngine.eval(FileUtils.readFileWithAutodetectEncoding(new File(scriptFileName)), simpleScriptContext);
                // A script whose last expression is null can still answer by setting a variable
                // named result; if that is null too, a NullPointerException is recorded.
                if (scriptResult == null) {
                    scriptResult = simpleScriptContext.getAttribute("result", ScriptContext.ENGINE_SCOPE);
                }
                if (scriptResult == null) {
                    throw new NullPointerException();
                }
                // A Nashorn ScriptObjectMirror, such as a JavaScript array, adds the string form
                // of each of its values; a Java Collection adds each element; any other object
                // becomes a one-item list.
                if (scriptResult instanceof ScriptObjectMirror) {
                    for (Object item : ((ScriptObjectMirror) scriptResult).values()) {
                        result.add(item.toString());
                    }
                }
                else if (scriptResult instanceof Collection) {
                    for (Object item : ((Collection) scriptResult)) {
                        result.add(item.toString());
                    }
                }
                else {
                    result.add(scriptResult.toString());
                }
            }
            catch (Exception e) {
                exceptionList.add(e);
            }
        });
        scriptThread.setName("Selmevik - Automate - Allowed Parameters Script");
        scriptThread.start();
        try {
            // Waits at most the configured number of milliseconds; Thread.join treats 0 as no
            // limit at all.
            scriptThread.join(schedulerApplication.getConfiguration().getAllowedParameterValuesScriptTimeout());
            if (scriptThread.isAlive()) {
                // The script thread is asked to stop and the caller gets a TimeoutException that
                // names the limit in ms.
                scriptThread.interrupt();
                throw new TimeoutException("Script execution did not complete in " + schedulerApplication.getConfiguration().getAllowedParameterValuesScriptTimeout() + " ms");
            }
        }
        catch (InterruptedException e) {
            LOGGER.error("Cannot wait for script execution to complete", e);
            scriptThread.interrupt();
            throw new TimeoutException("Script execution interrupted");
        }

        if (exceptionList.size() > 0) {
            throw exceptionList.get(0);
        }

        return result;
    }

}
