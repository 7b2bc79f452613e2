/*
 * Wraps an enum constant so that toString gives its localized text, looked up again on each call.
 * Equality and hash use only the constant, so wrappers naming different bundles still compare
 * equal.
 */
package com.selmevik.automate.utils.utils.general;

public class LocalizedEnum<E extends Enum> {
	private E e;
	private String iuBaseName;

	public LocalizedEnum(E e) {
		this("WorkflowText", e);
	}

	public LocalizedEnum(String iuBaseName, E e) {
		this.e = e;
		this.iuBaseName = iuBaseName;
	}

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(iuBaseName, e);
	}

	public E getValue() {
		return e;
	}

	@Override
	public int hashCode() {
		return e.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LocalizedEnum && ((LocalizedEnum) obj).e == e) {
			return true;
		} else {
			return false;
		}
	}

}
