/*
 * Resets ChatActivity state when a dialog closes: type 0 clears the mention-picker flag, and any
 * other type clears the pending image URI and drops the red packet image view references.
 */
package app.actions;

import android.content.DialogInterface;

import com.lanvonia.oldchat.ui.ChatActivity;

public final class ChatDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final ChatActivity activity;

    public ChatDismissListener(ChatActivity chatActivity, int type) {
        this.type = type;
        this.activity = chatActivity;
    }

    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                this.activity.isMentionPickerShown = false;
                return;
            default:
                ChatActivity chatActivity = this.activity;
                chatActivity.pendingImageUri = null;
                chatActivity.redPacketImageView = null;
                chatActivity.redPacketImageContainer = null;
                chatActivity.redPacketImageHint = null;
                return;
        }
    }
}
