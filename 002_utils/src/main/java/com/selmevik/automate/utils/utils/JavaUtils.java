/*
 * Works out Java major versions, either for the running JVM from the java.version property or for
 * another executable by running it with -version. It also maps a version to the JVM flag that
 * turns off crash dumps. Both the legacy 1.x form and the modern form are reduced to a single
 * integer by getVersionFromString.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JavaUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JavaUtils.class);
    /**
     * A running JVM below this major version makes isVersionBelowRecommended return true.
     */
    private static final int RECOMMENDED_JAVA_VERSION = 11;

    /**
     * Java 9 and later get the core-dump option; versions 8 and below get the minidump option
     * instead.
     */
    public static String getDisableCrashDumpString(int javaVersion) {
        if (javaVersion >= 9) {
            return "-XX:-CreateCoredumpOnCrash";
        } else {
            return "-XX:-CreateMinidumpOnCrash";
        }
    }

    public static boolean isVersionBelowRecommended() {
        return getVersion() < RECOMMENDED_JAVA_VERSION;
    }

    public static int getVersion() {
        return getVersionFromString(System.getProperty("java.version"));
    }

    public static int getVersionFromString(String version) {
        // Legacy form: from "1.8.0_292" only the single character after "1." is kept, giving "8".
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            // Modern form keeps the text before the first dot, so "11.0.2" gives "11"; a bare "17"
            // has no dot and is left unchanged.
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }
        }
        // This removes the first non-digit and everything after it, so "17-ea" becomes "17"; text
        // with no leading digit leaves an empty string, and parseInt then throws
        // NumberFormatException.
        version = version.replaceFirst("\\D.*", "");
        return Integer.parseInt(version);
    }

    /**
     * Runs the given executable with -version and parses the first x.y.z, or quoted major number,
     * found in its output.
     * Throws IllegalArgumentException when the process fails or no version line appears.
     */
    public static int getVersion(String javaExecutable) {
        // Matches either a dotted triple such as 11.0.2, or a run of digits directly after a
        // quote, as in version "17" printed with no dots.
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+|(?<=\")\\d+)");
        List<String> commands = new ArrayList<>();
        commands.add(javaExecutable);
        commands.add("-version");
        ProcessBuilder pb = new ProcessBuilder(commands);
        Process p = null;
        try {
            p = pb.start();
            // The process is waited for before any output is read; its exit code is only logged,
            // at debug level.
            int errCode = p.waitFor();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error getting java version: " + errCode);
            }
            // The -version banner is read from the error stream; the other two streams are opened
            // here only so that try-with-resources closes them.
            try (OutputStream processInput = p.getOutputStream();
                 InputStream processOutput = p.getInputStream();
                 BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                String s;
                while ((s = stdInput.readLine()) != null) {
                    LOGGER.info("Java version: " + s);
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        // The first matching line wins: openjdk version "11.0.2" matches 11.0.2,
                        // and getVersionFromString turns that into 11.
                        return getVersionFromString(matcher.group());
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.error("Unexpected error", e);
        } finally {
            if (p != null) {
                // The child process is destroyed on every path, including an early return from
                // inside the loop.
                p.destroy();
            }
        }
        // Reached when the process cannot start, when the wait is interrupted, or when no output
        // line matches the pattern.
        throw new IllegalArgumentException("Cannot get java version from " + javaExecutable);
    }
}
