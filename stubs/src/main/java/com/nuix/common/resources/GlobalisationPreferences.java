// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.common.resources;

/** Locale preferences; j() gives the current ones, under the host's name. */
public class GlobalisationPreferences {
    private static final GlobalisationPreferences CURRENT = new GlobalisationPreferences();

    public static GlobalisationPreferences j() {
        return CURRENT;
    }
}
