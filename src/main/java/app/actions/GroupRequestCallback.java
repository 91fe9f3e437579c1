/*
 * Receives results of group-request network calls and updates the request screen. Kind 0 is the
 * request-list load. Any other kind is an action whose success reloads the list through
 * refreshRequests. Every success and error branch dismisses the progress dialog first.
 */
package app.actions;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupRequestActivity;

import java.util.ArrayList;
import java.util.List;

import app.net.Callback;

public final class GroupRequestCallback implements Callback {
    public final int kind;
    public final GroupRequestActivity activity;
    public final ProgressDialog dialog;

    public GroupRequestCallback(GroupRequestActivity activity, ProgressDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            default:
                dialog.dismiss();
                activity.refreshRequests();
                return;
            case 0:
                // The value is expected to be a List of requests. A null list is treated as empty,
                // so the adapter still gets a list and the empty view shows.
                List requests = (List) value;
                dialog.dismiss();
                if (requests == null) {
                    requests = new ArrayList<>();
                }
                activity.adapter.setItems(requests);
                activity.setEmptyVisible(requests.isEmpty());
        }
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                // A null or blank message falls back to the generic network error. For example, "
                // " trims to length 0.
                if (message == null || message.trim().length() <= 0) {
                    Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                // The empty view follows the adapter's current count, so items loaded earlier stay
                // shown after a failed reload.
                activity.setEmptyVisible(activity.adapter.getItemCount() == 0);
                return;
            default:
                dialog.dismiss();
                if (message == null || message.trim().length() <= 0) {
                    Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
        }
    }
}
