/*
 * Evaluates metadata items against items, serializing selected fields, and detects whether a
 * metadata item is a Ruby script by walking its runtime objects with reflection. evaluate and
 * evaluateUnformatted lock on the caller's rubyFieldNames set only for items whose names are in
 * it, so other fields evaluate concurrently. isRubyScript goes through getScriptType into
 * logObjectReflectionInfo. That walk moves from the object to its invocation handler, then to
 * fields whose text names a metadata implementation package, then through those objects' fields
 * until a ScriptedExpression class yields its "type" field.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Set;

import nuix.Item;
import nuix.MetadataItem;

public class MetadataItemUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataItemUtils.class);

    /**
     * When the name is in the set, evaluations of such fields run one at a time across all threads
     * passing the same set instance; a null result becomes "".
     */
    public static String evaluate(MetadataItem metadataItem, Item item, Set<String> rubyFieldNames) throws Exception {
        if (rubyFieldNames.contains(metadataItem.getName())) {
            synchronized (rubyFieldNames) {
                String result = metadataItem.evaluate(item);
                if (result == null) {
                    result = "";
                }
                return result;
            }
        } else {
            String result = metadataItem.evaluate(item);
            if (result == null) {
                result = "";
            }
            return result;
        }
    }

    /**
     * Same locking rule as evaluate, but the raw value is returned, null included.
     */
    public static Object evaluateUnformatted(MetadataItem metadataItem, Item item, Set<String> rubyFieldNames) throws Exception {
        if (rubyFieldNames.contains(metadataItem.getName())) {
            synchronized (rubyFieldNames) {
               return metadataItem.evaluateUnformatted(item);
            }
        } else {
            return metadataItem.evaluateUnformatted(item);
        }
    }


    /**
     * True only when the walk finds a script type equal to "ruby" in any letter case; when no type
     * is found it returns false.
     */
    public static boolean isRubyScript(MetadataItem metadataItem) {
        String scriptType = getScriptType(metadataItem);

        if (scriptType != null && scriptType.equalsIgnoreCase("ruby")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the walk with logging off, starting at the object's own class in the OBJECT stage.
     */
    private static String getScriptType(MetadataItem metadataItem) {
        return logObjectReflectionInfo("", metadataItem, metadataItem.getClass(), ObjectType.OBJECT, false);
    }

    /**
     * Returns the first script type found depth-first, or null. Each nested step adds a tab to
     * prefix, and a prefix longer than five characters ends that branch, capping nesting at six
     * levels; superclass steps keep the same prefix and do not count. With logEnabled the same
     * walk logs every method and field it visits.
     */
    private static String logObjectReflectionInfo(String prefix, Object object, Class clazz, ObjectType objectType, boolean logEnabled) {
        if (prefix.length() > 5) {
            return null;
        }

        if (logEnabled) {
            LOGGER.info(prefix + "==== Inspection " + objectType + "\t" + clazz.toString() + " " + object.toString());
        }

        if (objectType == ObjectType.OBJECT) {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled) {
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                }

                if (method.getName().equals("getInvocationHandler")) {
                    try {
                        if (logEnabled) {
                            LOGGER.info(prefix + "Attempting to get invocation handler");
                        }
                        // The object is passed both as receiver and as the single argument; a
                        // static method ignores the receiver. Any failure is swallowed and the
                        // next method is tried.
                        Object invocationHandlerObject = method.invoke(object, object);
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerObject;

                        String result = logObjectReflectionInfo(prefix + "\t", invocationHandlerObject, invocationHandlerObject.getClass(), ObjectType.INVOCATION_HANDLER, logEnabled);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot invoke method, " + e.getMessage());
                        }
                    }
                }
            }
        }

        if (objectType == ObjectType.INVOCATION_HANDLER) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                // setAccessible lets private fields be read; a null field is skipped by the
                // continue, and an unreadable one keeps "n/a".
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(object) != null) {
                        fieldValue = field.get(object).toString();
                    } else {
                        continue;
                    }
                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled) {
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                }

                // Only fields whose string form contains this package name are followed into the
                // IMPLEMENTATION stage.
                if (fieldValue.contains("com.nuix.script.impl.metadata")) {
                    try {
                        Object implementation = field.get(object);

                        String result = logObjectReflectionInfo(prefix + "\t", implementation, implementation.getClass(), ObjectType.IMPLEMENTATION, logEnabled);

                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot case field value, " + e.getMessage());
                        }
                    }
                }
            }
        }

        if (objectType == ObjectType.IMPLEMENTATION) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(object) != null) {
                        fieldValue = field.get(object).toString();
                    } else {
                        continue;
                    }
                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }
                if (logEnabled) {
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                }

                // In a class whose canonical name contains "ScriptedExpression", the string of the
                // "type" field is returned at once as the result.
                if (clazz.getCanonicalName().contains("ScriptedExpression") && field.getName().equals("type")) {
                    return fieldValue;
                }

                // Every other non-null field is followed recursively; errors there are swallowed
                // so the remaining fields are still tried.
                try {
                    Object product = field.get(object);

                    String result = logObjectReflectionInfo(prefix + "\t", product, product.getClass(), ObjectType.IMPLEMENTATION, logEnabled);

                    if (result != null) {
                        return result;
                    }
                } catch (Exception e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot case field value, " + e);
                    }
                }
            }
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled) {
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                }
            }
        }


        // Repeats the same stage on the superclass, so fields and methods declared in parent
        // classes are inspected too; the chain ends at Object, whose superclass is null.
        Class superClass = clazz.getSuperclass();
        if (superClass != null && superClass != clazz) {
            String result = logObjectReflectionInfo(prefix, object, superClass, objectType, logEnabled);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Stage of the walk; it decides what logObjectReflectionInfo inspects in the given class.
     */
    enum ObjectType {
        OBJECT,
        INVOCATION_HANDLER,
        IMPLEMENTATION,
        OTHER
    }
}
