/*
 * Defines light and dark display modes. toInt gives each a fixed number (LIGHT 0, DARK 1), and
 * toString returns a localized label from LocalizableEnumUtils.
 */
package com.selmevik.automate.utils.ui;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum UiMode {
  LIGHT {
    @Override
    public int toInt() {
      return 0;
    }
  },
  DARK {
    @Override
    public int toInt() {
      return 1;
    }
  };

  public abstract int toInt();

  @Override
  public String toString() {
    return LocalizableEnumUtils.getLocalizedString(this);
  }
}
