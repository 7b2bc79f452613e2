// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.common.resources;

import java.util.Locale;

/** Locale preferences; j() gives the current ones, under the host's name. */
public class GlobalisationPreferences {
    private static final GlobalisationPreferences CURRENT = new GlobalisationPreferences(Locale.getDefault());

    private final Locale locale;

    public GlobalisationPreferences(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static GlobalisationPreferences j() {
        return CURRENT;
    }
}
