package com.selmevik.automate.utils.utils;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;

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
      return Color.getHSBColor(hue, saturation, brightness);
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
      if (result.matches(".* \\([0-9]+\\)$")) {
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

  private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

  public static String sizeToDisplaySize(long size) {
    return sizeToDisplaySize(size, 2);
  }

  /**
   * Binary units, e.g. 1536 with 2 decimals gives "1.5 KB"
   */
  public static String sizeToDisplaySize(long size, int decimals) {
    int unit = 0;
    double value = size;
    while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    NumberFormat numberFormat = NumberFormat.getNumberInstance();
    numberFormat.setMaximumFractionDigits(unit == 0 ? 0 : decimals);
    return numberFormat.format(value) + " " + SIZE_UNITS[unit];
  }

  public static String itemsCountToDisplay(long count) {
    return NumberFormat.getIntegerInstance().format(count) + (count == 1 ? " item" : " items");
  }

  /**
   * @param fraction 0.0 to 1.0
   */
  public static String getLocalizedPercentage(double fraction) {
    NumberFormat percentFormat = NumberFormat.getPercentInstance();
    percentFormat.setMaximumFractionDigits(2);
    return percentFormat.format(fraction);
  }

  public static boolean isInteger(String value) {
    try {
      Integer.parseInt(value);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Lower-cases the name, replaces anything but letters, digits and underscores with an
   * underscore and wraps it in braces: "Case Name" and "{case_name}" both give "{case_name}"
   */
  public static String normalizeParameterName(String parameterName) {
    String name = parameterName.replace("{", "").replace("}", "").trim().toLowerCase();
    return "{" + name.replaceAll("[^a-z0-9_]", "_") + "}";
  }

  /**
   * A missing or empty regex is valid
   */
  public static boolean safeIsRegexValid(String regex) {
    if (regex == null || regex.isEmpty()) {
      return true;
    }
    try {
      Pattern.compile(regex);
      return true;
    } catch (PatternSyntaxException e) {
      return false;
    }
  }

  /**
   * A missing or empty regex matches anything, an invalid one matches nothing
   */
  public static boolean safeMatchesRegex(String value, String regex) {
    if (regex == null || regex.isEmpty()) {
      return true;
    }
    try {
      return value.matches(regex);
    } catch (PatternSyntaxException e) {
      return false;
    }
  }

  public static String getExceptionPrintableMessage(Throwable t) {
    return ExceptionUtils.getExceptionPrintableMessage(t);
  }

  public static String mapToString(Map<String, String> values) {
    StringBuilder sb = new StringBuilder();
    if (values != null) {
      for (Map.Entry<String, String> entry : values.entrySet()) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(entry.getKey()).append(": ").append(entry.getValue());
      }
    }
    return sb.toString();
  }

  /**
   * "exporting_natives" gives "Exporting Natives"
   */
  public static String stageToString(String stage) {
    return WordUtils.capitalizeFully(stage.replace('_', ' '));
  }

  public static String getExportStageTranslation(String stage) {
    return stageToString(stage);
  }

  /**
   * Quoted CSV field, inner quotes doubled; null gives an empty field
   */
  public static String encodeForCsv(String value) {
    if (value == null) {
      return "\"\"";
    }
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  private static final String CONCORDANCE_SEPARATOR = "\u0014";
  private static final String CONCORDANCE_QUOTES = "\u00fe";
  private static final String CONCORDANCE_NEWLINE = "\u00ae";

  /**
   * Value of a Concordance DAT field: the quote character is dropped and line breaks become the
   * Concordance newline character
   */
  public static String encodeForConcordance(String value) {
    if (value == null) {
      return "";
    }
    return value.replace(CONCORDANCE_QUOTES, "").replace("\r\n", CONCORDANCE_NEWLINE).replace('\n', CONCORDANCE_NEWLINE.charAt(0)).replace('\r', CONCORDANCE_NEWLINE.charAt(0));
  }

  public static String encodeConcordanceRow(String[] values) {
    StringBuilder row = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        row.append(CONCORDANCE_SEPARATOR);
      }
      row.append(CONCORDANCE_QUOTES).append(encodeForConcordance(values[i])).append(CONCORDANCE_QUOTES);
    }
    return row.toString();
  }

  /**
   * Arguments holding spaces are put in double quotes
   */
  public static String encodeCommandLineForPrinting(List<String> commandLine) {
    StringBuilder result = new StringBuilder();
    for (String argument : commandLine) {
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append(argument.contains(" ") ? "\"" + argument + "\"" : argument);
    }
    return result.toString();
  }

  /**
   * Zero-based row and column, e.g. (2, 27) gives "AB3"
   */
  public static String cellRowColumnToExcelA1Style(int row, int column) {
    StringBuilder letters = new StringBuilder();
    for (int c = column + 1; c > 0; c = (c - 1) / 26) {
      letters.insert(0, (char) ('A' + (c - 1) % 26));
    }
    return letters.toString() + (row + 1);
  }

  // International and spreadsheet forms are in UTC, local forms in the default time zone
  private static final DateTimeFormatter INTERNATIONAL_DATE_TIME = DateTimeFormat.forPattern("yyyyMMdd-HHmmss").withZoneUTC();
  private static final DateTimeFormatter INTERNATIONAL_DATE_TIME_MILLIS = DateTimeFormat.forPattern("yyyyMMdd-HHmmss-SSS").withZoneUTC();
  private static final DateTimeFormatter INTERNATIONAL_DATE = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();
  private static final DateTimeFormatter INTERNATIONAL_TIME = DateTimeFormat.forPattern("HHmmss").withZoneUTC();
  private static final DateTimeFormatter EXCEL_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
  private static final DateTimeFormatter EXCEL_DATE = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
  private static final DateTimeFormatter EXCEL_TIME = DateTimeFormat.forPattern("HH:mm:ss").withZoneUTC();
  private static final DateTimeFormatter GMT_DATE_TIME = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC().withLocale(Locale.US);

  public static String dateTimeToInternationalDateTimeString(DateTime dateTime) {
    return INTERNATIONAL_DATE_TIME.print(dateTime);
  }

  public static String dateTimeToInternationalDateTimeMillisString(DateTime dateTime) {
    return INTERNATIONAL_DATE_TIME_MILLIS.print(dateTime);
  }

  public static String dateTimeToInternationalDateString(DateTime dateTime) {
    return INTERNATIONAL_DATE.print(dateTime);
  }

  public static String dateTimeToInternationalTimeString(DateTime dateTime) {
    return INTERNATIONAL_TIME.print(dateTime);
  }

  public static String dateTimeToExcelDateTimeString(DateTime dateTime) {
    return EXCEL_DATE_TIME.print(dateTime);
  }

  public static String dateTimeToExcelDateString(DateTime dateTime) {
    return EXCEL_DATE.print(dateTime);
  }

  public static String dateTimeToExcelTimeString(DateTime dateTime) {
    return EXCEL_TIME.print(dateTime);
  }

  public static String dateTimeToGMTString(DateTime dateTime) {
    return GMT_DATE_TIME.print(dateTime);
  }

  public static String dateTimeToLocalString(DateTime dateTime) {
    return DateTimeFormat.mediumDateTime().withZone(DateTimeZone.getDefault()).print(dateTime);
  }

  public static String dateTimeToLocalDateString(DateTime dateTime) {
    return DateTimeFormat.mediumDate().withZone(DateTimeZone.getDefault()).print(dateTime);
  }

  public static String dateTimeToLocalTimeString(DateTime dateTime) {
    return DateTimeFormat.mediumTime().withZone(DateTimeZone.getDefault()).print(dateTime);
  }

  public static String dateToLocalString(Date date) {
    return dateTimeToLocalString(new DateTime(date));
  }

  public static String dateTimeToEmailDateTimeString(DateTime dateTime) {
    return DateTimeFormat.forPattern("EEEE, MMMM d, yyyy h:mm a").withZone(DateTimeZone.getDefault()).print(dateTime);
  }

  /**
   * e.g. "(UTC+01:00) Europe/Paris"
   */
  public static String timeZoneToDisplayName(DateTimeZone dateTimeZone) {
    int offsetMillis = dateTimeZone.getOffset(DateTime.now());
    int offsetMinutes = Math.abs(offsetMillis) / 60000;
    return String.format("(UTC%s%02d:%02d) %s", offsetMillis < 0 ? "-" : "+", offsetMinutes / 60, offsetMinutes % 60, dateTimeZone.getID());
  }

  public static String timeZoneIdToDisplayName(String timeZoneId) {
    return timeZoneToDisplayName(DateTimeZone.forID(timeZoneId));
  }
}
