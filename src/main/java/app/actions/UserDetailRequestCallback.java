/*
 * Handles replies to requests sent from the user detail screen while a progress dialog is shown.
 * Every path dismisses that dialog first. On success, kind 0 marks the action button as pending
 * and shows a toast, and other kinds reload moments. On error, a toast shows the server text or a
 * fallback string chosen by kind. The dialog passed in must be the one on screen, because this
 * class is what closes it.
 */
package app.actions;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import app.net.Callback;

/**
 * Kind 0 follows a friend request; any other kind dismisses the dialog and reloads moments.
 */
public final class UserDetailRequestCallback implements Callback {
    public final int kind;
    public final UserDetailActivity activity;
    public final ProgressDialog dialog;

    public UserDetailRequestCallback(UserDetailActivity activity, ProgressDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Runs on success for every kind. Only kind 0 changes the button, and the others reload
     * moments.
     */
    public void applySuccess() {
        switch (kind) {
            default:
            case 1:
                dialog.dismiss();
                // The reload is called only after the dismiss, and the flag passed here is always
                // true.
                activity.loadMoments(true);
                break;
            case 0:
                dialog.dismiss();
                activity.actionButton.setText(R.string.user_detail_action_pending);
                // Disabled so the same request cannot be sent again while it is pending.
                activity.actionButton.setEnabled(false);
                Toast.makeText(activity, R.string.add_friend_sent, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onSuccess(Object value) {
        // The reply value is ignored, so only kind decides what the screen does.
        switch (kind) {
            default:
            case 1:
                applySuccess();
                return;
            case 0:
                applySuccess();
        }
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                // Blank error text falls back to the add-friend message for kind 0 and to the
                // network message for other kinds.
                if (message == null || message.trim().length() <= 0) {
                    Toast.makeText(activity, R.string.error_add_friend, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
            case 1:
                dialog.dismiss();
                // The same blank check as kind 0: null text, or text that is only spaces such as "
                // ", counts as blank.
                if (message == null || message.trim().length() <= 0) {
                    Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
        }
    }
}
