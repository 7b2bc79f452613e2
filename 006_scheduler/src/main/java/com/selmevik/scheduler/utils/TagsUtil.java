/*
 * Holds tag names used by the scheduler and checks a string map of tags. hasTagValue is true only
 * when the tag is present and exactly equals the given value; hasTag is true when the tag maps to
 * any non-null value. Both return false for a null map.
 */
package com.selmevik.scheduler.utils;

import java.util.Map;

public final class TagsUtil {

    public static String ELIGIBLE_FOR_LOCAL_POOL = "eligibleForLocalPool";
    public static String CLOUD_INSTANCE_ID = "cloudInstanceId";
    public static String CLOUD_PROVIDER = "cloudProvider";
    public static String RESOURCE_POOL_ID = "resourcePoolId";
    public static String ENGINE_ROLE = "engineRole";

    public static boolean hasTagValue(String tagName, String tagValue, Map<String, String> tags) {
        if (tags != null) {
            String effectiveTagValue = tags.get(tagName);
            if (effectiveTagValue != null) {
                // A null tagValue never matches, because equals(null) is false.
                if (effectiveTagValue.equals(tagValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasTag(String tagName, Map<String, String> tags) {
        if (tags != null) {
            String effectiveTagValue = tags.get(tagName);
            if (effectiveTagValue != null) {
                return true;
            }
        }
        return false;
    }

}
