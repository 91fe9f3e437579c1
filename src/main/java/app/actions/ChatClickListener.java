/*
 * Routes a click in ChatActivity by the action code fixed at construction. Code 0 calls
 * openFilePicker(3005). Any other code drops the pending image Uri and then calls
 * updateRedPacketImage, so the shown image follows the cleared value.
 */
package app.actions;

import android.view.View;

import com.lanvonia.oldchat.ui.ChatActivity;

public final class ChatClickListener implements View.OnClickListener {
    public final int action;
    public final ChatActivity activity;

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.openFilePicker(3005);
                return;
            default:
                activity.pendingImageUri = null;
                activity.updateRedPacketImage();
                return;
        }
    }

    public ChatClickListener(ChatActivity chatActivity, int action) {
        this.action = action;
        this.activity = chatActivity;
    }
}
