/*
 * Sends the chat input when the keyboard's send action fires, through the same static
 * sendInputMessage that case 1 of the click listener uses.
 */
package app.actions;

import android.view.inputmethod.EditorInfo;

import com.lanvonia.oldchat.ui.ChatActivity;

/**
 * EditText 的回车发送监听（actionId 4 为发送）。
 */
public final class ChatSendOnEnterListener implements android.widget.TextView.OnEditorActionListener {
    public final ChatActivity activity;

    public ChatSendOnEnterListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(android.widget.TextView textView, int actionId, android.view.KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_SEND) {
            // Returning false leaves every other editor action to the default handling.
            return false;
        }
        ChatActivity.sendInputMessage(this.activity);
        return true;
    }
}
