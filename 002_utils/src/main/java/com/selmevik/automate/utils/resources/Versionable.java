package com.selmevik.automate.utils.resources;

import java.util.UUID;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Allows tracking changes of objects
 */
@Getter
@NoArgsConstructor
public abstract class Versionable {
  /**
   * Null until resetVersion is first called. Compare versions only for equality; random UUIDs
   * carry no ordering.
   */
  private String version;

  /**
   * Resets the version to a new version number.
   * A new version number is not necessarily higher than the previous version number, it only needs
   * to be different.
   */
  protected void resetVersion() {
    this.version = UUID.randomUUID().toString();
  }
}
