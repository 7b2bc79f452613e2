package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.internal.cache.CachedObject;
import com.selmevik.automate.utils.utils.IconUtils;
import com.selmevik.automate.utils.utils.MimeTypeUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Used for generating and retrieving {@link BufferedImage} file extension icons as byte arrays.
 */
public class FileExtensionIconWorker {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileExtensionIconWorker.class);

    private final SchedulerApplication schedulerApplication;

    private final Map<String, CachedObject<byte[]>> extensionIcons;
    private final Map<String, CachedObject<byte[]>> largeExtensionIcons;

    public FileExtensionIconWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.extensionIcons = new ConcurrentHashMap<>();
        this.largeExtensionIcons = new ConcurrentHashMap<>();

        // The purge starts at once and then runs every 60 minutes. Reads also check expiry, so the
        // purge only limits memory.
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            extensionIcons.values().removeIf(CachedObject::isExpired);
            largeExtensionIcons.values().removeIf(CachedObject::isExpired);
        }, 0L, 60L, TimeUnit.MINUTES);
    }

    /**
     * Retrieves the icon for the file extension as a byte array.
     *
     * @param extension The extension to get the icon for.
     * @param getLargeIcon Whether the large or small version of the icon should be returned.
     * @return The icon byte array.
     */
    public byte[] getExtensionIcon(String extension, boolean getLargeIcon) {
        // Small and large icons are cached apart because the same extension has both sizes.
        Map<String, CachedObject<byte[]>> cachedIcons;
        if (getLargeIcon) {
            cachedIcons = largeExtensionIcons;
        } else {
            cachedIcons = extensionIcons;
        }
        
        CachedObject<byte[]> cachedIcon = cachedIcons.get(extension);

        // Two calls that miss at the same time may both build the icon. The last put wins.
        if (cachedIcon == null || cachedIcon.isExpired()) {
            byte[] iconData = getIconDataForExtension(extension, getLargeIcon);

            if (iconData != null) {
                cachedIcon = new CachedObject<>(iconData, schedulerApplication.getConfiguration().getFileIconCacheKeepAlive());
            } else {
                // A failed build is cached as null for 60000 ms, which is one minute. This stops
                // the icon from being rebuilt on every request but lets it be tried again soon.
                cachedIcon = new CachedObject<>(null, 60000L);
            }

            cachedIcons.put(extension, cachedIcon);
        }

        return cachedIcon.getObject();
    }

    /**
     * Retrieves the icon for the file mimetype as a byte array.
     *
     * @param mimeType The mimetype to get the icon for.
     * @param getLargeIcon Whether the large or small version of the icon should be returned.
     * @return The icon byte array.
     */
    public byte[] getMimeTypeIcon(String mimeType, boolean getLargeIcon) {
        String extension = MimeTypeUtils.getInstance().getDefaultExtension(mimeType);

        // A MIME type with no known extension maps to "directory" or to "". All such unknown types
        // share the "" cache entry.
        if (extension == null) {
            if (mimeType.equalsIgnoreCase("filesystem/directory")) {
                extension = "directory";
            } else {
                extension = "";
            }
        }
        
        return getExtensionIcon(extension, getLargeIcon);
    }

    // Generates file icon data and returns its PNG byte array.
    private byte[] getIconDataForExtension(String extension, boolean getLargeIcon) {
        BufferedImage image = IconUtils.getImageIcon(extension, getLargeIcon);

        if (image != null) {
            try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                ImageIO.write(image, "PNG", byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                LOGGER.error("Failed to get icon data for extension: " + extension, e);
            }
        }

        return null;
    }
}
