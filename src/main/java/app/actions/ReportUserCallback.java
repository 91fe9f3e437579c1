/*
 * Counts the results of a batch of report requests that share one counter, one error slot and one
 * progress dialog. Each success or error increments the shared counter. When the count reaches
 * total, the dialog is dismissed. Then either the first recorded error is shown, or a success
 * toast appears and the screen closes.
 */
package app.actions;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.net.Callback;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ReportUserActivity;

public final class ReportUserCallback implements Callback {
    public final ReportUserActivity activity;
    public final String[] errors;
    /**
     * One-element arrays let every callback in the batch update the same count and error.
     */
    public final int[] counter;
    public final int total;
    public final ProgressDialog dialog;

    public ReportUserCallback(ReportUserActivity activity, String[] errorMsg, int[] counter, int total, ProgressDialog progressDialog) {
        this.activity = activity;
        this.errors = errorMsg;
        this.counter = counter;
        this.total = total;
        this.dialog = progressDialog;
    }

    public final void updateProgress() {
        // Report the outcome once every request has finished
        int current = ++counter[0];
        if (current >= total) {
            dialog.dismiss();
            String error = errors[0];
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, R.string.report_user_success, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }

    @Override
    public final void onSuccess(Object result) {
        updateProgress();
    }

    @Override
    public final void onError(String errorMessage) {
        // Only the first non-blank message is kept; later errors still count toward total.
        if (errors[0] == null && errorMessage != null && errorMessage.trim().length() > 0) {
            errors[0] = errorMessage;
        }
        updateProgress();
    }
}
