/*
 * Caches one instance per bundle base name and resolves keys to localized text, formatting it with
 * MessageFormat. The bundle is looked up for the JVM default locale, then for US English if that
 * fails or only the root bundle matches. Missing keys return the key itself and are warned about
 * once per key. Plural forms are picked by adding the suffix 0, 1 or 2 to the key.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class InternationalizationUtils {

	private final static transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(InternationalizationUtils.class);

	ResourceBundle resourceBundle;

	Locale locale;

	Map<String, String> languagesCountriesLocales = new HashMap<>();

	public Locale getLocale() {
		return locale;
	}

	/**
	 * E.g. "en_US". A locale with no country gives "en_".
	 */
	public String getLocalName() {
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	/**
	 * Check and insert happen under the map's lock, so concurrent callers with the same base name
	 * get the same instance.
	 */
	public static InternationalizationUtils getInstance(String baseName) {
		synchronized (instances) {
			InternationalizationUtils instance = instances.get(baseName);
			if (instance == null) {
				instance = new InternationalizationUtils(baseName);
				instances.put(baseName, instance);
			}
			return instance;
		}
	}

	public static Map<String, InternationalizationUtils> getInstances() {
		return instances;
	}

	private static Map<String, InternationalizationUtils> instances = new HashMap<>();

	private Set<String> keysMissingFromBundle;

	public Set<String> getKeysMissingFromBundle() {
		return keysMissingFromBundle;
	}

	private InternationalizationUtils(String baseName) {
		languagesCountriesLocales.put("ar", "AE");
		languagesCountriesLocales.put("da", "DK");
		languagesCountriesLocales.put("de", "DE");
		languagesCountriesLocales.put("en", "US");
		languagesCountriesLocales.put("es", "419");
		languagesCountriesLocales.put("fr", "CA");
		languagesCountriesLocales.put("he", "IL");
		languagesCountriesLocales.put("ja", "JP");
		languagesCountriesLocales.put("ko", "KR");
		languagesCountriesLocales.put("nl", "NL");
		languagesCountriesLocales.put("pt", "BR");
		languagesCountriesLocales.put("zh", "CN");
		// Bundles are looked up under the "internationalization/" prefix on the class path.
		resourceBundle = getBundle("internationalization/" + baseName);
		keysMissingFromBundle = Collections.synchronizedSet(new HashSet<>());
	}

	public String getString(String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// Set.add returns false for a key already seen, so each missing key is warned about
			// once per instance. The exception is thrown and caught only so the warning carries a
			// stack trace.
			boolean newElement = keysMissingFromBundle.add(key);
			if (newElement) {
				try {
					throw new IllegalArgumentException("Cannot find key " + key + " in locale " + locale);
				} catch (IllegalArgumentException ex) {
					LOGGER.warn("Missing key", ex);
				}
			}
			return key;
		}
	}

	// 2 | key + 2
	// 1 | key + 1
	// 0 | key + 0
	public String getNumeralString(String key, long numeral) {
		// Key "docs" with numeral 0 reads "docs0", with 1 "docs1", and with 5 or -3 "docs2". The
		// numeral itself is passed as {0}.
		if (numeral == 0) {
			return getFormattedString(key + "0", numeral);
		} else if (numeral == 1) {
			return getFormattedString(key + "1", numeral);
		} else {
			return getFormattedString(key + "2", numeral);
		}
	}

	// 0 | No documents found
	// 1 | 1 document found
	// 2 | {0} documents found
	public String getNumeralFormattedString(String key, long numeral, Object value) {
		// The numeral fills {0} and value fills {1}.
		MessageFormat messageFormat = new MessageFormat("");
		messageFormat.applyPattern(getNumeralString(key, numeral));
		return messageFormat.format(new Object[] {numeral, value});
	}

	// 0 | There are no {0} documents found
	// 1 | There is 1 {0} document found
	// 2 | There are {0} {1} documents found
	public String getNumeralFormattedString(String key, long numeral, Object... args) {
		MessageFormat messageFormat = new MessageFormat("");
		List<Object> values = new ArrayList<>();
		values.add(numeral);
		// The args shift to {1}, {2} and onward after the numeral in {0}.
		values.addAll(Arrays.asList(args));
		messageFormat.applyPattern(getNumeralString(key, numeral));
		return messageFormat.format(values.toArray());
	}

	public String getFormattedString(String key, Object value) {
		// Wrapping keeps an array argument as the single {0} value instead of spreading it over
		// the varargs.
		return getFormattedString(key, new Object[] {value});
	}

	public String getFormattedString(String key, Object... args) {
		MessageFormat messageFormat = new MessageFormat("");
		// A missing key becomes the pattern itself. In MessageFormat a single quote starts
		// quoting, so bundle text needs '' for a literal apostrophe.
		messageFormat.applyPattern(getString(key));
		return messageFormat.format(args);
	}

	private boolean isResourceBundleValid(ResourceBundle testResourceBundle) {
		// The root bundle reports Locale.ROOT with an empty language, so a match on the base file
		// alone does not count as valid.
		return testResourceBundle != null && testResourceBundle.getLocale() != null && testResourceBundle.getLocale().getLanguage() != null && testResourceBundle.getLocale().getLanguage().length() > 0;
	}

	private ResourceBundle getBundle(String baseName) {
		// The locale field is set as a side effect, so getLocale reports the last locale tried.
		locale = Locale.getDefault();
		try {
			LOGGER.info("Attempting to get Resource Bundle " + baseName + " for " + locale);
			ResourceBundle testResourceBundle = ResourceBundle.getBundle(baseName, locale);
			if (isResourceBundleValid(testResourceBundle)) {
				LOGGER.info("Matched Resource Bundle");
				return testResourceBundle;
			}
		} catch (Exception e) {
			LOGGER.error("Cannot get Resource Bundle " + baseName + " for locale " + locale.toString());
		}
		locale = Locale.US;
		LOGGER.info("Attempting to get Resource Bundle " + baseName + " for " + locale);
		// This attempt is not caught, so a MissingResourceException propagates out of the
		// constructor and getInstance.
		ResourceBundle testResourceBundle = ResourceBundle.getBundle(baseName, locale);
		if (isResourceBundleValid(testResourceBundle)) {
			LOGGER.info("Matched Resource Bundle");
			return testResourceBundle;
		}
		LOGGER.warn("Could not match Resource Bundle");
		// Returned even when invalid, e.g. the root bundle.
		return testResourceBundle;
	}
}
