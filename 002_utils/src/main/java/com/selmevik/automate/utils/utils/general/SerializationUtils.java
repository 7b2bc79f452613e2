package com.selmevik.automate.utils.utils.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * Holds shared Gson instances that write NaN and infinities instead of rejecting them. toJson
 * keeps null fields; toDbJson leaves them out. fromJson always uses the null-keeping instance.
 */
public class SerializationUtils {
    public static Gson gsonWithNulls = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues().create();
    public static Gson gsonWithoutNulls = new GsonBuilder().serializeSpecialFloatingPointValues().create();


    public static String toJson(Object o, boolean serializeNulls) {
        if (serializeNulls)
            return gsonWithNulls.toJson(o);
        return gsonWithoutNulls.toJson(o);
    }
    public static String toJson(Object o) {
        return toJson(o, true);
    }
    public static String toDbJson(Object o) {
        return toJson(o, false);
    }

    public static <T> T fromJson(String str, Class<T> type) throws JsonSyntaxException {
        return gsonWithNulls.fromJson(str, type);
    }
    /**
     * T is taken from the assignment: the compiler passes an empty T[] whose component type is the
     * class to read, so leave type out when calling.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String str, T... type) throws JsonSyntaxException {
        return gsonWithNulls.fromJson(str, (Class<T>) type.getClass().getComponentType());
    }
}
