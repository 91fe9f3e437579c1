/*
 * Callback that also receives progress as a whole percent; UploadMediaTask reports values from 0
 * to 100 through it.
 */
package app.net;

public interface ProgressCallback extends Callback {
    void onProgress(int percent);
}
