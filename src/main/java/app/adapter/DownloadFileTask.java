/*
 * Downloads a URL into a target file on a background thread while an optional dialog shows the
 * percentage. onPreExecute builds the dialog only when the context is an Activity, and
 * doInBackground streams the body in 8 KB chunks and publishes each new percent. onProgressUpdate
 * moves the bar and updates the message, and onPostExecute dismisses the dialog, deletes the file
 * after a failure and shows a toast. The context is held weakly, so the task does not keep a
 * closed screen alive.
 */
package app.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

// 文件下载任务：把 URL 内容写入目标文件，通过 progressDialog 展示下载进度；Context 以弱引用持有
public final class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Every UI callback reads this reference again and copes with it being cleared.
     */
    public final WeakReference<Context> contextRef;
    public final String url;
    public final File targetFile;
    public final String fileName;
    /**
     * Null when no Activity was available, which is why each later use checks it.
     */
    public ProgressDialog progressDialog;

    @Override
    public final void onPreExecute() {
        Context ctx = this.contextRef.get();
        if (ctx == null || !(ctx instanceof Activity)) {
            // 没有可用的 Activity 时不显示进度弹窗,doInBackground 仍会下载文件
            return;
        }
        this.progressDialog = new ProgressDialog(ctx);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        // Not cancelable, so the dialog cannot be dismissed while the download keeps running.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(ctx.getString(R.string.chat_file_downloading, this.fileName, 0));
        this.progressDialog.show();
    }

    @Override
    public final Boolean doInBackground(Void... params) {
        long total = 0;
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            con = (HttpURLConnection) new URL(this.url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.connect();
            // getContentLength returns -1 when the size is unknown. In that case no progress is
            // published and the bar stays at 0.
            int len = con.getContentLength();
            in = new BufferedInputStream(con.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(this.targetFile));

            byte[] data = new byte[8192];
            int lastPercent = -1;
            while (true) {
                int count = in.read(data);
                if (count == -1) {
                    break;
                }
                out.write(data, 0, count);
                total += count;
                if (len > 0) {
                    // Percent is computed in long arithmetic and capped at 100 in case more bytes
                    // arrive than were announced; 8192 of 20000 bytes gives 40.
                    int percent = (int) Math.min(100L, (total * 100) / len);
                    // Progress is posted only when the whole percent value changes, not once per
                    // chunk.
                    if (percent != lastPercent) {
                        publishProgress(percent);
                        lastPercent = percent;
                    }
                }
            }
            out.flush();
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        } finally {
            // Streams are closed and the connection released on every path. Close errors are
            // swallowed so they cannot change the result already chosen.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public final void onProgressUpdate(Integer... progress) {
        if (this.progressDialog != null) {
            int percent = 0;
            if (progress != null && progress.length > 0 && progress[0] != null) {
                percent = progress[0];
            }
            this.progressDialog.setProgress(percent);
            Context ctx = this.contextRef.get();
            if (ctx != null) {
                this.progressDialog.setMessage(ctx.getString(R.string.chat_file_downloading, this.fileName, percent));
            }
        }
    }

    @Override
    public final void onPostExecute(Boolean result) {
        // The dialog is dismissed and a failed download's partial file deleted even when the
        // context is gone; only the toast needs it.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if ((result == null || !result.booleanValue()) && this.targetFile != null && this.targetFile.exists()) {
            this.targetFile.delete();
        }
        Context ctx = this.contextRef.get();
        if (ctx != null) {
            if (result != null && result.booleanValue()) {
                Toast.makeText(ctx.getApplicationContext(), R.string.message_file_download_done, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(ctx.getApplicationContext(), R.string.message_file_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public DownloadFileTask(Context ctx, String url, File targetFile, String fileName) {
        this.contextRef = new WeakReference<>(ctx);
        this.url = url;
        this.targetFile = targetFile;
        this.fileName = fileName;
    }
}
