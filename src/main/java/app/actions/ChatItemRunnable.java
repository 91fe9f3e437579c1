package app.actions;

import android.support.v7.widget.RecyclerView;

import com.lanvonia.oldchat.ui.ChatActivity;

/**
 * type 0 scrolls messageList to the position before position; any other type starts a drag of
 * the emoji list item at position.
 */
public final class ChatItemRunnable implements Runnable {
    public final int type;
    public final ChatActivity activity;
    public final int position;

    public ChatItemRunnable(ChatActivity activity, int position, int type) {
        this.type = type;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                activity.messageList.scrollToPosition(position - 1);
                break;
            default:
                RecyclerView.ViewHolder holder = activity.emojiList.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    activity.emojiTouchHelper.startDrag(holder);
                }
                break;
        }
    }
}
