/*
 * Loads images into ImageViews through an in-memory bitmap cache and helps with a disk cache kept
 * under the app cache directory. displayImage works out a target size and serves a hit from
 * memoryCache. On a miss it records the view in pendingViews while holding loadLock, and only the
 * first request for a path starts an ImageLoadTask on the two-thread executor. The other helpers
 * derive cache file names, decode sampled bitmaps, resolve a path to a File or stream, and write a
 * stream to disk. clearCache empties pendingViews and cacheMap, each under its own lock.
 */
package app.emoji.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageUtils {
    public static final BitmapCache memoryCache;
    public static final ExecutorService executor;
    /**
     * Guards pendingViews, so the lookup and registration in displayImage happen as one step
     * across threads.
     */
    public static final Object loadLock = new Object();
    public static final HashMap<String, List<ImageView>> pendingViews = new HashMap<>();
    /**
     * Guards cacheMap. clearCache takes this lock when emptying the map.
     */
    public static final Object cacheLock = new Object();
    public static final HashMap cacheMap = new HashMap();

    static {
        // The size is in kilobytes: one eighth of the heap, capped at 6144 and raised to at least
        // 1024. A 256 MB heap gives 32768, which is capped to 6144. A 4 MB heap gives 512, which
        // is raised to 1024.
        final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;
        int cacheSize = (int) Math.min(6 * 1024L, maxMemory / 8);
        if (cacheSize < 1024) cacheSize = 1024;
        memoryCache = new BitmapCache(cacheSize);
        // Every ImageLoadTask started by displayImage runs here, so at most two loads run at once.
        executor = Executors.newFixedThreadPool(2);
    }

    /**
     * Doubles the sample size while either side is still more than twice the request, then keeps
     * doubling until the decoded area is at most 12,000,000 pixels. For a 4000x3000 image and a
     * 500x500 request, the steps are 1, 2, 4. At 4 the result is 1000x750, which is not above 1000
     * on either side, so 4 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Unknown bounds or a request of zero or less means no downsampling. This covers a failed
        // bounds decode, which leaves the out sizes non-positive.
        if (reqWidth <= 0 || reqHeight <= 0 || height <= 0 || width <= 0) {
            return 1;
        }
        while (height / inSampleSize > reqHeight * 2 || width / inSampleSize > reqWidth * 2) {
            inSampleSize *= 2;
        }
        // Keep halving until the decoded bitmap stays under 12 million pixels
        while (true) {
            final boolean tooLarge = width > 0 && height > 0 && inSampleSize > 0
                    && ((long) (width / inSampleSize) * (long) (height / inSampleSize)) > 12_000_000L;
            if (!tooLarge) {
                break;
            }
            inSampleSize *= 2;
        }
        return inSampleSize >= 1 ? inSampleSize : 1;
    }

    // Unknown connectivity is treated as available
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return true;
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return true;
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception ignored) {
            return true;
        }
    }

    public static void displayImage(ImageView view, String imagePath) {
        if (view == null) return;
        if (TextUtils.isEmpty(imagePath)) {
            view.setTag(null);
            return;
        }
        // The tag records the path most recently requested for this view. An empty path clears the
        // tag and loads nothing.
        view.setTag(imagePath);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int paramWidth = params != null ? params.width : 0;
        final int paramHeight = params != null ? params.height : 0;
        // Layout params are used only when both are positive, because MATCH_PARENT and
        // WRAP_CONTENT are negative. Otherwise the measured size is used, and it is 0 before
        // layout.
        int width = (paramWidth > 0 && paramHeight > 0) ? paramWidth : view.getWidth();
        int height = (paramWidth > 0 && paramHeight > 0) ? paramHeight : view.getHeight();
        // With no usable size, the screen size in pixels is the request, falling back to 720x1280.
        if (width <= 0 || height <= 0) {
            if (view.getResources() != null) {
                width = view.getResources().getDisplayMetrics().widthPixels;
                height = view.getResources().getDisplayMetrics().heightPixels;
            }
            if (width <= 0) width = 720;
            if (height <= 0) height = 1280;
        }
        final int reqW = width;
        final int reqH = height;
        final Bitmap cached = (Bitmap) memoryCache.get(imagePath);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        synchronized (loadLock) {
            final List<ImageView> views = pendingViews.get(imagePath);
            // A load for this path is already queued, so this view joins its list instead of
            // starting a second decode.
            if (views != null) {
                views.add(view);
                return;
            }
            final List<ImageView> newList = new ArrayList<>();
            newList.add(view);
            pendingViews.put(imagePath, newList);
        }
        // The task starts outside the lock, so decoding never blocks other callers registering
        // views.
        new ImageLoadTask(view, imagePath, reqW, reqH).executeOnExecutor(executor);
    }

    /**
     * Only pending requests and cacheMap are emptied here. memoryCache keeps its bitmaps.
     */
    public static void clearCache() {
        synchronized (loadLock) {
            pendingViews.clear();
        }
        synchronized (cacheLock) {
            cacheMap.clear();
        }
    }

    /**
     * Maps a key to "<cacheDir>/image_cache/<name>.img", where the name is the lowercase hex of
     * the MD5 of the key's UTF-8 bytes. The same key always gives the same file. The key must be
     * non-null.
     */
    public static File cacheFileFor(Context context, String key) {
        String fileName = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] hashBytes = digest.digest(key.getBytes("UTF-8"));
            final StringBuilder builder = new StringBuilder();
            for (byte hashByte : hashBytes) {
                final String hex = Integer.toHexString(0xFF & hashByte);
                // Each byte is padded to two hex digits so the name is always 32 characters. For
                // example, byte 0x0A gives "a", which is written as "0a".
                if (hex.length() == 1) builder.append('0');
                builder.append(hex);
            }
            fileName = builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
        }
        // If the digest cannot be computed, the String hash code becomes the name instead.
        if (fileName == null || fileName.length() == 0) {
            fileName = String.valueOf(key.hashCode());
        }
        // The directory is not created here. saveStream creates missing parents when writing.
        final File dir = new File(context.getCacheDir(), "image_cache");
        return new File(dir, fileName + ".img");
    }

    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        if (!file.exists()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions without allocating pixels. They feed
        // calculateInSampleSize before the real decode.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        bounds.inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);
        bounds.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel instead of 4, which halves memory at the cost of alpha
        // and color depth.
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        bounds.inDither = true;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                // Children are deleted first because File.delete fails on a directory that is not
                // empty. listFiles returns null on an I/O error, and the children are then
                // skipped.
                for (File child : children) deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    public static File getCachedFile(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        File cacheFile = cacheFileFor(context, url);
        // A zero-length file counts as not cached.
        return cacheFile.exists() && cacheFile.length() > 0 ? cacheFile : null;
    }

    public static File toLocalFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String lower = path.toLowerCase();
        // The scheme check ignores case. Content and resource URIs are not filesystem paths, so
        // they give no File.
        if (lower.startsWith("content://") || lower.startsWith("android.resource://")) {
            return null;
        }
        // For a file URI the decoded path part is used. Any other string is taken as a plain path.
        if (lower.startsWith("file://")) {
            Uri uri = Uri.parse(path);
            String filePath = uri.getPath();
            return TextUtils.isEmpty(filePath) ? null : new File(filePath);
        }
        return new File(path);
    }

    public static InputStream openInputStream(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            String lower = path.toLowerCase();
            // Content and resource URIs are opened through the ContentResolver, and every other
            // path through toLocalFile. The caller owns the returned stream and must close it.
            if (lower.startsWith("content://") || lower.startsWith("android.resource://")) {
                return context.getContentResolver().openInputStream(Uri.parse(path));
            }
            File file = toLocalFile(path);
            if (file == null || !file.exists()) {
                return null;
            }
            return new BufferedInputStream(new FileInputStream(file));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parent directories are created, any existing target is overwritten, and data is copied in 4
     * KB chunks. Both streams are closed; a failed copy deletes the partial target.
     */
    public static void saveStream(File target, BufferedInputStream input) throws IOException {
        if (target == null) return;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            out.close();
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            throw e;
        } finally {
            out.close();
            input.close();
        }
    }

}
