/*
 * Reacts to list scrolling. Kind 1 treats target as a ChatActivity; other kinds do nothing.
 */
package widget;

import android.support.v7.widget.RecyclerView;

import com.lanvonia.oldchat.ui.ChatActivity;

/**
 * Scroll listener of a message list. Kind 1 (ChatActivity): reaching the bottom clears the
 * new-message tip.
 */
public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final int kind;
    public final Object target;

    public ScrollListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (kind == 1) {
            ChatActivity activity = (ChatActivity) target;
            // This runs on every scroll step, so the count is cleared as soon as the bottom is
            // reached, and only when there is something to clear.
            if (activity.newMessageCount > 0 && activity.isAtBottom()) {
                activity.clearNewMessageCount();
            }
        }
    }
}
