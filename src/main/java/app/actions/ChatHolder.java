/*
 * Holds a reference to a ChatListFragment.
 */
package app.actions;

public final class ChatHolder {
    public final ChatListFragment chat;

    public ChatHolder(ChatListFragment chat) {
        this.chat = chat;
    }
}
