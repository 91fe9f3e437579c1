/*
 * Mutable row model with public fields and Java defaults: null strings, zero counts and time, and
 * false flags until set.
 */
package app.chat.model;

/**
 * One row of the conversation list: the newest message of a conversation, or a placeholder such
 * as the notice service or the self memo.
 */
public final class ConversationSummary {
    public String conversationId;
    public String title;
    public String preview;
    public String avatarUrl;
    public long lastTime;
    public boolean group;
    public int unreadCount;
    public int memberCount;
    public boolean mentioned;
}
