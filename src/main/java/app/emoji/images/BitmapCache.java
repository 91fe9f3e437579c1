/*
 * LRU cache of bitmaps that counts both its capacity and each entry's size in kilobytes, rounded
 * down.
 */
package app.emoji.images;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {

    // Entry size in kilobytes
    @Override
    public final int sizeOf(Object key, Object value) {
        return ((Bitmap) value).getByteCount() / 1024;
    }

    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
