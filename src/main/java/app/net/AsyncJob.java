/*
 * Runs one of two background jobs, chosen by the constructor. Mode 0 executes the Requester held
 * as the AsyncTaskHandler payload. Back on the main thread, it checks the ApiResponse and hands
 * either the parsed value or an error message to the callback of the ResponseParser held as the
 * target. Mode 1 makes sure the image at a URL sits in its ImageFiles cache file, by keeping it,
 * copying an older cached file or downloading it. It then removes the URL from
 * ImageFiles.activeDownloads.
 */
package app.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

import android.arch.lifecycle.AsyncTaskHandler;

import app.compat.ResponseParser;
import app.emoji.images.ImageFiles;
import app.emoji.images.ImageUtils;

import org.json.JSONException;

public final class AsyncJob extends AsyncTask {
    /**
     * 0 selects the request path and 1 the image-cache path; the constructor used fixes it.
     */
    public final int mode;
    public final Object arg;
    /**
     * Shared slot: in mode 1 it holds the Context, and in mode 0 the exception thrown by the
     * request, which stays null on success.
     */
    public Object result;

    // Request task: arg = AsyncTaskHandler(requester, target).
    public AsyncJob(AsyncTaskHandler holder) {
        this.mode = 0;
        arg = holder;
    }

    // Image-cache task: arg = url.
    public AsyncJob(Context context, String url) {
        this.mode = 1;
        this.result = context;
        this.arg = url;
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        switch (mode) {
            case 0: {
                ApiResponse response = null;
                try {
                    // Any exception is stored in result rather than thrown, so onPostExecute can
                    // report it; response then stays null.
                    response = ((Requester) ((AsyncTaskHandler) arg).payload).execute();
                } catch (Exception e) {
                    result = e;
                }
                return response;
            }
            default: {
                Context context = (Context) result;
                String url = (String) arg;
                boolean isImage = false;
                // A null cache file skips all work, and the job returns false.
                File cacheFile = ImageFiles.remoteCacheFile(context, url);
                if (cacheFile != null) {
                    // An existing non-empty file counts as cached; an empty file is treated as
                    // absent and fetched again.
                    if (cacheFile.exists() && cacheFile.length() > 0L) {
                        isImage = true;
                    } else {
                        // A non-empty file from ImageUtils' older cache is copied to the new
                        // location, and the result is whatever copyFileIfDifferent reports.
                        File legacy = ImageUtils.getCachedFile(context, url);
                        if (legacy != null && legacy.exists() && legacy.length() > 0L) {
                            isImage = ImageFiles.copyFileIfDifferent(legacy, cacheFile);
                        } else {
                            try {
                                // Only when no local copy exists is the URL downloaded; a null
                                // stream gives false.
                                InputStream in = ImageFiles.openStream(url, null);
                                if (in == null) {
                                    return false;
                                }
                                boolean written;
                                try {
                                    written = ImageFiles.writeStream(cacheFile, in);
                                } catch (Throwable th) {
                                    try {
                                        in.close();
                                    } catch (Throwable closeError) {
                                        th.addSuppressed(closeError);
                                    }
                                    throw th;
                                }
                                in.close();
                                isImage = written;
                            } catch (Exception e) {
                                return isImage;
                            }
                        }
                    }
                }
                return isImage;
            }
        }
    }

    @Override
    public final void onPostExecute(Object object) {
        switch (mode) {
            case 0: {
                ApiResponse response = (ApiResponse) object;
                Exception error = (Exception) result;
                Object holder = arg;
                // The stored exception is checked first; when it is set, the response is null
                // anyway.
                if (error != null) {
                    ((ResponseParser) ((AsyncTaskHandler) holder).target).callback.onError(error.getMessage());
                    return;
                } else if (response == null) {
                    ((ResponseParser) ((AsyncTaskHandler) holder).target).callback.onError("empty response");
                    return;
                } else if (!"1".equals(response.status)) {
                    ((ResponseParser) ((AsyncTaskHandler) holder).target).callback.onError(response.info);
                    return;
                } else {
                    ResponseParser helper = (ResponseParser) ((AsyncTaskHandler) holder).target;
                    Callback callback = helper.callback;
                    try {
                        callback.onSuccess(helper.parse(response));
                        return;
                    } catch (JSONException e) {
                        // A parse failure goes to onError instead of escaping on the main thread.
                        callback.onError(e.getMessage());
                        return;
                    }
                }
            }
            default:
                @SuppressWarnings("unused")
                Boolean ok = (Boolean) object;
                // The URL leaves ImageFiles.activeDownloads under ImageFiles.LOCK on success and
                // failure alike; the Boolean result itself is not used.
                synchronized (ImageFiles.LOCK) {
                    ImageFiles.activeDownloads.remove((String) arg);
                }
                return;
        }
    }
}
