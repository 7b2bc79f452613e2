package com.selmevik.automate.utils.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the command lines of started processes
 */
public final class CommandLineUtils {

  /**
   * The null device, for discarding a process's output
   */
  public static final File NULL_FILE = new File(System.getProperty("os.name").contains("Windows") ? "NUL" : "/dev/null");

  /**
   * The jar (or classes folder) this code was loaded from
   */
  public static File getJarFile() throws URISyntaxException {
    return new File(CommandLineUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  /**
   * The system properties that "-D" arguments set, e.g. "-Dnuix.a=1" gives "nuix.a" to "1" and
   * "-Dnuix.b" gives "nuix.b" to ""; other arguments set none and are left out
   */
  public static Map<String, String> extractCommandLineArguments(String[] arguments) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String argument : arguments) {
      if (!argument.startsWith("-D")) {
        continue;
      }
      int equalsIndex = argument.indexOf('=');
      if (equalsIndex < 0) {
        result.put(argument.substring(2), "");
      } else {
        result.put(argument.substring(2, equalsIndex), argument.substring(equalsIndex + 1));
      }
    }
    return result;
  }
}
