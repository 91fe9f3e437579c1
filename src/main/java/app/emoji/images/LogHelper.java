/*
 * Writes log lines to one file under the app's private files directory. Both log overloads funnel
 * into logError, which creates the logs directory when needed. It starts the file over once it
 * passes the size limit, writes the timestamped line and any stack trace, and swallows every
 * failure.
 */
package app.emoji.images;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines "yyyy-MM-dd HH:mm:ss [tag] message" to files/logs/oldchat.log, the file the
 * settings screen exports. It never throws; a null context is ignored.
 */
public final class LogHelper {
    /**
     * 1 MiB. A file of exactly 1,048,576 bytes is still appended to; at 1,048,577 bytes the next
     * write truncates it.
     */
    private static final long MAX_SIZE = 1024 * 1024;

    public static void log(Context context, String tag, String message) {
        // Same as logError with no throwable, so only the one line is written.
        logError(context, tag, message, null);
    }

    public static void log(Context context, String tag, String message, Exception error) {
        logError(context, tag, message, error);
    }

    /**
     * Synchronized on the class, so lines from different threads in this process do not interleave
     * in the file.
     */
    public static synchronized void logError(Context context, String tag, String message, Throwable error) {
        if (context == null) {
            return;
        }
        try {
            File dir = new File(context.getFilesDir(), "logs");
            if (!dir.exists()) {
                // The result of mkdirs is not checked; if the directory is still missing, the
                // FileWriter throws and the catch below swallows it.
                dir.mkdirs();
            }
            File file = new File(dir, "oldchat.log");
            // Past the size limit the log starts over rather than growing without end.
            boolean append = file.length() <= MAX_SIZE;
            PrintWriter writer = new PrintWriter(new FileWriter(file, append));
            try {
                // Uses the device's default time zone; Locale.US keeps the digits ASCII whatever
                // the user's language.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                writer.println(time + " [" + tag + "] " + message);
                if (error != null) {
                    // The stack trace follows the message line, so one entry can span many lines.
                    error.printStackTrace(writer);
                }
            } finally {
                // Closed in finally, so the file handle is released even when formatting or
                // writing throws.
                writer.close();
            }
        } catch (Exception ignored) {
        }
    }
}
