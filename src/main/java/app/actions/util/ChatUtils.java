/*
 * Static pass-through helpers for media code. One resolves the app's external download folder. The
 * other two forward their arguments unchanged to ImageFiles.openStream and ApiClient.uploadImage.
 */
package app.actions.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;

import api.ApiClient;
import app.emoji.images.ImageFiles;
import app.net.Callback;

/** The name the media and update task uses for these helpers of ApiClient and ImageFiles. */
public final class ChatUtils {

    /** The app's own download folder on external storage, null when there is none. */
    public static File getDownloadDirectory(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Creates the folder when it is missing. If there is no external folder or mkdirs fails,
        // null is returned, and callers must handle that.
        return dir != null && (dir.exists() || dir.mkdirs()) ? dir : null;
    }

    public static InputStream openRemoteStream(String url, File cacheFile) {
        return ImageFiles.openStream(url, cacheFile);
    }

    public static void uploadImage(Context context, Uri uri, Callback callback) {
        ApiClient.uploadImage(context, uri, callback);
    }
}
