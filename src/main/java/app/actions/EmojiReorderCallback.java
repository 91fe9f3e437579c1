/*
 * Moves emoji cells in the chat's emoji grid as they are dragged, reorders the adapter's backing
 * list to match, and saves the whole new order after every step. The ItemTouchHelper that uses
 * this callback drives onMove. ChatActivity owns the adapter and the preferences this class
 * writes.
 */
package app.actions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.lanvonia.oldchat.ui.ChatActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Drag-to-reorder of the emoji grid. A drag is started from the emoji's "move" menu item
 * (ChatItemRunnable), never by a plain long press; each move is saved as the "emoji_order"
 * that ChatActivity.loadEmojiPanel reads back.
 */
public final class EmojiReorderCallback extends ItemTouchHelper.SimpleCallback {
    public final ChatActivity activity;

    public EmojiReorderCallback(ChatActivity activity) {
        // Drags may go in all four directions. A swipe flag of 0 disables swiping, so onSwiped
        // never fires.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        this.activity = activity;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        ArrayList items = activity.emojiAdapter.items;
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // The trailing add cell (position items.size()) stays where it is.
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return false;
        }
        // Removing and then inserting at the target shifts the items in between. Example:
        // [a,b,c,d] moved from 0 to 2 becomes [b,c,a,d].
        items.add(to, items.remove(from));
        activity.emojiAdapter.notifyItemMoved(from, to);
        // Each file name is followed by a newline, including the last one. For example, [x.png,
        // y.png] is saved as "x.png\ny.png\n". Every item is cast to File, so the list must hold
        // only File objects.
        StringBuilder order = new StringBuilder();
        for (Object item : items) {
            order.append(((File) item).getName()).append('\n');
        }
        // This write runs on every single step of a drag, not once when the item is dropped.
        activity.getSharedPreferences("oldchat_emoji_prefs", Context.MODE_PRIVATE).edit()
                .putString("emoji_order", order.toString()).apply();
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
