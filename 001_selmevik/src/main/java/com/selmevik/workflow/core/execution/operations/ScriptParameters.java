package com.selmevik.workflow.core.execution.operations;

import com.google.gson.JsonParseException;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.util.Set;

/**
 * Bound for scripts as "parameters" and "$parameters". Reads evaluate names for the current
 * operation through the execution context; writes go to the execution's custom parameters.
 */
public class ScriptParameters {
    ExecutionContext executionContext;
    Operation currentOperation;

    public ScriptParameters(ExecutionContext executionContext, Operation currentOperation) {
        this.executionContext = executionContext;
        this.currentOperation = currentOperation;
    }

    /**
     * Get the names of all the parameters, both user-defined parameters and built-ins parameters.
     *
     * @return the names of all the parameters
     */
    public Set<String> getAllParameterNames() {
        Parameters parameters = executionContext.getAllParameters();
        return parameters.getNames();
    }

    /**
     * Set a parameter value, creating it if it does not exist or updating it if it already exists.
     * At execution time, the parameter name is stored in executionContext.getParameterNames(), which
     * executionContext.evalParameters uses to unpack parameter variables. For this to work,
     * the parameter name must be in the form "{SOME_NAME}".
     *
     * @param parameterName the name of the parameter to set (e.g., "{SITE_NAME}" or "SITE_NAME")
     * @param parameterValue the value to set for the parameter
     *
     * @return the normalized parameter name used in the operation
     */
    public String put(String parameterName, String parameterValue) {
        // The normalized name goes into both the value store and the name list. The script
        // operation binds a variable for each listed name, so a value put here becomes a variable
        // in later script operations sharing this execution context.
        String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
        StaticParameter parameter = new StaticParameter(normalizedParameterName, parameterValue);
        executionContext.getExecutionCustomParameters().put(parameter);
        executionContext.getParameterNames().add(normalizedParameterName);
        return normalizedParameterName;
    }

    /**
     * Evaluate a parameter value.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public String get(String parameterName) throws ParameterException {
        // The result may be the name itself when it does not resolve; the overloads below test for
        // that.
        return executionContext.evalParameters(parameterName, currentOperation);
    }

    /**
     * Evaluate a parameter value.
     * When the parameter variable exists but it cannot be evaluated
     * (i.e., the return value equals the parameterName argument, this method returns defaultValue.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public Object get(String parameterName, Object defaultValue) throws ParameterException {
        String value = executionContext.evalParameters(parameterName, currentOperation);
        // For example, if "{REGION}" evaluates to "{REGION}", defaultValue is returned; any
        // resolved value is returned as it is.
        if (parameterName.equals(value))
            return defaultValue;
        return value;
    }

    /**
     * Evaluate a parameter value to check if it is of long type, and then return it.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws NumberFormatException when the parameter value is - or is not - of long type
     * @throws ParameterException    if the parameter variable does not exist or if it cannot be evaluated for
     *                               any other reason
     */
    public long getLong(String parameterName) throws ParameterException {
        // parseLong does not trim, so " 42" fails, as does an unresolved name such as "{COUNT}".
        // Values outside the long range also fail.
        return Long.parseLong(get(parameterName));
    }

    /**
     * Evaluate a parameter value to check if it is of long type, and then return it.
     * When the parameter value is not of long type, this method returns defaultValue.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public long getLong(String parameterName, long defaultValue) throws ParameterException {
        // Only parse failures fall back to defaultValue; ParameterException still propagates.
        try {
            return getLong(parameterName);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Set a parameter value, creating it if it does not exist or updating it if it already exists.
     * At execution time, the parameter name is stored in executionContext.getParameterNames(), which
     * executionContext.evalParameters uses to unpack parameter variables. For this to work,
     * the parameter name must be in the form "{SOME_NAME}".
     *
     * @param parameterName the name of the parameter to set (e.g., "{SITE_NAME}" or "SITE_NAME")
     * @param value         the value of the parameter to set
     *
     * @return the normalized parameter name used in the operation
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public String putLong(String parameterName, long value) throws ParameterException {
        // Stored as decimal text, for example -5 becomes "-5", which getLong reads back.
        return put(parameterName, "" + value);
    }

    /**
     * Evaluate a parameter value to check if it is of boolean type, and then return it.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws IllegalArgumentException when the parameter value is - or is not - of boolean type
     * @throws ParameterException    if the parameter variable does not exist or if it cannot be evaluated for
     *                               any other reason
     */
    public boolean getBoolean(String parameterName) throws ParameterException {
        // Boolean.parseBoolean alone would turn any other text into false, so the value is checked
        // first. Case is ignored, but "yes", "1" and " true" are rejected.
        String parameterValue = get(parameterName).toLowerCase();
        if (!parameterValue.equals("true") && !parameterValue.equals("false"))
            throw new IllegalArgumentException("Value is not of boolean type");
        return Boolean.parseBoolean(parameterValue);
    }

