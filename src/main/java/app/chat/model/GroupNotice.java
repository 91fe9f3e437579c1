/*
 * Parses a group notice from JSON, keeping only its id, content and read flag.
 */
package app.chat.model;

import org.json.JSONObject;

/**
 * 群公告
 */
public final class GroupNotice {
    public String id;
    public String content;
    public boolean read;

    public static GroupNotice fromJson(JSONObject json) {
        if (json == null) return null;
        String exists = json.optString("exists", "1");
        // A missing exists key defaults to 1, so only an explicit 0 yields null instead of a
        // notice.
        if ("0".equals(exists)) return null;
        GroupNotice notice = new GroupNotice();
        notice.id = json.optString("id");
        json.optString("group_id");
        notice.content = json.optString("content");
        json.optString("creator");
        String createdAt = json.optString("created_at");
        try {
            Long.parseLong(createdAt);
        } catch (Exception ignored) {
        }
        String updatedAt = json.optString("updated_at");
        try {
            Long.parseLong(updatedAt);
        } catch (Exception ignored) {
        }
        // Only the exact string 1 marks the notice read.
        notice.read = "1".equals(json.optString("is_read"));
        return notice;
    }
}
