/*
 * Immutable chat-list row: an int type, its ChatMessage and a text string, all set once by the
 * constructor.
 */
package app.adapter;

import app.chat.model.ChatMessage;

/**
 * Bundle of a type, its message and a text; all fields are final.
 */
public final class ChatListItem {
    public final ChatMessage message;
    public final int type;
    public final String text;

    public ChatListItem(int type, ChatMessage message, String text) {
        this.type = type;
        this.message = message;
        this.text = text;
    }
}
