package app.message;

import android.arch.lifecycle.AsyncTaskHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ScreenHelpers;
import android.text.TextUtils;

import com.lanvonia.oldchat.re.R;

import api.ApiClient;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.ActionDispatcher;

import app.chat.model.ChatMessage;
import app.chat.model.ConversationSummary;
import app.chat.model.UserProfile;

public final class MessageStore {
    public Object dbName;
    public Object dbHelper;
    public Object cipher;
    public String userKey;
    public Object context;

    public MessageStore(Context context) {
        // The application context is kept so the store does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.userKey = resolveUserKey((Context) this.context);
        Context appContext = (Context) this.context;
        String name = "oldchat_messages.db";
        // An empty key means no signed-in account, so the shared file "oldchat_messages.db" stays
        // in use and no renaming happens.
        if (!TextUtils.isEmpty(userKey)) {
            String hash = hashUserKey(userKey);
            if (TextUtils.isEmpty(hash)) {
                hash = userKey;
            }
            // At most the first 16 characters of the hash go into the file name, and the raw key
            // is used when hashing returns an empty string.
            String hashedName = ScreenHelpers.join("oldchat_messages_", hash.length() > 16 ? hash.substring(0, 16) : hash, ".db");
            File databasePath = appContext.getDatabasePath(hashedName);
            // Older per-user or shared database files are renamed to the hashed name when possible
            if (!databasePath.exists()) {
                File userDatabase = appContext.getDatabasePath("oldchat_messages_" + userKey + ".db");
                // The per-user file is tried before the shared one. A failed rename of the
                // per-user file falls through to the shared file.
                if (!userDatabase.exists() || !userDatabase.renameTo(databasePath)) {
                    File sharedDatabase = appContext.getDatabasePath("oldchat_messages.db");
                    // When the shared file is missing, or was just renamed, the hashed name is
                    // used. Only a shared file that cannot be renamed is kept, and only for its
                    // recorded owner or when no owner is recorded.
                    if (sharedDatabase.exists() && !sharedDatabase.renameTo(databasePath)) {
                        SharedPreferences globalPrefs = appContext.getSharedPreferences("oldchat_message_meta_global", Context.MODE_PRIVATE);
                        String owner = globalPrefs.getString("legacy_owner", "");
                        if (TextUtils.isEmpty(owner) || owner.equals(userKey)) {
                            // The shared database stays in use and is claimed by this user
                            globalPrefs.edit().putString("legacy_owner", userKey).apply();
                        } else {
                            // The shared file belongs to another account, so this user starts with
                            // a new hashed database.
                            name = hashedName;
                        }
                    } else {
                        name = hashedName;
                    }
                } else {
                    name = hashedName;
                }
            } else {
                name = hashedName;
            }
        }
        this.dbName = name;
        this.dbHelper = new DatabaseHelper((Context) this.context, (String) dbName);
        this.cipher = AsyncTaskHandler.createCipher((Context) this.context);
        // The one-time encryption pass runs only when both of these cipher fields are set.
        if (((AsyncTaskHandler) cipher).payload != null && ((AsyncTaskHandler) cipher).target != null) {
            SharedPreferences prefs = ((Context) this.context).getSharedPreferences("oldchat_message_meta_global", Context.MODE_PRIVATE);
            String flag = "message_cipher_" + (String) dbName;
            // Encrypt rows written before the cipher was available, once per database
            if (!prefs.getBoolean(flag, false)) {
                SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
                Cursor cursor = database.query("messages", new String[]{"id", "conversation_id", "conversation_name", "sender_tel", "sender_name", "sender_head_url", "message_type", "media_url", "content"}, null, null, null, null, null);
                try {
                    // All row updates commit together. If the loop fails before
                    // setTransactionSuccessful, endTransaction rolls every update back.
                    database.beginTransaction();
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        ContentValues values = new ContentValues();
                        String conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"));
                        String conversationName = cursor.getString(cursor.getColumnIndexOrThrow("conversation_name"));
                        String senderTel = cursor.getString(cursor.getColumnIndexOrThrow("sender_tel"));
                        String senderName = cursor.getString(cursor.getColumnIndexOrThrow("sender_name"));
                        String senderHead = cursor.getString(cursor.getColumnIndexOrThrow("sender_head_url"));
                        String messageType = cursor.getString(cursor.getColumnIndexOrThrow("message_type"));
                        String mediaUrl = cursor.getString(cursor.getColumnIndexOrThrow("media_url"));
                        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                        String encryptedConversationId = encrypt(conversationId);
                        String encryptedConversationName = encrypt(conversationName);
                        String encryptedSenderTel = encrypt(senderTel);
                        String encryptedSenderName = encrypt(senderName);
                        String encryptedSenderHead = encrypt(senderHead);
                        String encryptedMessageType = encrypt(messageType);
                        String encryptedMediaUrl = encrypt(mediaUrl);
                        String encryptedContent = encrypt(content);
                        // Only columns whose value changes under encryption are written back.
                        if (!TextUtils.equals(conversationId, encryptedConversationId)) {
                            values.put("conversation_id", encryptedConversationId);
                        }
                        if (!TextUtils.equals(conversationName, encryptedConversationName)) {
                            values.put("conversation_name", encryptedConversationName);
                        }
                        if (!TextUtils.equals(senderTel, encryptedSenderTel)) {
                            values.put("sender_tel", encryptedSenderTel);
                        }
                        if (!TextUtils.equals(senderName, encryptedSenderName)) {
                            values.put("sender_name", encryptedSenderName);
                        }
                        if (!TextUtils.equals(senderHead, encryptedSenderHead)) {
                            values.put("sender_head_url", encryptedSenderHead);
                        }
                        if (!TextUtils.equals(messageType, encryptedMessageType)) {
                            values.put("message_type", encryptedMessageType);
                        }
                        if (!TextUtils.equals(mediaUrl, encryptedMediaUrl)) {
                            values.put("media_url", encryptedMediaUrl);
                        }
                        if (!TextUtils.equals(content, encryptedContent)) {
                            values.put("content", encryptedContent);
                        }
                        // SQLiteDatabase.update rejects empty ContentValues, so a row with nothing
                        // to change is skipped.
                        if (values.size() > 0) {
                            database.update("messages", values, "id = ?", new String[]{String.valueOf(id)});
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    cursor.close();
                    try {
                        // An exception from ending the transaction is swallowed, and the flag
                        // below is still written.
                        database.endTransaction();
                    } catch (Exception ignored) {
                    }
                }
                prefs.edit().putBoolean(flag, true).apply();
            }
        }
    }

    public long insertMessage(ChatMessage message) {
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Lookups match against encrypt(conversationId), so finding rows depends on encrypt
        // returning the same text for the same input.
        values.put("conversation_id", encrypt(message.conversationId));
        values.put("server_id", message.serverId);
        values.put("conversation_name", encrypt(message.conversationName));
        values.put("sender_tel", encrypt(message.senderTel));
        values.put("sender_name", encrypt(message.senderName));
        values.put("sender_head_url", encrypt(message.senderHeadUrl));
        values.put("message_type", encrypt(message.messageType));
        values.put("media_url", encrypt(message.mediaUrl));
        values.put("content", encrypt(message.content));
        values.put("timestamp", message.timestamp);
        values.put("is_group", message.group ? 1 : 0);
        values.put("is_outgoing", message.self ? 1 : 0);
        values.put("is_read", message.isRead ? 1 : 0);
        values.put("send_state", message.status);
        // Returns the new row id, or -1 when the insert fails.
        return database.insert("messages", null, values);
    }

    public long insertIfNew(ChatMessage message) {
        // Only positive server ids are checked for duplicates, so local messages with server id 0
        // or less are always inserted. An existing match returns -1, the same value as a failed
        // insert.
        if (message.serverId > 0) {
            SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
            Cursor cursor = database.query("messages", new String[]{"id"}, "server_id = ?", new String[]{String.valueOf(message.serverId)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return -1L;
                }
            } finally {
                cursor.close();
            }
        }

        return insertMessage(message);
    }

    public boolean updateMessageByServerId(long serverId, String content, String messageType, String mediaUrl) {
        // Ids of 0 or less never reach the database and report no update.
        if (serverId <= 0) {
            return false;
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        if (content != null) {
            values.put("content", encrypt(content));
        }
        if (messageType != null) {
            values.put("message_type", encrypt(messageType));
        }
        if (mediaUrl != null) {
            values.put("media_url", encrypt(mediaUrl));
        }
        // Replacing a message's body by server id also marks it read.
        values.put("is_read", 1);
        int updated = database.update("messages", values, "server_id = ?", new String[]{String.valueOf(serverId)});
        return updated > 0;
    }

    public void updateSendState(int state, long messageId) {
        if (messageId <= 0) {
            return;
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("send_state", state);
        database.update("messages", values, "id = ?", new String[]{String.valueOf(messageId)});
    }

    public ArrayList getConversations() {
        ArrayList list = new ArrayList();
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
        // For each conversation id and group flag pair, this selects the row with the latest
        // timestamp, newest conversation first.
        Cursor cursor = database.rawQuery("SELECT m.* FROM messages m INNER JOIN (SELECT conversation_id, is_group, MAX(timestamp) AS last_time FROM messages GROUP BY conversation_id, is_group) t ON m.conversation_id = t.conversation_id AND m.is_group = t.is_group AND m.timestamp = t.last_time ORDER BY m.timestamp DESC", null);
        try {
            while (cursor.moveToNext()) {
                ConversationSummary info = new ConversationSummary();
                info.conversationId = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("conversation_id")));
                info.title = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("conversation_name")));
                String content = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("content")));
                String messageType = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("message_type")));
                info.preview = getPreviewText(messageType, content);
                info.lastTime = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                info.group = cursor.getInt(cursor.getColumnIndexOrThrow("is_group")) == 1;
                // This runs one count query per conversation row and counts only incoming unread
                // messages.
                info.unreadCount = getUnreadCount(info.conversationId, info.group);
                list.add(info);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public ArrayList loadMessages(String conversationId, boolean isGroup, long beforeId) {
        ArrayList list = new ArrayList();
        if (conversationId == null || conversationId.trim().length() == 0) {
            return list;
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
        ArrayList argsList = new ArrayList();
        argsList.add(encrypt(conversationId));
        argsList.add(isGroup ? "1" : "0");
        String selection = "conversation_id = ? AND is_group = ?";
        // A beforeId of 0 or less starts from the newest message.
        if (beforeId > 0) {
            selection = selection + " AND id < ?";
            argsList.add(String.valueOf(beforeId));
        }
        // Loads at most 20 rows, newest first. With ids 1..50 and beforeId 31, this returns 30
        // down to 11.
        Cursor cursor = database.query("messages", null, selection, (String[]) argsList.toArray(new String[0]), null, null, "id DESC", String.valueOf(20));
        try {
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        // Reversed so callers receive the page oldest first, 11..30 in that example.
        java.util.Collections.reverse(list);
        return list;
    }

    public boolean hasMessagesBefore(String conversationId, boolean isGroup, long beforeId) {
        if (conversationId == null || conversationId.trim().length() == 0 || beforeId <= 0) {
            return false;
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
        // A limit of 1 is enough, because only the existence of an older row matters.
        Cursor cursor = database.query("messages", new String[]{"id"}, "conversation_id = ? AND is_group = ? AND id < ?", new String[]{encrypt(conversationId), isGroup ? "1" : "0", String.valueOf(beforeId)}, null, null, "id DESC", "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public int getUnreadCount(String conversationId, boolean isGroup) {
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS unread_count FROM messages WHERE conversation_id = ? AND is_group = ? AND is_read = 0 AND is_outgoing = 0", new String[]{encrypt(conversationId), isGroup ? "1" : "0"});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    public void markConversationRead(String conversationId, boolean isGroup) {
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        database.update("messages", values, "conversation_id = ? AND is_group = ?", new String[]{encrypt(conversationId), isGroup ? "1" : "0"});
    }

    public void updateSenderTel(String oldTel, String newTel) {
        if (!TextUtils.isEmpty(oldTel) && !TextUtils.isEmpty(newTel) && !oldTel.equals(newTel)) {
            SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("sender_tel", encrypt(newTel));
            // This rewrites the sender in every conversation, group chats included.
            database.update("messages", values, "sender_tel = ?", new String[]{encrypt(oldTel)});
        }
    }

    public void moveConversation(String oldTel, String newTel) {
        if (TextUtils.isEmpty(oldTel) || TextUtils.isEmpty(newTel) || oldTel.equals(newTel)) {
            return;
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("conversation_id", encrypt(newTel));
        // Only one-to-one conversations, where is_group is 0, are moved.
        database.update("messages", values, "conversation_id = ? AND is_group = ?", new String[]{encrypt(oldTel), "0"});
        SharedPreferences prefs = getPrefs();
        String oldKey = cursorKey(oldTel, false);
        String newKey = cursorKey(newTel, false);
        long cursor = prefs.getLong(oldKey, 0);
        // The read cursor moves only when one is stored, and it replaces any cursor already kept
        // under the new key.
        if (cursor > 0 && !oldKey.equals(newKey)) {
            prefs.edit().putLong(newKey, cursor).remove(oldKey).apply();
        }
    }

    public void clearConversation(String conversationId, boolean isGroup, long lastReadId) {
        if (conversationId == null || conversationId.trim().length() == 0) {
            return;
        }
        if (lastReadId > 0 && conversationId.trim().length() != 0) {
            // The last read id is stored before the rows are deleted, so getMaxServerId still
            // returns it after the conversation is empty.
            getPrefs().edit().putLong(cursorKey(conversationId, isGroup), lastReadId).apply();
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getWritableDatabase();
        database.delete("messages", "conversation_id = ? AND is_group = ?", new String[]{encrypt(conversationId), isGroup ? "1" : "0"});
    }

    public long getMaxServerId(String conversationId, boolean isGroup) {
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
        // MAX over no rows still yields one row holding NULL. getLong reads that NULL as 0, so the
        // stored cursor decides the result.
        Cursor cursor = database.query("messages", new String[]{"MAX(server_id) AS max_id"}, "conversation_id = ? AND is_group = ?", new String[]{encrypt(conversationId), isGroup ? "1" : "0"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                long maxId = cursor.getLong(cursor.getColumnIndexOrThrow("max_id"));
                long lastReadCursor = getLastReadTime(conversationId, isGroup);
                // The larger of the newest stored server id and the saved cursor is returned, so
                // clearing a conversation does not move this value backwards.
                return Math.max(maxId, lastReadCursor);
            }
            return getLastReadTime(conversationId, isGroup);
        } finally {
            cursor.close();
        }
    }

    public long getIdByServerId(long serverId) {
        if (serverId <= 0) {
            return 0;
        }
        SQLiteDatabase database = ((DatabaseHelper) dbHelper).getReadableDatabase();
        Cursor cursor = database.query("messages", new String[]{"id"}, "server_id = ?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    public static boolean containsMention(String content, ArrayList aliases) {
        // An empty text or an empty alias list never matches.
        if (TextUtils.isEmpty(content) || aliases.isEmpty()) {
            return false;
        }
        Iterator iterator = aliases.iterator();
        while (iterator.hasNext()) {
            if (containsAlias(content, (String) iterator.next())) {
                return true;
            }
        }
        return false;
    }

    // True when "@alias" occurs followed by whitespace or the end of the text
    private static boolean containsAlias(String content, String alias) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(alias)) {
            return false;
        }
        int length = content.length();
        int start = 0;
        while (start < length) {
            start = content.indexOf('@', start);
            // An '@' in the last position cannot be followed by an alias.
            if (start < 0 || start >= length - 1) {
                break;
            }
            int aliasStart = start + 1;
            int aliasEnd = aliasStart + alias.length();
            // Nothing is required before the '@'. With alias "bob", "a@bob" and "hi @bob there"
            // match, but "@bobby" does not.
            if (aliasEnd <= length && content.startsWith(alias, aliasStart) && (aliasEnd == length || Character.isWhitespace(content.charAt(aliasEnd)))) {
                return true;
            }
            // The search resumes just after this '@', so "@@bob" still matches at the second '@'.
            start = aliasStart;
        }
        return false;
    }

    public ChatMessage readMessage(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        message.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        message.serverId = cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
        message.conversationId = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("conversation_id")));
        message.conversationName = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("conversation_name")));
        message.senderTel = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("sender_tel")));
        message.senderName = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("sender_name")));
        message.senderHeadUrl = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("sender_head_url")));
        message.messageType = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("message_type")));
        message.mediaUrl = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("media_url")));
        message.content = decrypt(cursor.getString(cursor.getColumnIndexOrThrow("content")));
        message.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        message.group = cursor.getInt(cursor.getColumnIndexOrThrow("is_group")) == 1;
        message.self = cursor.getInt(cursor.getColumnIndexOrThrow("is_outgoing")) == 1;
        message.isRead = cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 1;
        int sendStateIndex = cursor.getColumnIndex("send_state");
        // A missing send_state column or a NULL value reads as 1.
        message.status = sendStateIndex >= 0 && !cursor.isNull(sendStateIndex) ? cursor.getInt(sendStateIndex) : 1;
        return message;
    }

    public String getPreviewText(String messageType, String content) {
        // A null type is treated as plain text.
        if (messageType == null) {
            messageType = "text";
        }
        // File and red packet previews ignore the text preview entirely.
        if ("file".equals(messageType)) {
            return ApiClient.getFileTag((Context) context, content);
        }
        if ("red_packet".equals(messageType)) {
            return ((Context) context).getString(R.string.message_red_packet_tag);
        }
        String text = ApiClient.getTextPreview(content);
        // Calls prefer the text preview and fall back to the call tag only when it is empty.
        if ("call".equals(messageType)) {
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
            return ((Context) context).getString(R.string.message_call_tag);
        }
        if (!TextUtils.isEmpty(text)) {
            return text;
        }
        // Media tags are used only when the text preview is empty.
        if ("image".equals(messageType)) {
            return ((Context) context).getString(R.string.message_image_tag);
        }
        if ("video".equals(messageType)) {
            return ((Context) context).getString(R.string.message_video_tag);
        }
        if ("voice".equals(messageType)) {
            return ((Context) context).getString(R.string.message_voice_tag);
        }
        if ("emoji".equals(messageType)) {
            return ((Context) context).getString(R.string.message_emoji_tag);
        }
        // Unknown types return the text preview, even when it is empty.
        return text;
    }

    public long getLastReadTime(String conversationId, boolean isGroup) {
        if (conversationId == null || conversationId.trim().length() == 0) {
            return 0;
        }
        SharedPreferences prefs = getPrefs();
        // Returns the stored read cursor, or 0 when none is saved or the id is blank.
        return prefs.getLong(cursorKey(conversationId, isGroup), 0);
    }

    public String decrypt(String cipherText) {
        // With no cipher object, values are stored and read unchanged.
        if (cipher == null) {
            return cipherText;
        }
        return ((AsyncTaskHandler) cipher).decrypt(cipherText);
    }

    public String encrypt(String plainText) {
        if (cipher == null) {
            return plainText;
        }
        return ((AsyncTaskHandler) cipher).encrypt(plainText);
    }

    // Other names its callers use for the operations above
    public String conversationKey(String conversationId) { return encrypt(conversationId); }
    public String encode(String value) { return encrypt(value); }
    public long saveMessage(ChatMessage message) { return insertIfNew(message); }
    public boolean updateMessageContent(long serverId, String content, String messageType, String mediaUrl) { return updateMessageByServerId(serverId, content, messageType, mediaUrl); }
    public boolean updateByServerId(long serverId, String content, String messageType, String mediaUrl) { return updateMessageByServerId(serverId, content, messageType, mediaUrl); }
    public long findLocalId(long serverId) { return getIdByServerId(serverId); }
    public void deleteConversation(String conversationId, boolean isGroup, long lastReadId) { clearConversation(conversationId, isGroup, lastReadId); }

    public SharedPreferences getPrefs() {
        // Cursor preferences are per account, and an empty key uses the "guest" file. The
        // migration flags and legacy_owner live in the global file instead.
        String suffix = TextUtils.isEmpty(userKey) ? "guest" : userKey;
        return ((Context) context).getSharedPreferences("oldchat_message_meta_" + suffix, Context.MODE_PRIVATE);
    }

    public static String cursorKey(String conversationId, boolean isGroup) {
        // The plain conversation id is used, for example ("123", true) gives "cursor_g_123" and
        // ("123", false) gives "cursor_u_123".
        return "cursor_" + (isGroup ? "g_" : "u_") + conversationId;
    }

    // Keeps only ASCII letters and digits of the signed-in account
    private static String resolveUserKey(Context context) {
        String userKey = "";
        if (context != null) {
            UserProfile profile = new ActionDispatcher(context).loadProfile();
            if (profile != null && !TextUtils.isEmpty(profile.phone)) {
                userKey = profile.phone;
            }
        }
        if (TextUtils.isEmpty(userKey)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < userKey.length(); i++) {
            char ch = userKey.charAt(i);
            // For example "a.b-1" becomes "ab1". An account made only of other characters yields
            // "", which selects the shared database.
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    // Lowercase hex SHA-256 of the key, or an empty string on failure
    private static String hashUserKey(String userKey) {
        if (TextUtils.isEmpty(userKey)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The checked encoding exception from getBytes is caught below together with a missing
            // algorithm.
            byte[] bytes = digest.digest(userKey.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff" rather
                // than a negative value.
                String hex = Integer.toHexString(value & 0xFF);
                // Single-digit values get a leading zero, so 10 becomes "0a" and every byte takes
                // two characters.
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
