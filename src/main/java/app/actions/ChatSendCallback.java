/*
 * Finishes a red-packet send after an earlier request returns. The values saved at construction
 * are combined with the returned string, which is used as the image URL.
 */
package app.actions;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import app.net.Callback;

/**
 * Dismisses the progress dialog in both outcomes; on success the response is passed to
 * sendRedPacket with the saved amount, count and message.
 */
public final class ChatSendCallback implements Callback {
    public final ChatActivity activity;
    public final ProgressDialog dialog;
    public final String message;
    public final int amount;
    public final int count;

    @Override
    public final void onSuccess(Object result) {
        // The result must be a String or this cast throws; it becomes the last argument to
        // sendRedPacket.
        String imageUrl = (String) result;
        dialog.dismiss();
        int count = this.count;
        String message = this.message;
        activity.sendRedPacket(amount, count, message, imageUrl);
    }

    /**
     * The arguments come in the order message, amount, count, which differs from the order
     * sendRedPacket takes them.
     */
    public ChatSendCallback(ChatActivity activity, ProgressDialog dialog, String message, int amount, int count) {
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
        this.amount = amount;
        this.count = count;
    }

    @Override
    public final void onError(String error) {
        // On failure nothing is sent, and message_send_failed is shown.
        dialog.dismiss();
        Toast.makeText(activity, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
    }
}
