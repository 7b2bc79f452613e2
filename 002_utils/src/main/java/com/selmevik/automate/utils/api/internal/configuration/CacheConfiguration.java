package com.selmevik.automate.utils.api.internal.configuration;

/**
 * Holds response cache limits: a global maximum validity, a per-endpoint maximum validity, and a
 * switch for the endpoint response cache.
 */
public class CacheConfiguration {
	private long globalResponseCacheMaxValidity;
	private long responseCacheMaxValidity;
	/**
	 * This defaults to false, so the response cache stays enabled unless it is set.
	 */
	private boolean disableResponseCache;
	
	/**
	 * @return the globalResponseCacheMaxValidity
	 */
	public long getGlobalResponseCacheMaxValidity() {
		return globalResponseCacheMaxValidity;
	}
	/**
	 * @param globalResponseCacheMaxValidity
	 * Update to change global caching
	 */
	public void setGlobalResponseCacheMaxValidity(long globalResponseCacheMaxValidity) {
		this.globalResponseCacheMaxValidity = globalResponseCacheMaxValidity;
	}
	/**
	 * @return the responseCacheMaxValidity
	 */
	public long getResponseCacheMaxValidity() {
		return responseCacheMaxValidity;
	}
	/**
	 * @param responseCacheMaxValidity
	 * Update to change endpoint caching
	 */
	public void setResponseCacheMaxValidity(long responseCacheMaxValidity) {
		this.responseCacheMaxValidity = responseCacheMaxValidity;
	}
	/**
	 * @return the disableResponseCache
	 */
	public boolean getDisableResponseCache() {
		return disableResponseCache;
	}
	/**
	 * @param disableResponseCache
	 * Update to change endpoint caching.
	 */
	public void setDisableResponseCache(boolean disableResponseCache) {
		this.disableResponseCache = disableResponseCache;
	}
}
