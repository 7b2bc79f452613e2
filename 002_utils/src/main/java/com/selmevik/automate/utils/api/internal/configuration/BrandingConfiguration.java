package com.selmevik.automate.utils.api.internal.configuration;

/**
 * Holds UI branding as four resource paths and a title. Any field may be null, and nothing here
 * checks that a path exists.
 */
public class BrandingConfiguration {
	/**
	 * Paths are stored exactly as given, with no resolution or normalisation.
	 */
	private String logoImagePath;
	private String logoStylePath;
	private String headerStylePath;
	private String faviconPath;
	private String title;
	
	/**
	 * @return the logoImagePath
	 */
	public String getLogoImagePath() {
		return logoImagePath;
	}
	/**
	 * @param logoImagePath the logoImagePath to set
	 */
	public void setLogoImagePath(String logoImagePath) {
		this.logoImagePath = logoImagePath;
	}
	/**
	 * @return the logoStylePath
	 */
	public String getLogoStylePath() {
		return logoStylePath;
	}
	/**
	 * @param logoStylePath the logoStylePath to set
	 */
	public void setLogoStylePath(String logoStylePath) {
		this.logoStylePath = logoStylePath;
	}
	/**
	 * @return the headerStylePath
	 */
	public String getHeaderStylePath() {
		return headerStylePath;
	}
	/**
	 * @param headerStylePath the headerStylePath to set
	 */
	public void setHeaderStylePath(String headerStylePath) {
		this.headerStylePath = headerStylePath;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the faviconPath
	 */
	public String getFaviconPath() {
		return faviconPath;
	}
	/**
	 * @param faviconPath the faviconPath to set
	 */
	public void setFaviconPath(String faviconPath) {
		this.faviconPath = faviconPath;
	}
	
	
}
