/*
 * Thrown by the response cache's getResponse methods when configuration disables the cache.
 */
package com.selmevik.automate.utils.utils.responsecache;

public class CachDisabledException extends CacheException {
}
