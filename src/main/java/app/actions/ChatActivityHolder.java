package app.actions;

import com.lanvonia.oldchat.ui.ChatActivity;

import app.drag.DragMetrics;

/**
 * Keeps the ChatActivity so DragMetrics code can reach it.
 */
public final class ChatActivityHolder extends DragMetrics {
    public final ChatActivity activity;

    public ChatActivityHolder(ChatActivity activity) {
        this.activity = activity;
    }

}
