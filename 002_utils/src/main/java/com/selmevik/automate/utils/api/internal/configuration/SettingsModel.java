/*
 * Two-level serializable map in which each String key maps to its own map of named values.
 */
package com.selmevik.automate.utils.api.internal.configuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SettingsModel extends HashMap<String, Map<String, Object>> implements Serializable {
	
}
