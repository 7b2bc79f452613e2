package com.selmevik.automate.utils.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * {@link Version} contains Nuix Engine release version parsed from String to MAJOR.MINOR.REVISION
 * format. It can be compared to other {@link Version} objects to see which is newer.
 *
 */
public class Version implements Comparable<Version> {

  /** Logger */
  private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Version.class);

  /** Major version */
  private int major;
  /** Minor version */
  private int minor;
  /** Revision version */
  private String revision;

  /**
   * Parses to major 0, minor 0 and revision "0-null", which is exactly what isNull() checks for.
   */
  public static final String nullVersion = "0.0.0-null";

  public Version(int major, int minor, String revision) {
    this.major = major;
    this.minor = minor;
    this.revision = revision;
  }

  public boolean isNull() {
    // Matches only the fields the String constructor produces from null or from nullVersion.
    return major == 0 && minor == 0 && revision.equals("0-null");
  }

  /**
   * Creates Version by parsing version String to MAJOR.MINOR.REVISION format.
   *
   * @param version
   */
  public Version(String version) {
    // A null input is treated as nullVersion, so the result reports isNull() == true.
    if (version == null) {
      version = nullVersion;
    }

    String[] splits = version.split("\\.");
    try {
      this.major = Integer.parseInt(splits[0]);
      this.minor = Integer.parseInt(splits[1]);

      if (splits.length >= 3) {
        this.revision = splits[2];
      } else {
        this.revision = "0";
      }

      // Parts after the third are joined back onto revision with dots.
      for (int i = 3; i < splits.length; i++) {
        this.revision += "." + splits[i];
      }

    } catch (Exception e) {
      LOGGER.error("Cannot parse version " + version + " to MAJOR.MINOR.REVISION format");
    }
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public String getRevision() {
    return revision;
  }

  public String toMajorMinorString() {
    return major + "." + minor;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + revision;
  }

  /**
   * Compares Version to other {@link Version}.
   *
   * <p>Returns a positive value if it is newer than other, a negative value if it is older than
   * other, and 0 if their versions are equal.
   */
  @Override
  public int compareTo(@NotNull Version other) {
    // if major is bigger than other's major it is newer
    if (major > other.major) {
      // The size of the result shows which level differed: 1000 for major, 100 for minor, 10 for a
      // numeric revision part and 1 for a missing part.
      return 1000;
    } else if (major < other.major) {
      return -1000;
    }

    // if minor is bigger than other's minor it is newer
    if (minor > other.minor) {
      return 100;
    } else if (minor < other.minor) {
      return -100;
    }

    // if revision is bigger than other's revision it is newer
    String[] splits = revision.split("\\.|-");
    String[] otherSplits = other.revision.split("\\.|-");

    // compares revisions by numeric parts one by one, and falls back to comparing the whole
    // revision strings when a part is not numeric
    for (int i = 0; splits.length > i || otherSplits.length > i; i++) {

      // When this side runs out of parts, the other side wins on a numeric part ("3" < "3.1") and
      // loses on a text suffix ("3" > "3-beta").
      if (splits.length <= i) {
        try {
          String otherSplit = otherSplits[i];
          Integer.parseInt(otherSplit);
          return -1;

        } catch (NumberFormatException e) {
          return 1;
        }

      } else if (otherSplits.length <= i) {
        try {
          String split = splits[i];
          Integer.parseInt(split);
          return 1;

        } catch (NumberFormatException e) {
          return -1;
        }
      }

      String split = splits[i];
      String otherSplit = otherSplits[i];

      try {
        int component = Integer.parseInt(split);
        int otherComponent = Integer.parseInt(otherSplit);

        if (component > otherComponent) {
          return 10;
        } else if (component < otherComponent) {
          return -10;
        } else {
          continue;
        }
      } catch (NumberFormatException e) {
        // At the first non-numeric pair, the whole revision strings are compared lexically.
        return revision.compareTo(other.revision);
      }
    }

    return 0;
  }
}
