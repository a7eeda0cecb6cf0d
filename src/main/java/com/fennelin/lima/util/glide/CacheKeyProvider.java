/*
 * Lets an item supply its own cache key, either normal or alternate.
 */
package com.fennelin.lima.util.glide;

public interface CacheKeyProvider {
    String getCacheKey(boolean alternate);
}
