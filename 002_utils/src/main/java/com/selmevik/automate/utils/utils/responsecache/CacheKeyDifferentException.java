/*
 * Thrown when an ETag has no second part or its session part differs.
 */
package com.selmevik.automate.utils.utils.responsecache;

public class CacheKeyDifferentException extends CacheException {
}
