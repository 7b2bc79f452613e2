/*
 * Base checked exception for response cache outcomes; getLastModified here returns a fresh random
 * int on each call.
 */
package com.selmevik.automate.utils.utils.responsecache;

import java.util.Random;

public class CacheException extends Exception {
    protected static Random random = new Random();

    public long getLastModified() {
        return random.nextInt();
    }
}
