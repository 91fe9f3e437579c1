/*
 * Loads one image source in the background and then delivers it on the main thread. doInBackground
 * sorts the source into local or remote and decodes a downsampled bitmap from disk, a content
 * stream, or a download saved to a cache file. It puts every non-null result in
 * ImageUtils.memoryCache. onPostExecute then takes the waiting views for that source out of
 * ImageUtils.pendingViews under ImageUtils.loadLock. A view therefore receives the bitmap only if
 * it was registered under the same source string before the task finishes.
 */
package app.emoji.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Decodes source off the main thread and stores it in ImageUtils.memoryCache. onPostExecute then
 * hands the bitmap to every view waiting on that source.
 */
public final class ImageLoadTask extends AsyncTask {

    /**
     * Only target's context is used. Delivery goes through pendingViews, so target gets the bitmap
     * only if it is registered there too.
     */
    public final ImageView target;
    public final String source;
    public final int reqWidth;
    public final int reqHeight;

    public ImageLoadTask(ImageView target, String source, int reqWidth, int reqHeight) {
        this.target = target;
        this.source = source;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // The application context avoids holding on to the view's activity during the background
        // work.
        Context context = this.target.getContext().getApplicationContext();
        String source = this.source;
        // Local: not http(s), and either a content/file/resource URI or an existing file path
        boolean isLocal = false;
        if (!TextUtils.isEmpty(source)) {
            String lower = source.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                isLocal = lower.startsWith("content://") || lower.startsWith("file://")
                        || lower.startsWith("android.resource://") || new File(source).exists();
            }
        }

        Bitmap bitmap = null;
        int reqWidth = this.reqWidth;
        int reqHeight = this.reqHeight;
        if (isLocal) {
            if (context != null && !TextUtils.isEmpty(source)) {
                File file = ImageUtils.toLocalFile(source);
                if (file != null && file.exists()) {
                    bitmap = ImageUtils.decodeSampledBitmap(file, reqWidth, reqHeight);
                } else if (source.toLowerCase().startsWith("content://") || source.toLowerCase().startsWith("android.resource://")) {
                    // First pass reads only the bounds to pick a sample size
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try {
                        InputStream stream = ImageUtils.openInputStream(context, source);
                        if (stream != null) {
                            try {
                                BitmapFactory.decodeStream(stream, null, bounds);
                            } catch (Throwable e) {
                                try {
                                    stream.close();
                                } catch (Throwable closeError) {
                                    try {
                                        Class<Throwable> throwableClass = Throwable.class;
                                        Method addSuppressed = throwableClass.getDeclaredMethod("addSuppressed", throwableClass);
                                        addSuppressed.invoke(e, closeError);
                                    } catch (Exception ignored) {
                                    }
                                }
                                throw e;
                            }
                        }
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception ignored) {
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = ImageUtils.calculateInSampleSize(bounds, reqWidth, reqHeight);
                    // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory
                    // but dropping alpha. Dithering softens the lower colour depth.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    try {
                        // A fresh stream is opened because the bounds pass has already read the
                        // first one.
                        InputStream stream = ImageUtils.openInputStream(context, source);
                        if (stream == null) {
                            if (stream != null) {
                                stream.close();
                            }
                        } else {
                            Bitmap decoded;
                            try {
                                decoded = BitmapFactory.decodeStream(stream, null, options);
                            } catch (Throwable e) {
                                try {
                                    stream.close();
                                } catch (Throwable closeError) {
                                    try {
                                        Class<Throwable> throwableClass = Throwable.class;
                                        Method addSuppressed = throwableClass.getDeclaredMethod("addSuppressed", throwableClass);
                                        addSuppressed.invoke(e, closeError);
                                    } catch (Exception ignored) {
                                    }
                                }
                                throw e;
                            }
                            stream.close();
                            bitmap = decoded;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (bitmap != null) {
                // Only non-null bitmaps are stored, since LruCache.put rejects a null value. The
                // key is the raw source, the same key onPostExecute uses.
                ImageUtils.memoryCache.put(source, bitmap);
            }
        } else {
            // The on-disk copy is tried first, so an image downloaded earlier decodes without
            // network access.
            File file = ImageUtils.cacheFileFor(context, source);
            Bitmap cached = ImageUtils.decodeSampledBitmap(file, reqWidth, reqHeight);
            if (cached != null) {
                ImageUtils.memoryCache.put(source, cached);
                bitmap = cached;
            } else if (ImageUtils.isNetworkAvailable(context)) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection)(new URL(source)).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // The response is saved to the cache file and then decoded from it. The full
                    // bytes stay on disk for later loads, while only the sampled bitmap goes into
                    // memory.
                    ImageUtils.saveStream(file, new BufferedInputStream(connection.getInputStream()));
                    Bitmap downloaded = ImageUtils.decodeSampledBitmap(file, reqWidth, reqHeight);
                    if (downloaded != null) {
                        ImageUtils.memoryCache.put(source, downloaded);
                    }
                    bitmap = downloaded;
                } catch (Exception ignored) {
                } finally {
                    // disconnect runs on success and failure alike. Exceptions are swallowed and
                    // leave the result null.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object result) {
        // Runs on the main thread, so views can be updated directly.
        Bitmap bitmap = (Bitmap) result;
        List views;
        synchronized (ImageUtils.loadLock) {
            // Removing the list under loadLock means only this task delivers to those views.
            views = (List) ImageUtils.pendingViews.remove(this.source);
        }

        // Only views still tagged with this source receive the bitmap
        if (views != null && !views.isEmpty()) {
            for (Object item : views) {
                ImageView view = (ImageView) item;
                // A null result still clears the pending list, so those views are released without
                // any image being set.
                if (bitmap != null && this.source.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }
    }
}
