/*
 * Mutable holder for a keystore's path, its password, per-key passwords and a target string; the
 * constructor sets all four fields, and each field has a plain getter and setter with no
 * validation or null checks.
 */
package com.selmevik.workflow.core.execution.options.configuration;

import java.util.Map;

public class KeystoreFile {
	private String keystoreFilePath;
	private String keystoreFilePassword;
	/**
	 * Stored and returned by reference, so changes made through the caller's map or through
	 * getKeyPasswords show up here too.
	 */
	private Map<String, Object> keyPasswords;
	private String target;

	public KeystoreFile(String keystoreFilePath, String keystoreFilePassword, Map<String, Object> keyPasswords,
			String target) {
		this.keystoreFilePath = keystoreFilePath;
		this.keystoreFilePassword = keystoreFilePassword;
		this.keyPasswords = keyPasswords;
		this.target = target;
	}

	public String getKeystoreFilePath() {
		return keystoreFilePath;
	}

	public void setKeystoreFilePath(String keystoreFilePath) {
		this.keystoreFilePath = keystoreFilePath;
	}

	public String getKeystoreFilePassword() {
		return keystoreFilePassword;
	}

	public void setKeystoreFilePassword(String keystoreFilePassword) {
		this.keystoreFilePassword = keystoreFilePassword;
	}

	public Map<String, Object> getKeyPasswords() {
		return keyPasswords;
	}

	public void setKeyPasswords(Map<String, Object> keyPasswords) {
		this.keyPasswords = keyPasswords;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
