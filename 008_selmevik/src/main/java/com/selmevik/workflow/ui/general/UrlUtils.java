/*
 * Hands a URL string to the platform's desktop browser integration, and does nothing when that
 * integration or its browse action is unavailable.
 */
package com.selmevik.workflow.ui.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the system's browser; failures are only logged.
 */
public class UrlUtils
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UrlUtils.class);

    public static void showUrl(String url)
    {
        try
        {
            // Both checks come first because on a platform without desktop or browse support
            // getDesktop or browse would throw; here such a platform just skips the call.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(new URI(url));
        }
        catch (Exception e)
        {
            // A malformed URL (URISyntaxException) or a failing browse also lands here, so no
            // exception reaches the caller.
            LOGGER.error("Cannot open " + url, e);
        }
    }
}
