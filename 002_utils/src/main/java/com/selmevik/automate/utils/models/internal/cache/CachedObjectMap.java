/*
 * Cache keyed by String and backed by a ConcurrentHashMap. Each put stamps the entry with one
 * fixed lifetime, and reads hide expired entries. Expired entries stay stored until clearExpired
 * or clear removes them.
 */
package com.selmevik.automate.utils.models.internal.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedObjectMap<T> {
    private final Map<String, CachedObject<T>> cachedObjectMap;
    private final long expireInMs;

    public CachedObjectMap() {
        // The default lifetime is 10,000 ms, so each entry is live for ten seconds.
        this(10_000L);
    }

    public CachedObjectMap(long expireInMs) {
        this.cachedObjectMap = new ConcurrentHashMap<>();
        this.expireInMs = expireInMs;
    }

    public T get(String key) {
        CachedObject<T> cachedObject = cachedObjectMap.get(key);
        // Returns null both for a missing key and for an expired one, so a stored null value looks
        // the same as a miss.
        return cachedObject != null && !cachedObject.isExpired() ? cachedObject.getObject() : null;
    }

    public void put(String key, T object) {
        cachedObjectMap.put(key, new CachedObject<>(object, expireInMs));
    }

    public void clearExpired() {
        cachedObjectMap.values().removeIf(CachedObject::isExpired);
    }

    public void clear() {
        cachedObjectMap.clear();
    }
}
