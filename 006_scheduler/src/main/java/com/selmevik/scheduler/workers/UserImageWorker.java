/*
 * Returns profile images for usernames. It fetches them through the enabled OIDC user-service
 * clients and caches each result, found or not, in a concurrent map keyed by username with an
 * expiry time.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.internal.cache.CachedObject;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.microsoft.OidcMicrosoftBearerUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UserImageWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserImageWorker.class);
    private SchedulerApplication schedulerApplication;
    private Map<String, CachedObject<byte[]>> userImageCache;

    private String emailPattern =
        "[^@]+@[^\\.]+\\..+";
    private Pattern emailRegexPattern = Pattern.compile(emailPattern);

    public UserImageWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        userImageCache = new ConcurrentHashMap<>();
    }

    public byte[] getUserImage(BearerUser user, String username)  {
        CachedObject<byte[]> cachedImage = userImageCache.get(username);
        boolean cacheExpired = false;
        if(cachedImage != null && DateTime.now(DateTimeZone.UTC).getMillis() > cachedImage.getExpirationMs()) {
            cacheExpired = true;
        }
        // A fetch happens only when three things hold: the entry is missing or expired, the user's
        // class is exactly OidcMicrosoftBearerUser (subclasses do not count), and the username
        // looks like an email. Otherwise whatever is cached, even an expired entry, is returned.
        if ((cacheExpired || cachedImage == null) && user.getClass().equals(OidcMicrosoftBearerUser.class) && emailRegexPattern.matcher(username).matches()) {
            byte[] image = null;
            // Clients are tried in order and the first non-null image wins. Its entry lives for
            // the configured keep-alive added to the current UTC millis.
            for (MicrosoftOidcUserServiceClient client : schedulerApplication.getUsersResource().getEnabledMicrosoftOidcClients()) {
                image = client.getMicrosoftUserImage(username);
                if (image != null) {
                    cachedImage = new CachedObject<>();
                    cachedImage.setObject(image);
                    cachedImage.setExpirationMs(DateTime.now(DateTimeZone.UTC).getMillis()+schedulerApplication.getConfiguration().getUserImageCacheKeepAlive());
                    break;
                }
            }
            // A miss is cached as a null image for 600000 ms, that is 10 minutes, so the clients
            // are not asked again on every call.
            if(image == null) {
                cachedImage = new CachedObject<>();
                cachedImage.setObject(null);
                cachedImage.setExpirationMs(DateTime.now(DateTimeZone.UTC).getMillis()+600000);
            }
            userImageCache.put(username, cachedImage);
        }
        if (cachedImage != null) {
            return cachedImage.getObject();
        } else return null;
    }
}
