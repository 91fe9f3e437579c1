package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class MediaItem {
    public String url;
    public String mimeType;
    public String name;
    public int size;
    public long duration;
}
