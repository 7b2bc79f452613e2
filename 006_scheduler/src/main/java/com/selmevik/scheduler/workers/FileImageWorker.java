/*
 * Caches image bytes per extension with a time limit, in a concurrent map keyed by the extension
 * string. getFileImage is the only access path. When an entry is missing or expired, it stores a
 * fresh entry holding null, and that stored value is what calls get back until the entry expires.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.internal.cache.CachedObject;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FileImageWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileImageWorker.class);

    private SchedulerApplication schedulerApplication;

    private Map<String, CachedObject<byte[]>> fileImageCache;

    public FileImageWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.fileImageCache = new ConcurrentHashMap<>();
    }

    public byte[] getFileImage(String extension) {
        CachedObject<byte[]> cachedImage = fileImageCache.get(extension);
        boolean cacheExpired = false;

        // Cache available? Check expiration
        if (cachedImage != null && DateTime.now(DateTimeZone.UTC).getMillis() > cachedImage.getExpirationMs()) {
            cacheExpired = true;
        }

        // Cache not available or expired?
        // Cache a null image
        if (cacheExpired || cachedImage == null) {
            cachedImage = new CachedObject<byte[]>();
            cachedImage.setObject(null);

            // Keep null images cached for 10 minutes
            cachedImage.setExpirationMs(DateTime.now(DateTimeZone.UTC).getMillis() + 600000);
            fileImageCache.put(extension, cachedImage);
        }

        // Cached image available?
        if (cachedImage != null) {
            return cachedImage.getObject();
        }

        return null;
    }
}
