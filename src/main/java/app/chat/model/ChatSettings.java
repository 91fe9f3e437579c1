package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class ChatSettings {
    public String avatarUrl;
    public int unreadCount;
    public String title;
    public String subtitle;
    public boolean muted;
}