    /**
     * Evaluate a parameter value to check if it is of boolean type, and then return it.
     * When the parameter value is not of boolean type, this method returns defaultValue.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public boolean getBoolean(String parameterName, boolean defaultValue) throws ParameterException {
        try {
            return getBoolean(parameterName);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Set a parameter value, creating it if it does not exist or updating it if it already exists.
     * At execution time, the parameter name is stored in executionContext.getParameterNames(), which
     * executionContext.evalParameters uses to unpack parameter variables. For this to work,
     * the parameter name must be in the form "{SOME_NAME}".
     *
     * @param parameterName the name of the parameter to set (e.g., "{SITE_NAME}" or "SITE_NAME")
     * @param value         the value of the parameter to set
     *
     * @return the normalized parameter name used in the operation
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public String putBoolean(String parameterName, boolean value) throws ParameterException {
        return put(parameterName, "" + value);
    }

    /**
     * Evaluate a parameter value to check if it is of double type, and then return it.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws NumberFormatException when the parameter value is - or is not - of double type
     * @throws ParameterException    if the parameter variable does not exist or if it cannot be evaluated for
     *                               any other reason
     */
    public double getDouble(String parameterName) throws ParameterException {
        // Unlike parseLong, parseDouble ignores surrounding whitespace and accepts forms such as
        // "NaN", "Infinity" and "1e3".
        return Double.parseDouble(get(parameterName));
    }

    /**
     * Evaluate a parameter value to check if it is of double type, and then return it.
     * When the parameter value is not of double type, this method returns defaultValue.
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the value of the parameter
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public double getDouble(String parameterName, double defaultValue) throws ParameterException {
        try {
            return getDouble(parameterName);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Set a parameter value, creating it if it does not exist or updating it if it already exists.
     * At execution time, the parameter name is stored in executionContext.getParameterNames(), which
     * executionContext.evalParameters uses to unpack parameter variables. For this to work,
     * the parameter name must be in the form "{SOME_NAME}".
     *
     * @param parameterName the name of the parameter to set (e.g., "{SITE_NAME}" or "SITE_NAME")
     * @param value         the value of the parameter to set
     *
     * @return the normalized parameter name used in the operation
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public String putDouble(String parameterName, double value) throws ParameterException {
        // Uses the Double.toString form, for example "1.0E7" for ten million, which getDouble
        // reads back.
        return put(parameterName, "" + value);
    }

    /**
     * Evaluate a parameter value to check if it is of JSON type, and then return the corresponding deserialized object (of Object type).
     *
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the JSON value of the parameter
     *
     * @throws JsonParseException when the parameter value is - or is not - of JSON type
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public Object getJsonObject(String parameterName) throws ParameterException {
        String parameterValue = get(parameterName);
        // An unresolved parameter comes back as its own name; it is rejected here instead of being
        // handed to the JSON parser.
        if (parameterName.equals(parameterValue))
            throw new JsonParseException("Value is not a serialized JSON object");
        return SerializationUtils.fromJson(parameterValue, Object.class);
    }

    /**
     * Evaluate a parameter value to check if it is of JSON type, and then return the corresponding deserialized object (of Object type).
     * When the parameter value is not of JSON type, this method returns defaultValue.
     * @param parameterName the name of the parameter to evaluate
     *
     * @return the JSON value of the parameter
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public Object getJsonObject(String parameterName, Object defaultValue) throws ParameterException {
        // JsonParseException and its subclasses fall back to defaultValue; ParameterException
        // still propagates.
        try {
            return getJsonObject(parameterName);
        } catch (JsonParseException e) {
            return defaultValue;
        }
    }

    /**
     * Set a parameter JSON value, creating it if it does not exist or updating it if it already exists.
     * At execution time, the parameter name is stored in executionContext.getParameterNames(), which
     * executionContext.evalParameters uses to unpack parameter variables. For this to work,
     * the parameter name must be in the form "{SOME_NAME}".
     *
     * @param parameterName the name of the parameter to set (e.g., "{SITE_NAME}" or "SITE_NAME")
     * @param value         the value of the parameter to set
     *
     * @return the normalized parameter name used in the operation
     *
     * @throws ParameterException if the parameter variable does not exist or if it cannot be evaluated for
     *                            any other reason
     */
    public String putJsonObject(String parameterName, Object value) throws ParameterException {
        // Stored as JSON text, so getJsonObject, or a script reading the plain variable, sees the
        // serialized form.
        return put(parameterName, SerializationUtils.toJson(value, true));
    }
}
