/*
 * Lazily creates one shared JobDetailsSerializer on first request; synchronized access stops
 * concurrent callers from building two.
 */
package com.selmevik.scheduler.persistance;

public class JobDetailsSerializerFactory {

    private static JobDetailsSerializer serializer = null;

    public static synchronized JobDetailsSerializer getSerializer() {

        if (serializer == null) {
            serializer = new JobDetailsSerializer();
        }

        return serializer;
    }
}
