/*
 * Performs one deferred scroll in a ChatActivity, choosing the scroll method from the mode stored
 * at construction.
 */
package app.actions;

import com.lanvonia.oldchat.ui.ChatActivity;

/**
 * Scrolls a ChatActivity: modes 0 and 1 go to the first unread message; mode 2 and any other value
 * go to the target.
 */
public final class ChatScrollRunnable implements Runnable {
    public final int mode;
    public final ChatActivity activity;

    public ChatScrollRunnable(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * run reads only final fields, so posting the same instance again repeats the same scroll.
     */
    @Override
    public final void run() {
        int mode = this.mode;
        ChatActivity activity = this.activity;
        // Modes 0 and 1 lead to the same call, and so do mode 2 and every other value.
        switch (mode) {
            case 0:
                activity.scrollToFirstUnread();
                return;
            case 1:
                activity.scrollToFirstUnread();
                return;
            case 2:
                activity.scrollToTarget();
                return;
            default:
                activity.scrollToTarget();
        }
    }
}
