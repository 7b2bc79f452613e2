/*
 * Serializable bean of system-wide settings: session and token lifetimes, the library file size
 * limit, log retention bounds, and the running Java version and vendor. The Schema annotations
 * supply the API documentation text and examples, while the class itself only holds the values,
 * without validating or deriving them.
 */
package com.selmevik.automate.utils.api.configuration;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class SystemConfiguration implements Serializable {
	/**
	 * The example of 900 seconds is 15 minutes.
	 */
	@Schema(description = "User Session Timeout (Seconds)", example = "900")
	private long userSessionTimeout;//in seconds
	/**
	 * Zero has the special meaning given in the description, so any expiry check must handle it
	 * apart from other values.
	 */
	@Schema(description = "Auth Token Time To Live (Seconds). A value of 0 means that the token never expires.", example = "60")
	private long authTokenTtl;//in seconds
	/**
	 * Measured in bytes: the example 10485760 is 10 × 1024 × 1024, or 10 MiB.
	 */
	@Schema(description = "Library File Max Size (Bytes)", example = "10485760")
	private long libraryFileMaxSize;
	/**
	 * The 13-digit example fits milliseconds since the Unix epoch rather than seconds.
	 */
	@Schema(description = "Earliest Log Date (Epoch)", example = "1641034800000")
	private long earliestLogDate;
	@Schema(description = "Log Retention Period (Days)", example = "30")
	private int logRetentionPeriod;
	@Schema(description = "Java Version", example = "11")
	private int javaVersion;
	@Schema(description = "Java Vendor", example = "Eclipse Foundation")
	private String javaVendor;
	/**
	 * Only the flag is stored here; the threshold behind it is applied wherever the flag is set.
	 */
	@Schema(description = "Java Version Below Recommended", example = "false")
	private boolean javaVersionBelowRecommended;
	
	public void setUserSessionTimeout(long userSessionTimeout) {
		this.userSessionTimeout = userSessionTimeout;
	}

	public long getAuthTokenTtl() {
		return authTokenTtl;
	}

	public void setAuthTokenTtl(long authTokenTtl) {
		this.authTokenTtl = authTokenTtl;
	}

	public long getUserSessionTimeout() {
		return userSessionTimeout;
	}

	public long getLibraryFileMaxSize() {
		return libraryFileMaxSize;
	}

	public void setLibraryFileMaxSize(long libraryFileMaxSize) {
		this.libraryFileMaxSize = libraryFileMaxSize;
	}

	public long getEarliestLogDate() {
		return earliestLogDate;
	}

	public void setEarliestLogDate(long earliestLogDate) {
		this.earliestLogDate = earliestLogDate;
	}

	public int getLogRetentionPeriod() {
		return logRetentionPeriod;
	}

	public void setLogRetentionPeriod(int logRetentionPeriod) {
		this.logRetentionPeriod = logRetentionPeriod;
	}

	public int getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(int javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public void setJavaVendor(String javaVendor) {
		this.javaVendor = javaVendor;
	}

	public boolean getJavaVersionBelowRecommended() {
		return javaVersionBelowRecommended;
	}

	public void setJavaVersionBelowRecommended(boolean javaVersionBelowRecommended) {
		this.javaVersionBelowRecommended = javaVersionBelowRecommended;
	}
	
	
}
