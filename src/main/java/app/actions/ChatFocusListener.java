/*
 * Scrolls the chat to the bottom whenever the watched view gains focus, by calling the held
 * ChatActivity's scrollToBottom; losing focus does nothing.
 */
package app.actions;

import android.view.View;

import com.lanvonia.oldchat.ui.ChatActivity;

public final class ChatFocusListener implements View.OnFocusChangeListener {
    public final ChatActivity activity;

    public ChatFocusListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.scrollToBottom();
        }
    }
}
