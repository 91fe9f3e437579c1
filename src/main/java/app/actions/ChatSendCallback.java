package app.actions;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import app.net.Callback;

/**
 * Dismisses the progress dialog in both outcomes; on success the response is passed to
 * sendRedPacket with the saved target, type and message.
 */
public final class ChatSendCallback implements Callback {
    public final ChatActivity activity;
    public final ProgressDialog dialog;
    public final String message;
    public final int targetId;
    public final int type;

    @Override
    public final void onSuccess(Object result) {
        // The result must be a String; any other type throws ClassCastException.
        String response = (String) result;
        dialog.dismiss();
        int type = this.type;
        String message = this.message;
        activity.sendRedPacket(targetId, type, message, response);
    }

    public ChatSendCallback(ChatActivity activity, ProgressDialog dialog, String message, int targetId, int type) {
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
        this.targetId = targetId;
        this.type = type;
    }

    @Override
    public final void onError(String error) {
        dialog.dismiss();
        Toast.makeText(activity, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
    }
}
