/*
 * Runs ApiClient.sendMedia in the background. Byte counts reported through postProgress become a
 * percent for listener.activity on the main thread. The error field carries any exception from the
 * background step to onPostExecute, which sends either that message or the result to listener.
 */
package app.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.actions.ChatMessageCallbacks;

import app.ui.ActionDispatcher;

import api.ApiClient;

/**
 * Sends the media at uri as fileName of size bytes. Progress goes to listener.activity and the
 * NameValuePair result goes to listener.
 */
public final class SendMediaTask extends AsyncTask {
    public final Uri uri;
    public final String fileName;
    public final long size;
    public final ChatMessageCallbacks listener;
    public final Context context;
    public Exception error;

    public SendMediaTask(Context context, Uri uri, String fileName, long size, ChatMessageCallbacks listener) {
        this.context = context;
        this.uri = uri;
        this.fileName = fileName;
        this.size = size;
        this.listener = listener;
    }

    @Override
    public final Object doInBackground(Object[] voids) {
        NameValuePair result;
        try {
            result = ApiClient.sendMedia(context, uri, fileName, size,
                    new ActionDispatcher(15, this));
        } catch (Exception e) {
            error = e;
            result = null;
        }
        return result;
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        Long[] progress = (Long[]) values;
        if (listener != null && progress != null && progress.length >= 2) {
            long uploaded = progress[0] == null ? 0L : progress[0].longValue();
            long total = progress[1] == null ? 0L : progress[1].longValue();
            // Null counts read as 0, and the percent is capped at 100 and is 0 when total is not
            // positive. Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
            int percent = total > 0L ? (int) Math.min(100L, (uploaded * 100L) / total) : 0;
            listener.activity.updateUploadProgress(percent, listener.text);
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        NameValuePair response = (NameValuePair) result;
        // Without a listener the outcome is dropped; an exception takes priority over a null
        // result.
        if (listener == null) {
            return;
        }
        if (error != null) {
            listener.onError(error.getMessage());
        } else if (response == null) {
            listener.onError("empty response");
        } else {
            listener.onSuccess(response);
        }
    }

    /**
     * Static bridge to the protected publishProgress, so code outside this class can report
     * progress; values are cast to Long uploaded and total counts.
     */
    public static void postProgress(SendMediaTask task, Object[] values) {
        task.publishProgress(values);
    }
}
