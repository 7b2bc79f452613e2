package com.selmevik.automate.utils.workflow;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Insertion-ordered collection of Parameter objects keyed by name, with an optional whitelist of
 * allowed names; a null whitelist admits every name.
 */
public class Parameters {
	private Map<String, Parameter> parameters = new LinkedHashMap<>();
	private Set<String> parametersWhiteList = null;

	public Parameters(Set<String> whiteList) {
		parametersWhiteList = whiteList;
	}

	public Parameters() {
		this(null);
	}

	/**
	 * Put value if not already exist.
	 *
	 * @param parameter
	 *            parameters to put
	 * @return previous value
	 */
	public Parameter putIfNotExists(Parameter parameter) {
		Parameter previousValue = parameters.get(parameter.getName());

		// Returns the previous parameter, so null means this one was stored; an existing entry is
		// never replaced here.
		if (previousValue == null) {
			put(parameter);
		}

		return previousValue;
	}

	public void put(Parameter parameter) {
		// A name outside a non-null whitelist throws RuntimeException; an allowed duplicate name
		// replaces the earlier entry.
		if (!isWhiteListed(parameter.getName())) {
			throw new RuntimeException("parameter is not whitelisted: " + parameter.getName());
		}
		parameters.put(parameter.getName(), parameter);
	}

	public boolean isWhiteListed(String parameterName) {
		if (parametersWhiteList != null) {
			return parametersWhiteList.contains(parameterName);
		} else {
			return true;
		}
	}

	public Parameter get(String name) {
		return parameters.get(name);
	}

	/**
	 * getNames and getParameters return live views of the map, not copies.
	 */
	public Set<String> getNames() {
		return parameters.keySet();
	}

	public Collection<Parameter> getParameters() {
		return parameters.values();
	}

	public Parameter remove(String name) {
		return parameters.remove(name);
	}

}
