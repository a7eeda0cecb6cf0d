/*
 * Feeds Glide a key taken from each model instead of a built URL. getUrl casts the model to
 * CacheKeyProvider and returns its key, choosing the alternate key when the loader was built with
 * that flag.
 */
package com.fennelin.lima.util.glide;

import android.content.Context;

public class ThumbnailKeyLoader extends com.bumptech.glide.load.model.stream.BaseGlideUrlLoader {
    private boolean useAlternate = false;

    @Override
    protected String getUrl(Object o, int w, int h) {
        return buildKey((CacheKeyProvider) o, w, h);
    }

    public ThumbnailKeyLoader(Context context) {
        super(context);
    }

    public ThumbnailKeyLoader(Context context, boolean alternative) {
        super(context);
        useAlternate = alternative;
    }

    /**
     * Width and height do not affect the key.
     */
    protected String buildKey(CacheKeyProvider cacheItem, int w, int h) {
        return cacheItem.getCacheKey(useAlternate);
    }
}
