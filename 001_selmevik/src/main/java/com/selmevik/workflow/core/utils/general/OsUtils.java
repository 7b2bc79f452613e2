/*
 * Reports the host machine's computer name and BIOS serial number, and the login name of the user.
 * The name and the serial are looked up once and kept in static fields, so later calls return the
 * kept value without a new lookup, even when that value is the fallback Unknown. The user name is
 * read from the system property on each call.
 */
package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Scanner;

/**
 * Utilities class to manage OS features.
 */
public class OsUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OsUtils.class);

    private static String sn = null;
    private static String name = null;

    /**
     * Determines the computer name, if possible.
     *
     * @return The computer name, or Unknown
     */
    public static String getComputerName() {
        if (name != null) {
            return name;
        }
        Map<String, String> env = System.getenv();
        // Environment variables are tried before any network lookup, COMPUTERNAME first and then
        // HOSTNAME, so when both are set COMPUTERNAME wins.
        if (env.containsKey("COMPUTERNAME")) {
            name = env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            name = env.get("HOSTNAME");
        } else {
            try {
                // Reached only when neither variable exists; if the local host cannot be resolved,
                // the name becomes Unknown.
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                name = "Unknown";
            }
        }
        return name;
    }

    /**
     * Gets the system SN.
     *
     * @return The SN, or Unknown.
     */
    public static final String getSerialNumber() {
        if (sn != null) {
            return sn;
        }
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs the Windows wmic query. If the command cannot be started, the IOException is
            // logged below and the result falls back to Unknown.
            Process process = runtime.exec(new String[]{"wmic", "bios", "get", "serialnumber"});
            try (InputStream is = process.getInputStream()) {
                Scanner sc = new Scanner(is);
                while (sc.hasNext()) {
                    String next = sc.next();
                    // The output is split on whitespace and the token after the SerialNumber
                    // header is taken as the value; if the header never appears, sn stays null.
                    if ("SerialNumber".equals(next)) {
                        sn = sc.next().trim();
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot get system SN", e);
        }
        if (sn == null) {
            sn = "Unknown";
        }
        return sn;
    }

    /**
     * Returns the user name.
     *
     * @return The user name
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }
}
