/*
 * Abstract workflow parameter whose kind is read from name suffixes such as _password}, _masked}
 * or _number}. The name must therefore be set and end in a brace before any is-method is called.
 * Subclasses supply only getProtectedValue, the raw value. getValue stars protected values, and
 * getMaskedValue also stars masked ones. Validation checks the raw value against an optional
 * regex.
 */
package com.selmevik.automate.utils.workflow;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

public abstract class Parameter {
	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Parameter.class);
	
	/**
	 * Exact names treated as numbers even without the _number} suffix; isNumber checks both.
	 */
	private static final Set<String> numberParameters = new HashSet<>(Arrays.asList("{local_worker_count}","{local_worker_memory}","{broker_worker_count}","{job_worker_broker_port}","{docid_start_numbering_at}","{docid_digits}","{docid_family_digits}","{box_start_at}","{box_cycle_from}","{box_cycle_to}","{folder_start_at}","{folder_cycle_from}","{folder_cycle_to}","{page_start_at}","{page_cycle_from}","{page_cycle_to}"));

	public Parameter() {
	}

	protected String name;
	protected String description;
	protected String regex;
	protected String friendlyName;
	protected String min;
	protected String max;

	/**
	 * Example: {db_password} and {key_protected} are protected, while {db_pass} is not, because
	 * the match needs the closing brace.
	 */
	public boolean isProtected() {
		return name.endsWith("_password}") || name.endsWith("_protected}");
	}

	public boolean isMasked() { return name.endsWith("_masked}"); }
	public boolean isEffectiveTypeMaskedOrProtected() { return isMasked() || isProtected(); }
	public boolean isNumber() { return name.endsWith("_number}") || numberParameters.contains(name); }
	public boolean isBoolean() { return name.endsWith("_boolean}"); }
	public boolean isDate() { return name.endsWith("_date}"); }
	public boolean isDateTime() { return name.endsWith("_datetime}"); }
	public boolean isDataSet() { return name.endsWith("_dataset}"); }
	public boolean isLegalHold() { return name.endsWith("_legalhold}"); }
	public boolean isFile() { return name.endsWith("_file}"); }
	public boolean isLock(){  return name.endsWith("_lock}"); }

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Example: friendly name Case Name with name {case_name} gives Case Name / {case_name}; a null
	 * or empty friendly name gives just the name.
	 */
	public String getFriendlyNameAndName() { return ((friendlyName != null && friendlyName.length() != 0) ? (friendlyName + " / " + name) : name); }
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * Builds on getValue, so a protected value is already starred and this only adds masked names.
	 * Example: {api_masked} with value abc returns asterisks here but abc from getValue.
	 */
	public String getMaskedValue() throws ParameterException {
		String value = getValue();
		if ((isProtected() || isMasked()) && value.length() > 0) {
			return "**********";
		}
		return value;
	}

	public String getValue() throws ParameterException {
		String protectedValue = getProtectedValue();
		if (isProtected() && protectedValue.length() > 0) {
			return "**********";
		}
		return protectedValue;
	}

	public abstract String getProtectedValue() throws ParameterNotDefinedException, ParameterException;

	/**
	 * Validates the raw value, not the starred one, so a regex on a password sees the real text;
	 * null becomes empty, and a ParameterException is rethrown as IllegalArgumentException.
	 */
	public void checkIfValueIsValid() throws IllegalArgumentException {
		try {
			String parameterValue = getProtectedValue();
			if (parameterValue == null) {
				parameterValue = "";
			}
			checkIfValueIsValid(parameterValue);
		} catch (ParameterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void checkIfValueIsValid(String value) throws IllegalArgumentException {
		if (regex != null && regex.trim().length() != 0) {
			try {
				if (value == null) {
					throw new IllegalArgumentException("is null.");
				}

				boolean matchesRegex = FormattingUtils.safeMatchesRegex(value, getRegex());
				if (!matchesRegex) {
					throw new IllegalArgumentException("does not match regex " + getRegex());
				}
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (Exception e) {
				// Any other failure while matching is logged with the parameter and regex, then
				// reported as an invalid regex.
				LOGGER.warn("Parameter " + name + " regex " + regex + " is invalid", e);
				throw new IllegalArgumentException("regex " + regex + " is invalid");
			}
		}
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	/**
	 * Expects a non-null min:max text. Example: 5:10 sets 5 and 10; null:20 clears min and sets
	 * max to 20; abc:7 keeps the old min; 5 alone leaves max untouched.
	 */
	public void updateMinMax(String update) {
		String separator = ":";
		String[] split = update.split(separator);

		// this only assumes that the update has the form min:max
		String min = split[0];
		if (FormattingUtils.isInteger(min)) {
			this.setMin(min);
		} else if (min.equals("null")) {
			this.setMin(null);
		}

		if (split.length > 1) {
			String max = split[1];
			if (FormattingUtils.isInteger(max)) {
				this.setMax(max);
			} else if (max.equals("null")) {
				this.setMax(null);
			}
		}
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	/**
	 * The _masked} and _protected} suffixes are cut before the brace is removed. Example:
	 * {case_name_masked} becomes Case Name, but {db_password} becomes Db Password, because that
	 * suffix is kept.
	 */
	public void setFriendlyNameFromName() {
		friendlyName = name.replace("{", "");
		friendlyName = friendlyName.replace("_masked}", "}");
		friendlyName = friendlyName.replace("_protected}", "}");
		friendlyName = friendlyName.replace("}", "");
		friendlyName = friendlyName.replace("_", " ");
		friendlyName = WordUtils.capitalizeFully(friendlyName);
	}

	/**
	 * Same transformation as setFriendlyNameFromName, for a bare name; change the two together.
	 */
	public static String getFriendlyNameFromName(String name) {
		String friendlyName = name.replace("{", "");
		friendlyName = friendlyName.replace("_masked}", "}");
		friendlyName = friendlyName.replace("_protected}", "}");
		friendlyName = friendlyName.replace("}", "");
		friendlyName = friendlyName.replace("_", " ");
		friendlyName = WordUtils.capitalizeFully(friendlyName);
		return friendlyName;
	}
}
