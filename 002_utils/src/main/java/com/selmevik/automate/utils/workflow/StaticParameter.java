/*
 * Parameter whose value is a plain stored string, so getProtectedValue returns it raw. getValue
 * and getMaskedValue repeat the base class's starring, with null checks added. Validation adds a
 * Joda-Time zone check for the {case_timezone_id} parameter.
 */
package com.selmevik.automate.utils.workflow;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import org.joda.time.DateTimeZone;

public class StaticParameter extends Parameter {
	private final static transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(StaticParameter.class);
	/**
	 * Empty strings everywhere except friendlyName, which stays null.
	 */
	public StaticParameter() {
		super();
		name = "";
		value = "";
		friendlyName = null;
		description = "";
		regex = "";
	}

	/**
	 * The two-, three- and four-argument constructors derive the friendly name from the name, so
	 * name must be non-null; only the five-argument one takes a friendly name as given.
	 */
	public StaticParameter(String name, String value) {
		this.name = name;
		this.value = value;
		description = "";
		regex = "";
		setFriendlyNameFromName();
	}

	public StaticParameter(String name, String value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
		regex = "";
		setFriendlyNameFromName();
	}
	
	public StaticParameter(String name, String value, String friendlyName, String description, String regex) {
		this.name = name;
		this.value = value;
		this.friendlyName = friendlyName;
		this.description = description;
		this.regex = regex;
	}

	public StaticParameter(String name, String value, String description, String regex) {
		this.name = name;
		this.value = value;
		this.description = description;
		this.regex = regex;
		setFriendlyNameFromName();
	}

	private String value;

	@Override
	public String getMaskedValue() {
		String protectedValue = getValue();
		if ((isProtected() || isMasked()) && protectedValue != null && protectedValue.length() > 0) {
			return "**********";
		}
		return protectedValue;
	}

	@Override
	public String getValue() {
		String protectedValue = getProtectedValue();
		// Unlike the base class, a null value is returned as null instead of failing on length.
		if (isProtected() && protectedValue != null && protectedValue.length() > 0) {
			return "**********";
		}
		return protectedValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getProtectedValue() {
		return value;
	}

	@Override
	public void checkIfValueIsValid(String value) throws IllegalArgumentException {
		super.checkIfValueIsValid(value);

		// Runs after the regex check; an empty value passes, and any other value must be one of
		// DateTimeZone.getAvailableIDs.
		if (name.equals("{case_timezone_id}")) {
			// Validate the timezone id
			if (value.length() > 0) {
				if (!DateTimeZone.getAvailableIDs().contains(value)) {
					throw new IllegalArgumentException(
							value + " is not a valid timezone id, see https://www.joda.org/joda-time/timezones.html.");
				}
			}
		}
	}

	@Override
	public String toString() {
		// Lists only non-empty fields and shows the value through getMaskedValue. Example: the
		// two-argument constructor with {case_name} and X prints {case_name}; Friendly Name: 'Case
		// Name'; Default Value: 'X'.
		return name +
				(description != null && description.length() > 0 ? "; Description: '" + description + '\'' : "") +
				(regex != null && regex.length() > 0 ? "; Regex: '" + regex + '\'' : "") +
				(friendlyName != null && friendlyName.length() > 0 ? "; Friendly Name: '" + friendlyName + '\'' : "") +
				(min != null && min.length() > 0 ? "; Min: '" + min + '\'' : "") +
				(max != null && max.length() > 0 ? "; Max: '" + max + '\'' : "") +
				(value != null && value.length() > 0 ? "; Default Value: '" + getMaskedValue() + '\'' : "");
	}

}
