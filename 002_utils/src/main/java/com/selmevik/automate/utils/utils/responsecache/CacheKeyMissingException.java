/*
 * Thrown when the If-None-Match header, or the key to compare, is absent.
 */
package com.selmevik.automate.utils.utils.responsecache;

public class CacheKeyMissingException extends CacheException {
}
