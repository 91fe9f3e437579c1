/*
 * Callback taking bytes sent and total bytes as longs.
 */
package app.widget;

/** Progress listener of an upload: bytes sent so far of the total. */
public interface UploadProgressListener {
    void onProgress(long transferred, long total);
}
