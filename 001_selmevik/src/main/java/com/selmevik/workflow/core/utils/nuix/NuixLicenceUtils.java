/*
 * Pulls licence properties out of a licence object by reflection. The walk runs from the object as
 * a proxy, through its invocation handler and a licence implementation held in a handler field, to
 * a product object whose java.util.Properties field has an id key. The recursive
 * logObjectReflectionInfo handles one ObjectType stage per call and repeats each stage on
 * superclasses. getLicenceDetails starts the walk and renders the properties as sorted text or as
 * JSON. getLicenceFingerprint hashes the text form, and getLicenseIdAndOwner parses the JSON form
 * for two values.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.google.gson.Gson;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.Format;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import nuix.Licence;

import org.apache.commons.lang3.StringUtils;

public class NuixLicenceUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceUtils.class);

    /**
     * Retrieve a fingerprint from a Licence object.
     *
     * @param licence Nuix Licence object or implementation.
     * @return Hexadecimal digest value of chosen properties of Nuix licence object.
     */
    public static String getLicenceFingerprint(Licence licence) {
        // This default whitelist limits the fingerprint to these seven keys. The text form adds id
        // regardless of the whitelist, so a change of licence id also changes the fingerprint.
        Set<String> whitelistedProperties = new HashSet<>();
        whitelistedProperties.add("deadline");
        whitelistedProperties.add("created-at");
        whitelistedProperties.add("profile");
        whitelistedProperties.add("owner");
        whitelistedProperties.add("source.name");
        whitelistedProperties.add("source.location.srv");
        whitelistedProperties.add("source.location.auth");

        String fingerPrint1 = getLicenceFingerprint(licence, whitelistedProperties);
        return fingerPrint1;
    }

    /**
     * Retrieve a fingerprint from a Licence object.
     *
     * @param licence Nuix Licence object or implementation.
     * @return Hexadecimal digest value of chosen properties of Nuix licence object.
     */
    public static String getLicenceFingerprint(Licence licence, Set<String> whitelistedProperties) {
        // Returns "n/a" when the walk found no details, and null only when SHA-256 cannot be
        // obtained.
        String fingerprint = null;
        String licenceDetails = getLicenceDetails(licence, whitelistedProperties, Format.TEXT);
        if (licenceDetails != null && !"n/a".equals(licenceDetails)) {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(licenceDetails.getBytes());
                // For example, details such as "id=NX1, owner=x" are hashed with SHA-256 over
                // their default-charset bytes, and HexBinaryAdapter then renders the digest as
                // upper-case hex.
                fingerprint = new HexBinaryAdapter().marshal(messageDigest.digest());
                // Keeping the first 8 hex digits leaves a 32-bit short form of the 64-digit
                // digest.
                fingerprint = fingerprint.toLowerCase().substring(0, 8);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error("Cannot get fingerprint", e);
            }
            return fingerprint;
        } else {
            return "n/a";
        }
    }

    /**
     * Retrieve ID and Owner of the licence
     *
     * @param licence Nuix Licence object or implementation.
     * @return Map with license ID and Owner.
     */
    public static Map<String, String> getLicenseIdAndOwner(Licence licence) {
        // Returns a map keyed by nuixLicenseId and nuixLicenseOwner. It is empty when the licence
        // yields no details, when the JSON cannot be read, or when neither property is present,
        // since failures inside the try are only logged.
        Map<String, String> result = new HashMap<>();
        String id = "id";
        String owner = "owner";

        Set<String> propertiesList = new HashSet<>();
        propertiesList.add(id);
        propertiesList.add(owner);

        try {
            // JSON format with a null whitelist serializes every property of the licence's
            // Properties, which is then read back into a Map.
            String licenseDetails = getLicenceDetails(licence, null, Format.JSON);
            if (licenseDetails != null && !"n/a".equals(licenseDetails)) {
                LOGGER.info("License details: " + licenseDetails);
                Map<String, Object> licenseDetailsProperties = SerializationUtils.fromJson(licenseDetails, Map.class);
                Object nuixLicenseId = licenseDetailsProperties.get(id);
                if (nuixLicenseId != null) {
                    String nuixLicenseIdString = nuixLicenseId.toString();
                    String[] splits = nuixLicenseIdString.split("@");
                    // An id of the form prefix@NX... keeps only the part after the @, so
                    // "user@NX123" gives "NX123". Any other shape is kept whole, such as "a@b" or
                    // a value with two @ signs.
                    if (splits.length == 2 && splits[1].startsWith("NX")) {
                        result.put("nuixLicenseId", splits[1]);
                    } else {
                        result.put("nuixLicenseId", nuixLicenseIdString);
                    }
                }
                Object nuixLicenseOwner = licenseDetailsProperties.get(owner);

                if (nuixLicenseOwner != null) {
                    result.put("nuixLicenseOwner", nuixLicenseOwner.toString());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot get Nuix License ID", e);
        }

        LOGGER.info("License ID and Owner: " + SerializationUtils.toJson(result));

        return result;

    }

    /**
     * Retrieve details from a Licence object.
     *
     * @param licence Nuix Licence object or implementation.
     * @return Details of Nuix licence object.
     */
    public static String getLicenceDetails(Licence licence, Format format) {
        // A null whitelist means every property is kept in text form.
        return getLicenceDetails(licence, null, format);
    }

    /**
     * Stages of the reflective walk, in the order it descends: the licence proxy, its invocation
     * handler, the licence implementation found in a handler field, and the product object holding
     * the Properties.
     */
    enum ObjectType {
        LICENCE,
        INVOCATION_HANDLER,
        LICENCE_IMPLEMENTATION,
        PRODUCT,
    }

    /**
     * Retrieve details from a Licence object.
     *
     * @param licence Nuix Licence object or implementation.
     * @return Details of Nuix licence object.
     */
    public static String getLicenceDetails(Licence licence, Set<String> whitelistedProperties, Format format) {
        // Never returns null: a null licence, or a walk that finds nothing, gives "n/a".
        if (licence == null) return "n/a";
        LOGGER.info("Getting fingerprint for licence " + licence.toString());
        boolean logEnabled = false;
        // The first pass treats the object as a proxy and goes through its invocation handler. The
        // second pass treats the object itself as the implementation, for when the walk from a
        // proxy found nothing.
        String licenceDetails = logObjectReflectionInfo("", licence, licence.getClass(), ObjectType.LICENCE, whitelistedProperties, logEnabled, format);
        if (licenceDetails == null) {
            licenceDetails = logObjectReflectionInfo("", licence, licence.getClass(), ObjectType.LICENCE_IMPLEMENTATION, whitelistedProperties, logEnabled, format);
        }
        if (licenceDetails == null) {
            licenceDetails = "n/a";
        }
        return licenceDetails;
    }

    /**
     * Returns the rendered properties from the first path that reaches a qualifying Properties
     * field, or null when none does. Failures along a path are caught and the walk moves on to the
     * next field or method. With logEnabled false, none of the inspection logging runs.
     */
    private static String logObjectReflectionInfo(String prefix, Object o, Class c, ObjectType objectType, Set<String> whitelistedProperties, boolean logEnabled, Format format) {
        if (logEnabled)
            LOGGER.info(prefix + "==== Inspection " + objectType + "\t" + c.toString() + " " + o.toString());
        // 2. reflect LICENCE
        if (objectType == ObjectType.LICENCE) {
            // getDeclaredMethods covers class c alone. The static getInvocationHandler of
            // java.lang.reflect.Proxy is reached when the superclass step at the end recurses up
            // to Proxy.
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                if (method.getName().equals("getInvocationHandler")) {
                    try {
                        if (logEnabled)
                            LOGGER.info(prefix + "Attempting to get invocation handler");
                        // For a static method the receiver is ignored and o is the single
                        // argument. The cast then fails, and the failure is caught, if the result
                        // is not an InvocationHandler.
                        Object invocationHandlerO = method.invoke(o, o);
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerO;

                        String result = logObjectReflectionInfo(prefix + "\t", invocationHandlerO, invocationHandlerO.getClass(), ObjectType.INVOCATION_HANDLER, whitelistedProperties, logEnabled, format);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        if (logEnabled)
                            LOGGER.info(prefix + " Cannot invoke method, " + e.getMessage());
                    }
                }
            }
        }
        // 3. reflect INVOCATION_HANDLER
        if (objectType == ObjectType.INVOCATION_HANDLER) {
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
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                // A field whose toString contains shortName= is treated as the licence
                // implementation and inspected at the next stage.
                if (fieldValue.contains("shortName=")) {
                    try {
                        Object licenceImplementation = field.get(o);
                        String result = logObjectReflectionInfo(prefix + "\t", licenceImplementation, licenceImplementation.getClass(), ObjectType.LICENCE_IMPLEMENTATION, whitelistedProperties, logEnabled, format);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        if (logEnabled)
                            LOGGER.info(prefix + " Cannot case field value, " + e.getMessage());
                    }
                }
            }
        }
        // 3. reflect LICENCE_IMPLEMENTATION
        if (objectType == ObjectType.LICENCE_IMPLEMENTATION) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(o) == null) continue;
                    fieldValue = field.get(o).toString();
                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                // Class.toString includes the package, so this case-sensitive match picks any
                // field whose type name contains product anywhere in the package or class name.
                if (field.getType().toString().contains("product")) {
                    try {
                        Object licenceProduct = field.get(o);
                        String result = logObjectReflectionInfo(prefix + "\t", licenceProduct, licenceProduct.getClass(), ObjectType.PRODUCT, whitelistedProperties, logEnabled, format);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        if (logEnabled)
                            LOGGER.info(prefix + " Cannot case field value, " + e);
                    }
                }
            }
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
            }
        }
        // 3. reflect PRODUCT
        if (objectType == ObjectType.PRODUCT) {
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String fieldValue = "n/a";
                try {
                    if (field.get(o) == null) continue;
                    fieldValue = field.get(o).toString();
                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled)
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                if (field.getType().toString().contains("java.util.Properties")) {
                    try {
                        Properties licenceProperties = (Properties) field.get(o);
                        // A Properties map counts as licence data only if it has an id key and at
                        // least one of the four keys checked next. Other Properties fields are
                        // passed over.
                        if (!licenceProperties.stringPropertyNames().contains("id")) continue;
                        if (licenceProperties.stringPropertyNames().contains("deadline") ||
                                licenceProperties.stringPropertyNames().contains("created-at") ||
                                licenceProperties.stringPropertyNames().contains("profile") ||
                                licenceProperties.stringPropertyNames().contains("max-version-family")) {
                            // TreeSet keeps entries sorted and unique, so the text does not depend
                            // on the Properties iteration order, and the fingerprint taken from it
                            // stays stable.
                            Set<String> flattenedProperties = new TreeSet<>();
                            Set<String> listedProperties = new TreeSet<>();
                            String s;
                            switch (format) {
                                case TEXT: {
                                    for (String propertyName : licenceProperties.stringPropertyNames()) {
                                        String propertyValue = null;
                                        // A property outside the whitelist keeps a null value and
                                        // is dropped below, except id, which is always read.
                                        if (whitelistedProperties == null || whitelistedProperties.contains(propertyName)) {
                                            propertyValue = licenceProperties.get(propertyName).toString();
                                        }
                                        if (propertyName.equals("id")) {
                                            propertyValue = licenceProperties.get(propertyName).toString();
                                            // Only the part after the last @ is kept, so
                                            // "user@NX123" gives "NX123", and an id without @
                                            // stays as it is.
                                            String[] splits = propertyValue.split("@");
                                            propertyValue = splits[splits.length - 1];
                                        }
                                        if (propertyName.startsWith("source.location")) {
                                            // Leading and trailing slashes are stripped, so
                                            // "/srv/" gives "srv". A value left null by the
                                            // whitelist stays null, because strip returns null for
                                            // null.
                                            propertyValue = StringUtils.strip (propertyValue, "/");
                                        }
                                        if (propertyValue != null) {
                                            flattenedProperties.add(propertyName + "=" + propertyValue);
                                        }
                                    }
                                    // Produces text such as "created-at=X, id=NX1, owner=Y", in
                                    // sorted key order.
                                    return String.join(", ", flattenedProperties);
                                }
                                default: {
                                    // Any format other than TEXT serializes the whole Properties
                                    // map with Gson and ignores the whitelist.
                                    Gson gson = new Gson();
                                    s = gson.toJson(licenceProperties);
                                    return s;
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                        }
                    }
                }
            }
            Method[] methods = c.getDeclaredMethods();
            for (Method method : methods) {
                if (logEnabled)
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
            }
        }

        // 4. get superclass
        Class superClass = c.getSuperclass();
        // When this stage finds nothing in c, the same stage is repeated on the superclass with
        // the same object, so inherited fields and methods get inspected. The climb ends after
        // Object, whose superclass is null.
        if (superClass != null && superClass != c) {
            String result = logObjectReflectionInfo(prefix, o, superClass, objectType, whitelistedProperties, logEnabled, format);
            if (result != null) {
                return result;
            }
        }

        // null tells the caller to try its next field or method.
        return null;
    }

}
