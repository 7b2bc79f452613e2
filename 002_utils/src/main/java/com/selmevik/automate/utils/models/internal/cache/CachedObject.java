/*
 * Wraps a value with an absolute expiry time in UTC epoch milliseconds, set at construction to now
 * plus the given lifetime. The value counts as expired once the clock passes that instant.
 */
package com.selmevik.automate.utils.models.internal.cache;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CachedObject<T> implements Serializable {
    private T object;
    private long expirationMs;

    public CachedObject() {

    }

    public CachedObject(T t, long expireInMs) {
        this.object = t;
        this.expirationMs = DateTime.now(DateTimeZone.UTC).getMillis() + expireInMs;
    }

    public boolean isExpired() {
        // The comparison is strictly greater, so at exactly the expiry millisecond the object
        // still counts as live.
        return DateTime.now(DateTimeZone.UTC).getMillis() > getExpirationMs();
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public long getExpirationMs() {
        return expirationMs;
    }

    public void setExpirationMs(long expirationMs) {
        this.expirationMs = expirationMs;
    }
}
