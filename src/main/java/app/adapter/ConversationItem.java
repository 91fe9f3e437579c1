/*
 * Immutable row model for ConversationAdapter. type picks the layout (1 for a fold row, others for
 * a conversation row), conversation feeds regular rows, unreadCount and expanded feed fold rows,
 * and pinned and folded decide the long-press menu entries.
 */
package app.adapter;

import app.chat.model.ConversationSummary;

public final class ConversationItem {
    public final ConversationSummary conversation;
    public final boolean expanded;
    public final boolean folded;
    public final boolean pinned;
    public final int type;
    public final int unreadCount;

    public ConversationItem(int type, ConversationSummary conversation, boolean pinned, boolean folded, int unreadCount, boolean expanded) {
        this.type = type;
        this.conversation = conversation;
        this.pinned = pinned;
        this.folded = folded;
        this.unreadCount = unreadCount;
        this.expanded = expanded;
    }

    /**
     * Builds a regular row of type 0 with zero unread count and not expanded, the values only fold
     * rows use.
     */
    public static ConversationItem create(ConversationSummary conversation, boolean pinned, boolean folded) {
        return new ConversationItem(0, conversation, pinned, folded, 0, false);
    }
}
