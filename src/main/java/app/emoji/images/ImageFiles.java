/*
 * Static helpers for storing emoji images in the app's internal storage. They create the image
 * folders, build a fixed cache file name for each remote URL, and open a stream from a cached file
 * or from HTTP. They also copy files, streams and content URIs into files. The copy helpers report
 * the outcome as a boolean instead of throwing. Each one closes the streams it opens on success
 * and on failure, and attaches any close error to the original failure before the outer catch
 * turns it into false.
 */
package app.emoji.images;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;

public abstract class ImageFiles {

    public static final String[] emojiSequences = new String[]{
        "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83E\uDD23", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE1C",
        "\uD83E\uDD14", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDE4F", "\uD83C\uDF89", "\u2764\uFE0F", "\u2B50"
    };

    public static final HashSet activeDownloads = new HashSet();
    public static final Object LOCK = new Object();

    /**
     * Creating the folder on the first call lets callers write into the returned path directly.
     */
    public static File getEmojiDir(Context context) {
        File dir = new File(context.getFilesDir(), "emoji");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // Prefers a non-empty cached file, otherwise opens the URL
    public static InputStream openStream(String url, File cacheFile) {
        // A zero-length cache file is skipped, so an empty leftover is never served. A cached file
        // that exists but fails to open falls through to the network.
        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0L) {
            try {
                return new FileInputStream(cacheFile);
            } catch (Exception ignored) {
            }
        }
        try {
            // Both timeouts are 8000 ms. The response is not copied into cacheFile, and the caller
            // must close the returned stream. Any failure, including a malformed URL, returns
            // null.
            HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            return stream;
        } catch (Exception e) {
            return null;
        }
    }

    // Cache file named after the MD5 of the URL, falling back to its hash code
    public static File remoteCacheFile(Context context, String url) {
        // A null context or an empty URL returns null. A URL with no recognisable extension gets
        // png.
        if (context != null && !TextUtils.isEmpty(url)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (TextUtils.isEmpty(extension)) {
                extension = "png";
            }
            if (TextUtils.isEmpty(extension)) {
                extension = "img";
            }

            String hash;
            if (!TextUtils.isEmpty(url)) {
                try {
                    // MD5 yields 16 bytes, written as 32 hex characters, so the same URL always
                    // maps to the same file name.
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    byte[] bytes = digest.digest(url.getBytes("UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    int length = bytes.length;

                    for(int i = 0; i < length; ++i) {
                        // The mask turns the signed byte into 0..255. Byte -1 becomes 255 and
                        // prints ff, where toHexString(-1) would print ffffffff.
                        int value = bytes[i] & 255;
                        String hex = Integer.toHexString(value);
                        // One-digit values get a leading zero, e.g. 10 gives a, written as 0a, so
                        // each byte takes exactly two characters.
                        if (hex.length() == 1) {
                            builder.append('0');
                        }
                        builder.append(hex);
                    }

                    hash = builder.toString();
                } catch (Exception e) {
                    hash = "";
                }
            } else {
                hash = "";
            }

            // If MD5 or UTF-8 is unavailable, the decimal String.hashCode is used instead, and it
            // may carry a leading minus sign.
            if (TextUtils.isEmpty(hash)) {
                hash = String.valueOf(url.hashCode());
            }
            File dir = new File(context.getFilesDir(), "emoji_cache");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, "emoji_remote_" + hash + "." + extension);
        } else {
            return null;
        }
    }

    /**
     * Copies source over dest through writeStream and returns its result. Equal paths return true
     * at once, because opening dest for writing would truncate the very file being read. A missing
     * source returns false.
     */
    public static boolean copyFileIfDifferent(File source, File dest) {
        if (source.equals(dest)) {
            return true;
        } else {
            try {
                FileInputStream stream = new FileInputStream(source);

                boolean copied;
                try {
                    // writeStream leaves its input open, so this method closes the stream on both
                    // paths.
                    copied = writeStream(dest, stream);
                } catch (Throwable e) {
                    try {
                        stream.close();
                    } catch (Throwable closeError) {
                        try {
                            // The close error is added to the original failure through reflection.
                            // If the lookup or the call fails, the close error is dropped and the
                            // original still propagates.
                            Class<Throwable> throwableClass = Throwable.class;
                            Method addSuppressed = throwableClass.getDeclaredMethod("addSuppressed", throwableClass);
                            addSuppressed.invoke(e, closeError);
                        } catch (Exception ignored) {
                        }
                    }
                    throw e;
                }
                stream.close();
                return copied;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Copies input into file in 4 KB chunks until read returns -1, replacing any existing content.
     * It returns true after flush and close and false on any exception. It never closes input; the
     * caller owns it.
     */
    public static boolean writeStream(File file, InputStream input) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try {
            FileOutputStream output = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[4096];

                while(true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        output.flush();
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            } catch (Throwable e) {
                try {
                    output.close();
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
            output.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies a content URI into file with the same chunked loop, closing output before input on
     * every path. Any failure returns false.
     */
    public static boolean copyUriToFile(Context context, Uri uri, File file) {
        try {
            BufferedInputStream input = new BufferedInputStream(context.getContentResolver().openInputStream(uri));

            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                FileOutputStream output = new FileOutputStream(file);

                try {
                    byte[] buffer = new byte[4096];

                    while(true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            output.flush();
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (Throwable e) {
                    try {
                        output.close();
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
                output.close();
            } catch (Throwable e) {
                try {
                    input.close();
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
            input.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
