/*
 * Builds a chat message from a server JSON object, copying each field by key. Missing keys fall
 * back to org.json defaults: empty strings, zero numbers, and text as the message type.
 */
package app.chat.model;

import org.json.JSONObject;

public final class ChatMessage {
    public long id;
    public long serverId;
    public String conversationId;
    public String senderTel;
    public String senderName;
    public String senderHeadUrl;
    public String receiverId;
    public String messageType;
    public String mediaUrl;
    public String content;
    public long timestamp;
    public boolean group;
    public int status = 1;
    public boolean isRead;
    public boolean self;
    public String conversationName ;

    public static ChatMessage fromJson(JSONObject json) {
        if (json == null) return null;
        ChatMessage message = new ChatMessage();
        // The server's id goes into serverId, and id stays 0 here.
        message.serverId = json.optLong("id");
        message.conversationId = json.optString("conversation_id");
        message.senderTel = json.optString("sender_tel");
        message.senderName = json.optString("sender_name");
        message.senderHeadUrl = json.optString("sender_head_url");
        message.receiverId = json.optString("receiver_id");
        message.messageType = json.optString("message_type", "text");
        message.mediaUrl = json.optString("media_url");
        message.content = json.optString("content");
        message.timestamp = json.optLong("timestamp");

        String groupValue = json.optString("is_group");
        // is_group counts as true for 1 or for true in any case, so TRUE marks a group message but
        // yes or 0 does not.
        message.group = "1".equals(groupValue) || "true".equalsIgnoreCase(groupValue);
        // Parsed messages start unread with status 1, the same as the field default.
        message.isRead = false;
        message.status = 1;
        return message;
    }
}
