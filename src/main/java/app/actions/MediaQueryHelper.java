/*
 * Static helpers that enable an echo canceler and run a content query with a fixed one-argument
 * selection.
 */
package app.actions;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;

public abstract class MediaQueryHelper {
    public static void enableEchoCanceler(AcousticEchoCanceler canceler) {
        canceler.setEnabled(true);
    }

    public static Cursor queryCursor(ContentResolver resolver, Uri uri, String[] projection, String[] selectionArgs) {
        // The selection has one placeholder, so selectionArgs should hold one value. A null sort
        // order uses the provider's default.
        return resolver.query(uri, projection, "query = ?", selectionArgs, null, null);
    }
}
