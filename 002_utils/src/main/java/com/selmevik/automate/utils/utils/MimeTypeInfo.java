/*
 * Holds one entry of the mime type dictionary as a mutable bean: the mime type, its file type
 * name, a preferred extension and the set of known extensions.
 */
package com.selmevik.automate.utils.utils;

import java.util.Set;

/**
 * Entry of the mime type dictionary: the Nuix file type name and the known file extensions
 */
public class MimeTypeInfo {

  private String mimeType;
  private String fileType;
  private String preferredExtension;
  /**
   * The set is stored and returned as the same reference with no copy, so a caller's later changes
   * show in this entry, and null stays null.
   */
  private Set<String> knownExtensions;

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public String getPreferredExtension() {
    return preferredExtension;
  }

  public void setPreferredExtension(String preferredExtension) {
    this.preferredExtension = preferredExtension;
  }

  public Set<String> getKnownExtensions() {
    return knownExtensions;
  }

  public void setKnownExtensions(Set<String> knownExtensions) {
    this.knownExtensions = knownExtensions;
  }
}
