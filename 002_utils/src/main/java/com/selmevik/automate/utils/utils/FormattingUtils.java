package com.selmevik.automate.utils.utils;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Basic string formatting helpers
 */
public final class FormattingUtils {

  /**
   *
   * @param source string possibly containing many lines
   * @return the set of non-empty trimmed lines of the original content
   */
  public static Set<String> splitLines(String source) {
    Set<String> result = new HashSet<>();
    if (source == null) {
      //null yields an empty set
      return result;
    }
    String[] splits = source.split("\\n");
    for (String split : splits) {
      String normalizedSplit = split.trim();
      if (normalizedSplit.length() > 0) {
        result.add(normalizedSplit);
      }
    }
    return result;
  }

  public static String toConstantName(String source) {
    return source.replace(' ', '_').toUpperCase();
  }

    public static String fromConstantName(String constName) {
        return WordUtils.capitalizeFully(constName.replace('_', ' '));
    }

    /**
     * Converts UPPER_SCORE_NAME to lowerCamelName
     * @param constant in case-sensitive upper-case with where parts are delimited by underscore
     * @return (lower) camelCase version of the input
     */
    public static String constantToCamelCase(String constant) {
        String[] split = constant.toLowerCase().split("_");
        StringBuilder result = new StringBuilder(split[0]);
        for (int i = 1; i < split.length; i++) {
            result.append(split[i].substring(0, 1).toUpperCase())
                  .append(split[i], 1, split[i].length());
        }
        return result.toString();
    }

  /**
   * Lower-cases fingerprints and strips everything except hex digits and spaces
   */
  public static Set<String> normalizeCertificateFingerprints(Set<String> fingerprints) {
    Set<String> whitelistedCertFingerprints = new HashSet<>();
    if (fingerprints != null) {
      for (String fingerprint : fingerprints) {
        whitelistedCertFingerprints.add(fingerprint.toLowerCase().replaceAll("[^a-f0-9 ]", ""));
      }
    }
    return whitelistedCertFingerprints;
  }

  /**
   * Extracts file type colors based on a handful of rules
   * @param fileType
   * @return [textColor, backgroundColor]
   */
  public static String[] getExtensionColor(String fileType) {
    if (fileType == null) {
      return new String[]{"#BA68C8", "#F3E5F5"};
    }
    switch (fileType) {
      case "executable":
        return new String[]{"#FF80AB", "#FCE4EC"};
      case "document":
        return new String[]{"#1976D2", "#E3F2FD"};
      case "spreadsheet":
        return new String[]{"#388E3C", "#E8F5E9"};
      case "image":
        return new String[]{"#ffa000", "#FFF3E0"};
      case "archive":
        return new String[]{"#ff9100","#FFE0B2"};
      default:
        return new String[]{"#BA68C8", "#F3E5F5"};
    }
  }

  /**
   * Creates 1-2 letter identifier based on username or email
   * @param username
   * @return user initials
   */
  public static String usernameToInitials(String username) {
      if (username.length()<= 2) {
          return username.toUpperCase();
      } else {
          String[] emailSplits = username.split("@");
          String[] nameSplits = emailSplits[0].split("\\.");
          if (nameSplits.length > 1) {
              return (nameSplits[0].substring(0,1)+nameSplits[1].substring(0,1)).toUpperCase();
          } else {
              return username.substring(0, 2).toUpperCase();
          }
      }
  }

  /**
   * Derives a stable HSB avatar color from the username
   * @param username
   * @return user rgb color code
   */
  public static Color usernameToColor(String username) {
      float saturation = 0.75f; // 0.0 and 1.0
      float brightness = 0.6f; // 0.0 and 1.0
      username = username.toLowerCase();

      Random r = new Random(stringToSeed(username));

      float hue = r.nextFloat(); // 0.0 and 1.0
      Color color = Color.getHSBColor(hue, saturation, brightness);
      return color;
  }

  /**
   * Converts java color representation to css friendly #ffffff kind of string
   */
  public static String colorToHex(Color c) {
      return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }

  /**
   * Converts string into a seed value for pseudo-random number generator,
   * same algorithm as String.hashCode() but with long arithmetic
   * @param s
   */
  static long stringToSeed(String s) {
      if (s == null) {
          return 0;
      }
      long hash = 0;
      for (char c : s.toCharArray()) {
          hash = 31L*hash + c;
      }
      return hash;
  }

  /**
   * Writes a UTF-8 BOM (Byte Order Mark)
   * @param out something writable
   * @throws IOException
   */
  public static void appendBOM(OutputStream out) throws IOException {
    out.write(0xEF);
    out.write(0xBB);
    out.write(0xBF);
  }

  public static String sanitizeFilename(String inputName) {
    String filename = inputName.replaceAll("[:\\\\/*\"?|<>\']", " ")
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\t', ' ');

    //limit filenames to 255 characters
    if (filename.length()>255) {
      filename = filename.substring(0,255);
    }

    return filename;
  }

  /**
   * Rename the element based on list of entry names in that folder
   * @param name - the proposed name
   * @param existingNames in a folder (file names or folder names)
   * @return incremented name (only if there is a conflict)
   */
  public static String incrementName(String name, Set<String> existingNames) {
    String result = name;
    if (existingNames.contains(result)) {
      int i = 2;
      if (result.matches(".*\\([0-9]+\\)$")) {
        int leftParenthesisIndex = result.lastIndexOf(" (");
        i = Integer.parseInt(result.substring(leftParenthesisIndex+2, result.length() - 1)) + 1;
        result = result.substring(0, leftParenthesisIndex);
      }
      while (existingNames.contains(result + " (" + i + ")")) {
        i++;
      }
      result = result + " (" + i + ")";
    }
    return result;
  }

  private final static String typicalUriPatternString = "(https?:\\/\\/[^\\/]+\\/)(.+)"; //scheme and host/(rest of the path and parameters)
  private final static Pattern typicalUriPattern = Pattern.compile(typicalUriPatternString);

  public static String anonymizeUrlPathAndParams(String url) {
    if (url != null) {
      Matcher matcher = typicalUriPattern.matcher(url);
      if (matcher.find()) {
        url = matcher.group(1) + "...";
      } else {
        url = "...";
      }
    }
    return url;
  }
}
