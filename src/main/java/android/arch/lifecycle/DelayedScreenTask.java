/*
 * Runs a deferred action on the screen object held in target, chosen by kind: kind 10 clears the
 * chat-list fragment's scheduled flag and refreshes its list, and any other kind turns the
 * register screen's captcha controls back on.
 */
package android.arch.lifecycle;

import app.actions.ChatListFragment;
import com.lanvonia.oldchat.ui.RegisterActivity;

/**
 * Delayed task of a screen. Kind 10 is the chat list's debounced refresh; kind 11 enables the
 * register screen's captcha controls again after a captcha request.
 */
public final class DelayedScreenTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedScreenTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 10) {
            ChatListFragment fragment = (ChatListFragment) target;
            // The flag is cleared before the refresh, so a refresh requested from now on can be
            // scheduled again.
            fragment.refreshScheduled = false;
            fragment.refreshChatList();
        } else {
            ((RegisterActivity) target).setCaptchaEnabled(true);
        }
    }
}
