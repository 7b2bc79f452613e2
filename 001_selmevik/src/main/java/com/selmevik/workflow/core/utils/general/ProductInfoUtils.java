/*
 * Builds a CSV that lists the configurable options of every Operation subtype found under the
 * com.selmevik.workflow.core package, with sample values for each option. Classes are found by
 * reflection and each is created through its no-argument constructor. Its public fields are then
 * inspected, and each field's runtime value and declared type decide which sample values are
 * written. All rows are gathered in one StringBuilder and written to the file in one step at the
 * end.
 */
package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.Operation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Utility methods to retrieve parameters configurable for each Operation.
 */
public class ProductInfoUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProductInfoUtils.class);

    /**
     * Generates a CSV of all Operation options, with one sample value per row, by using reflection on the
     * com.selmevik.workflow.core package to find all Operations.
     *
     * @param path the Path of where to write this CSV
     * @throws IOException if the file cannot be written to
     */
    public static void generateOperationsOptions(Path path) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Header row; each later row has the same three comma-separated columns, one row per
        // sample value.
        sb.append("Operation,Option,Value\n");
        Reflections reflections = new Reflections("com.selmevik.workflow.core", new Scanner[0]);
        // Every subtype is passed on, abstract ones included; those that cannot be instantiated
        // are skipped inside getOperationSettings.
        Set<Class<? extends Operation>> operationClasses = reflections.getSubTypesOf(Operation.class);
        for (Class<? extends Operation> operationClass : operationClasses) {
            getOperationSettings(operationClass, sb);
        }
        FileUtils.writeToFile(sb, path);
        LOGGER.info("Wrote operation options to " + path);
    }

    private static void getOperationSettings(Class<? extends Operation> operationClass, StringBuilder sb) {
        // Strips the operations package prefix. A class directly in that package appears by its
        // simple name, a class in a subpackage keeps the subpackage prefix, and a class elsewhere
        // keeps its full name.
        String operationName = operationClass.getName().replace("com.selmevik.workflow.core.execution.operations.", "");
        Map<String, Method> methods = new HashMap<>();
        for (Method method : operationClass.getMethods()) {
            methods.put(method.getName(), method);
        }
        try {
            // Needs a no-argument constructor. Abstract classes raise InstantiationException,
            // which is logged only at debug level, so they add no rows.
            Operation instance = operationClass.newInstance();
            // getFields returns public fields, inherited ones included.
            for (Field field : operationClass.getFields()) {
                field.setAccessible(true);
                int fieldModifiers = field.getModifiers();
                if (Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers)
                        || Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
                    continue; // exclude transient, static, private, and protected fields
                }
                String fieldName = field.getName();
                if (fieldName.equals("notes") || fieldName.equals("predefined")) {
                    continue;
                }
                // Values of primitive fields come back boxed, so an int field reaches the Number
                // branch and a boolean field reaches the Boolean branch. A null value falls
                // through to the declared-type checks.
                Object fieldValue = field.get(instance);
                List<String> values = new ArrayList<>();
                Class<?> type = field.getType();
                // The declared-type comparison also catches String fields whose default is null.
                // Encoding and time zone fields get real sample values; other strings are
                // described by length, so a field outputPath becomes outputPath.length with values
                // 0 and 1.
                if (fieldValue instanceof String || type.toString().equals("class java.lang.String")) {
                    if (fieldName.equals("sourceEncoding") || fieldName.equals("zipEncoding")) {
                        values.add("UTF-8");
                        values.add("windows-1252");
                    } else if (fieldName.equals("timeZoneId")) {
                        values.add("UTC");
                        values.add("EST");
                    } else {
                        fieldName = fieldName + ".length";
                        values.add("0");
                        values.add("1");
                    }
                } else if (fieldValue instanceof Object[]) {
                    // Arrays, and likewise collections below, are described by element count with
                    // samples 0 and 1.
                    fieldName = fieldName + ".count";
                    values.add("0");
                    values.add("1");
                } else if (fieldValue instanceof Collection || type.toString().equals("interface java.util.List")) {
                    fieldName = fieldName + ".count";
                    values.add("0");
                    values.add("1");
                } else if (fieldValue instanceof Boolean || type.toString().equals("class java.lang.Boolean")) {
                    values.add("true");
                    values.add("false");
                } else if (fieldValue instanceof Enum) {
                    Enum e = (Enum) fieldValue;
                    for (Object value : e.getDeclaringClass().getEnumConstants()) {
                        values.add("" + value);
                    }
                } else if (fieldValue instanceof Number
                        || fieldValue instanceof Integer
                        || fieldValue instanceof Long
                        || fieldValue instanceof Double) {
                    values.add("0");
                    values.add("1");
                } else if (type.toString().equals("class java.util.Date")) {
                    values.add(FormattingUtils.dateTimeToGMTString(new DateTime("2010-01-01T12:00:01+01:00")));
                    values.add(FormattingUtils.dateTimeToGMTString(new DateTime("2029-12-31T23:59:59+01:00")));
                } else {
                    // Fields of unrecognized types add no rows and are only logged.
                    LOGGER.error("Cannot determine " + operationName + " " + fieldName + " type " + type.toString());
                }
                for (String value : values) {
                    sb.append(operationName + "," + fieldName + "," + value + "\n");
                }
            }
        } catch (IllegalAccessException e) {
            LOGGER.error("Illegal Access " + operationName, e);
        } catch (InstantiationException e) {
            LOGGER.debug("InstantiationException " + operationName, e);
        }
    }
}
