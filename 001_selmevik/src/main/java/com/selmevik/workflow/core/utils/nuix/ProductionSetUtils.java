/*
 * Reads the creation instant of a production set by reflection. It descends from the proxy object
 * through its invocation handler and two levels of wrapped objects to an implementation holding a
 * field named created. At each wrapping level it follows the field whose toString equals the
 * production set's own toString, which is passed down unchanged as expectedToString. The recursive
 * logObjectReflectionInfo handles one ObjectType stage per call and repeats it on superclasses.
 * Every failure is swallowed, and the result is null when no path matches.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import nuix.ProductionSet;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class ProductionSetUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProductionSetUtils.class);
    /**
     * This is a constant false, so none of the inspection log statements run.
     */
    private static final boolean LOG_ENABLED = false;

    /**
     * Stages in the order of descent. INVOCATION_HANDLER and IMPLEMENTATION_CONTAINER share the
     * same field matching and differ only in which stage they pass to next.
     */
    enum ObjectType {
        PROXY,
        INVOCATION_HANDLER,
        IMPLEMENTATION_CONTAINER,
        IMPLEMENTATION,
    }

    /**
     * Retrieve the instant of production produced by a ProductionSet object.
     *
     * @param productionSet ProductionSet object.
     * @return Instant of time when the production was produced.
     */
    public static Instant getProductionSetCreation(ProductionSet productionSet) {
        // productionSet must not be null, because its class and toString are read before the walk
        // starts. The result is null when no created field is reached.
        return logObjectReflectionInfo("", productionSet, productionSet.getClass(), ObjectType.PROXY, productionSet.toString());
    }

    /**
     * Retrieve the instant of production produced by a ProductionSet object.
     *
     * @param prefix Prefix that precedes log records.
     * @param o Object to inspect.
     * @param c Class of the objet.
     * @param objectType Type of object to expect.
     * @return Instant of time when the production was produced.
     */
    private static Instant logObjectReflectionInfo(String prefix, Object o, Class c, ObjectType objectType, String expectedToString) {
        if (LOG_ENABLED)
            LOGGER.info(prefix + "==== Inspection " + objectType + "\t" + c.toString() + " " + o.toString());
        // 2. reflect PROXY
        if (objectType == ObjectType.PROXY) {
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (LOG_ENABLED)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                if (method.getName().equals("getInvocationHandler")) {
                    try {
                        // The static getInvocationHandler of java.lang.reflect.Proxy, reached
                        // through the superclass step, ignores the receiver and takes o as its
                        // argument. A non-InvocationHandler result fails the cast and is caught.
                        Object invocationHandlerO = method.invoke(o, o);
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerO;

                        Instant result = logObjectReflectionInfo(prefix + "\t", invocationHandlerO, invocationHandlerO.getClass(), ObjectType.INVOCATION_HANDLER, expectedToString);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // 3. reflect INVOCATION_HANDLER
        if (objectType == ObjectType.INVOCATION_HANDLER || objectType == ObjectType.IMPLEMENTATION_CONTAINER) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                // Private fields must be made accessible before get reads them, and fields holding
                // null are skipped.
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(o) == null) continue;
                    fieldValue = field.get(o).toString();
                } catch (IllegalAccessException e) {
                }
                if (LOG_ENABLED)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                // A matching field is followed one level deeper: from the handler into the
                // container, then from the container into the implementation. If that descent
                // finds nothing, or throws, the loop continues with the next field.
                if (fieldValue.equals(expectedToString)) {
                    try {
                        Object implementation = field.get(o);
                        ObjectType nextObjectType;
                        if (objectType == ObjectType.IMPLEMENTATION_CONTAINER) {
                            nextObjectType = ObjectType.IMPLEMENTATION;
                        } else {
                            nextObjectType = ObjectType.IMPLEMENTATION_CONTAINER;
                        }
                        Instant result = logObjectReflectionInfo(prefix + "\t", implementation, implementation.getClass(), nextObjectType, expectedToString);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // 3. reflect IMPLEMENTATION
        if (objectType == ObjectType.IMPLEMENTATION) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(o) == null) continue;
                    fieldValue = field.get(o).toString();
                } catch (IllegalAccessException e) {
                }
                if (LOG_ENABLED)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                // A Joda Instant is returned as it is, and a DateTime is converted. Any other
                // value's toString is parsed as an ISO date-time. A parse failure is caught and
                // the search continues with later fields.
                if (field.getName().equals("created")) {
                    try {
                        Object createdObject = field.get(o);
                        if (createdObject instanceof Instant) {
                            return (Instant) createdObject;
                        } else if (createdObject instanceof DateTime) {
                            return ((DateTime) createdObject).toInstant();
                        } else {
                            return DateTime.parse(createdObject.toString()).toInstant();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (LOG_ENABLED)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
            }
        }

        // 4. get superclass
        Class superClass = c.getSuperclass();
        // The same stage is repeated on the superclass with the same object so that inherited
        // fields are inspected. The recursion stops after Object.
        if (superClass != null && superClass != c) {
            Instant result = logObjectReflectionInfo(prefix, o, superClass, objectType, expectedToString);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

}
