/*
 * An LRU cache of bitmaps that counts its capacity in bytes, each entry weighing its bitmap's byte
 * count.
 */
package com.quanotec.flix;

import android.graphics.Bitmap;
import android.util.LruCache;

final class CategoryBitmapCache extends LruCache<String,Bitmap> {
    CategoryBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
}
