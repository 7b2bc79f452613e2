/*
 * Signals an outdated client ETag and carries the timestamp to use next, or a random int when the
 * no-argument constructor is used.
 */
package com.selmevik.automate.utils.utils.responsecache;

public class CacheStaleException extends CacheException {
    private long lastModified;

    public CacheStaleException(long lastModified) {
        this.lastModified = lastModified;
    }

    public CacheStaleException() {
        this.lastModified = random.nextInt();
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
