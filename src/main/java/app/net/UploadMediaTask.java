/*
 * Uploads the file at uri to the message/upload_media endpoint through ApiClient.uploadFile in the
 * background. Byte counts sent through postProgress become a percent for callback.onProgress. On
 * completion the url from the reply's data object goes to callback.onSuccess, or an error message
 * goes to onError.
 */
package app.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.ui.ActionDispatcher;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadMediaTask extends AsyncTask {
    public final Uri uri;
    public final ProgressCallback callback;
    public final Context context;
    public Exception error;

    public UploadMediaTask(Context context, Uri uri, ProgressCallback callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        ApiResponse response;
        try {
            response = ApiClient.uploadFile(context, uri, "message/upload_media",
                    new ActionDispatcher(14, this));
        } catch (Exception e) {
            error = e;
            response = null;
        }
        return response;
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        Long[] progress = (Long[]) values;
        if (callback != null && progress != null && progress.length >= 2) {
            long uploaded = progress[0] == null ? 0L : progress[0].longValue();
            long total = progress[1] == null ? 0L : progress[1].longValue();
            // Null counts read as 0, and the percent is capped at 100 and is 0 when total is not
            // positive. Example: 300 of 1200 bytes gives 30000 / 1200 = 25.
            int percent = total > 0L ? (int) Math.min(100L, (uploaded * 100L) / total) : 0;
            callback.onProgress(percent);
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        ApiResponse response = (ApiResponse) result;
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(error.getMessage());
        } else if (response == null) {
            callback.onError("empty response");
        } else if (!"1".equals(response.status)) {
            callback.onError(response.info);
        } else {
            try {
                JSONObject dataObj = response.getDataObject();
                // A reply with no data object, or one without a url, still succeeds with an empty
                // string.
                callback.onSuccess(dataObj == null ? "" : dataObj.optString("url"));
            } catch (JSONException e) {
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Lets upload code outside this class publish Long uploaded and total counts through the
     * protected publishProgress.
     */
    public static void postProgress(UploadMediaTask task, Object[] values) {
        task.publishProgress(values);
    }
}
