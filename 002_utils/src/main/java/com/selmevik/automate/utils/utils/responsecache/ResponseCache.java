/*
 * Decides whether an HTTP request may be answered with 304 Not Modified. It compares the
 * If-None-Match header, shaped "<lastModified>-<sessionId>" with "--gzip" removed, against stored
 * timestamps. A singleton keeps, per CacheKey and id, the millisecond time the data was last
 * treated as changed; getLastModified hands these out and renews them after their validity. The
 * getResponse overloads return a 304 or throw a CacheException subtype telling the caller to build
 * a fresh response. initialize must run before getInstance or any method that reads the static
 * configuration.
 */
package com.selmevik.automate.utils.utils.responsecache;

import com.selmevik.automate.utils.api.internal.configuration.CacheConfiguration;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ResponseCache implements Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResponseCache.class);
    private static ResponseCache instance;
    private static CacheConfiguration configuration;
    /**
     * Maps key to id to last-modified millis. Each constructor call replaces it with an empty map
     * and close sets it to null, so a new instance drops every stored time.
     */
    private static Map<CacheKey, Map<String, Long>> cache;
    private static long creationDate;

    /**
     * Milliseconds a not-modified request may wait before answering; applied only when
     * enableDelayOnNotModified is true.
     */
    private long nativeETagDelay = 1000;
    private long virtualETagDelay = 1000;
    boolean enableVirtualTag = false;
    boolean enableDelayOnNotModified = false;

    /**
     * Remembered ETags keyed by request URI plus session id, consulted only when enableVirtualTag
     * is on and no header is sent.
     */
    private Map<String, String> virtualETag = new LinkedHashMap<>();
    private ResponseCache() {
        cache = new HashMap<>();
    }

    public static void initialize(CacheConfiguration configuration) {
        setConfiguration(configuration);
    }

    private static void setConfiguration(CacheConfiguration configuration) {
        ResponseCache.configuration = configuration;
    }

    /**
     * Reads configuration, so initialize must come first. Once the instance is older than the
     * global max validity, for example 3600001 ms against a limit of 3600000, it is closed and
     * replaced, forgetting every timestamp.
     */
    public synchronized static ResponseCache getInstance() {
        if (instance == null) {
            instance = new ResponseCache();
            creationDate = DateTime.now(DateTimeZone.UTC).getMillis();
        }

        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        if (currentMillis - creationDate > configuration.getGlobalResponseCacheMaxValidity()) {
            LOGGER.info("Resetting Global Response Cache");
            creationDate = currentMillis;
            try {
                instance.close();
            } catch (IOException e) {
                LOGGER.error("Unexpected error", e);
            }

            instance = new ResponseCache();
        }

        return instance;
    }

    /**
     * Hashes the class name plus the JSON form with MD5 and keeps the first four digest bytes as
     * eight lowercase hex digits. Null input or a missing MD5 provider gives null.
     */
    public String hashObject(Object o) {
        if (o == null) {
            return null;
        }
        String json = o.getClass().toString() + "" + SerializationUtils.toJson(o);
        try {
            return DatatypeConverter.printHexBinary(MessageDigest.getInstance("MD5").digest(json.getBytes())).substring(0, 8).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Cannot hash object", e);
            return null;
        }
    }

    public Long getLastModified(CacheKey key, String id) {
        return getLastModified(key, id, configuration.getResponseCacheMaxValidity());
    }

    /**
     * With the cache disabled each call returns the current time, so no ETag matches. Otherwise,
     * with stored 1000 and validity 500, a call at 1600 sees 600 > 500, so it stores and returns
     * 1600; a call at 1400 still returns 1000.
     */
    public Long getLastModified(CacheKey key, String id, long validity) {
        if (configuration.getDisableResponseCache()) {
            return DateTime.now(DateTimeZone.UTC).getMillis();
        }

        synchronized (ResponseCache.class) {
            Map<String, Long> lastModifiedById = cache.get(key);
            if (lastModifiedById == null) {
                lastModifiedById = new HashMap<>();
                cache.put(key, lastModifiedById);
            }

            Long lastModified = lastModifiedById.get(id);
            long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
            if (lastModified == null || currentMillis - lastModified > validity) {
                if (lastModified != null) {
                    // Waiters in getResponse lock the very Long returned earlier, so notifying the
                    // replaced object ends their wait early.
                    synchronized (lastModified) {
                        lastModified.notifyAll();
                    }
                }
                lastModified = currentMillis;
                lastModifiedById.put(id, lastModified);
            }

            return lastModified;
        }
    }

    /**
     * Removing the entry makes the next getLastModified mint a new time, so existing ETags stop
     * matching. It also wakes any request waiting on the removed timestamp.
     */
    public void resetKeyId(CacheKey key, String id) {
        synchronized (ResponseCache.class) {
            Map<String, Long> lastModifiedById = cache.get(key);
            if (lastModifiedById != null) {
                Long timestamp = lastModifiedById.remove(id);
                if (timestamp != null) {
                    synchronized (timestamp) {
                        timestamp.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Unlike resetKeyId this wakes no waiters; they finish when their delay runs out.
     */
    public void resetAll() {
        synchronized (ResponseCache.class) {
            cache.clear();
        }
    }

    /**
     * Returns the tag remembered for this URI and session, or else a random number string; only
     * the lookup is locked.
     */
    private String getVirtualETag(HttpServletRequest request, String sessionId) {
        String key = request.getRequestURI() + sessionId;
        String previousETag;
        synchronized (virtualETag) {
            previousETag = virtualETag.get(key);
        }
        if (previousETag != null) {
            return previousETag;
        }
        Random random = new Random();
        return "" + random.nextDouble();
    }

    private void setVirtualETag(HttpServletRequest request, String sessionId, String tag) {
        String key = request.getRequestURI() + sessionId;
        synchronized (virtualETag) {
            // Evicts the oldest entries while there are over 100 before adding, so the map can
            // hold 101 after the put.
            while (virtualETag.size() > 100) {
                Iterator<Map.Entry<String, String>> iterator = virtualETag.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
            virtualETag.put(key, tag);
        }
    }
    
    /**
     * A matching ETag may wait for a change before returning 304. Every other path ends in
     * CacheStaleException carrying the timestamp the next ETag must start with.
     */
    public Response getResponse(CacheKey cacheKey, String id, HttpServletRequest request, String sessionId) throws CacheException {
        boolean eTagIsVirtual = false;
        if (configuration.getDisableResponseCache()) {
            throw new CachDisabledException();
        }
        String etag = request.getHeader("If-None-Match");

        if (etag == null) {
            if (enableVirtualTag) {
                eTagIsVirtual = true;
                etag = getVirtualETag(request, sessionId);
            }
            else {
                Random random = new Random();
                etag = "" + random.nextInt();
            }
        }

        // For example "1600-abc--gzip" becomes "1600-abc" and splits into "1600" and "abc"; the
        // second part must equal sessionId.
        etag = etag.replace("--gzip", "");
        String[] splits = etag.split("-");

        if (splits.length >= 2 && splits[1].equals(sessionId)) {
            String browserLastModified = splits[0];
            Long cacheLastModified = getInstance().getLastModified(cacheKey, id);

            if (browserLastModified.equals("" + cacheLastModified)) {

                //If the user is just loading the page (F5), return the latest
                //Otherwise, optionally wait for a change before answering
                String header = request.getHeader("X-Application-State");
                // An initial page load ("init", any case) skips the wait and the 304 and gets a
                // stale answer with the latest timestamp.
                if (header != null && header.toLowerCase().equals("init")) {

                }
                else {
                    try {
                        // wait releases this monitor and returns after the delay, or earlier when
                        // getLastModified or resetKeyId notifies this same Long.
                        synchronized (cacheLastModified) { //Wait or unlock
                            if (enableDelayOnNotModified) {
                                if (eTagIsVirtual) {
                                    cacheLastModified.wait(virtualETagDelay);
                                }
                                else {
                                    cacheLastModified.wait(nativeETagDelay);
                                }
                            }
                        }

                        // Only native ETags get a 304 here; a virtual one only delays, and an
                        // interrupted wait skips straight to the stale answer.
                        if (!eTagIsVirtual) {
                            return Response.status(304).build();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        // Fetched again because the wait may have let the time pass its validity and be renewed.
        // The result becomes this URI and session's virtual ETag.
        Long newCacheLastModified = getInstance().getLastModified(cacheKey, id);
        setVirtualETag(request, sessionId, "" + newCacheLastModified + "-" + sessionId);

        throw new CacheStaleException(newCacheLastModified);
    }

    /**
     * Checks against a caller-supplied time. "1600-abc" with lastModified 1600 and session "abc"
     * gives 304, while 1700 gives CacheStaleException.
     */
    public Response getResponse(long lastModified, HttpServletRequest request, String sessionId) throws CacheException {
        if (configuration.getDisableResponseCache()) {
            throw new CachDisabledException();
        }
        String etag = request.getHeader("If-None-Match");

        if (etag == null) {
            throw new CacheKeyMissingException();
        }

        etag = etag.replace("--gzip", "");
        String[] splits = etag.split("-");

        if (splits.length >= 2 && splits[1].equals(sessionId)) {
            if (splits[0].equals("" + lastModified)) {
                return Response.status(304).build();
            }
            else {
                throw new CacheStaleException();
            }
        }

        throw new CacheKeyDifferentException();
    }

    /**
     * Compares the whole header, minus "--gzip", with key. Key "9e107d9d" with header
     * "9e107d9d--gzip" gives 304; any other header is stale.
     */
    public Response getResponse(String key, HttpServletRequest request) throws CacheException {
        if (configuration.getDisableResponseCache()) {
            throw new CachDisabledException();
        }
        if (key == null) {
            throw new CacheKeyMissingException();
        }
        String etag = request.getHeader("If-None-Match");
        if (etag == null) {
            throw new CacheKeyMissingException();
        }

        etag = etag.replace("--gzip", "");
        if (etag.equals(key)) {
            return Response.status(304).build();
        }
        throw new CacheStaleException();
    }

    /**
     * getInstance calls this just before constructing a replacement, whose constructor installs a
     * new map.
     */
    @Override
    public void close() throws IOException {
        cache = null;
    }
}
