/*
 * Exercises MessageStore against real SQLite files under Robolectric. Every store is opened
 * through storeOf, which saves a profile first so that the store picks that phone's database file.
 * The tests write rows with insertMessage or insertIfNew and read them back either through the
 * store or through the raw database, which shows what is kept on disk. Together they cover
 * conversation ids, per-account files, legacy migration, column encryption, deduplication by
 * server id, paging and conversation summaries.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiClient;
import app.actions.ChatListFragment;
import app.chat.model.ChatMessage;
import app.chat.model.ConversationSummary;
import app.chat.model.UserProfile;
import app.net.WsManager;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.ui.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    /**
     * The test checks each of these columns for the enc: prefix, except media_url, which is left
     * empty.
     */
    private static final String[] TEXT_COLUMNS = {"conversation_id", "conversation_name", "sender_tel", "sender_name",
            "sender_head_url", "message_type", "media_url", "content"};

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The saved profile decides which database file the new MessageStore opens, so it must be
     * saved before the store is built; calling this again with another phone switches accounts.
     */
    private static MessageStore storeOf(String phone) {
        UserProfile user = new UserProfile();
        user.phone = phone;
        new ActionDispatcher(app()).saveProfile(user);
        return new MessageStore(app());
    }

    /**
     * Builds a text message whose timestamp is 1000 plus the server id, so time order follows
     * server id; server id 9, for example, gives 1009. Messages from "100" count as sent by the
     * test account, so they are marked self and already read; all others are unread.
     */
    private static ChatMessage message(String conversationId, boolean group, String sender, long serverId, String content) {
        ChatMessage message = new ChatMessage();
        message.conversationId = conversationId;
        message.group = group;
        message.senderTel = sender;
        message.senderName = "name of " + sender;
        message.conversationName = conversationId;
        message.serverId = serverId;
        message.messageType = "text";
        message.content = content;
        message.timestamp = 1000 + serverId;
        message.self = "100".equals(sender);
        message.isRead = message.self;
        return message;
    }

    /**
     * Adds a " group" suffix for group chats because a group and a private chat can share the same
     * id string, and the set would otherwise merge them.
     */
    private static Set<String> conversationIds(MessageStore store) {
        Set<String> ids = new HashSet<>();
        for (Object item : store.getConversations()) {
            ConversationSummary conversation = (ConversationSummary) item;
            ids.add(conversation.conversationId + (conversation.group ? " group" : ""));
        }
        return ids;
    }

    private static List<String> contents(List<?> messages) {
        List<String> contents = new ArrayList<>();
        for (Object item : messages) {
            contents.add(((ChatMessage) item).content);
        }
        return contents;
    }

    /**
     * Opens the file the store uses without the store's decoding, so tests see each column as
     * stored.
     */
    private static SQLiteDatabase raw(MessageStore store) {
        return ((DatabaseHelper) store.dbHelper).getReadableDatabase();
    }

    @Test
    public void privateIdsAreSortedAsTextEverywhereAndFollowAPhoneChange() {
        ChatListFragment list = new ChatListFragment();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).get();
        // The three id builders must agree, including for pairs whose numeric and text order
        // differ.
        for (String[] pair : new String[][]{{"200", "100"}, {"100", "200"}, {"9", "10"}}) {
            String id = WsManager.buildConversationId(pair[0], pair[1]);
            assertEquals(id, list.makeConversationId(pair[0], pair[1]));
            assertEquals(id, chat.buildConversationId(pair[0], pair[1]));
        }
        assertEquals("100_200", WsManager.buildConversationId("200", "100"));
        // Text order puts "10" before "9" because '1' sorts before '9', so the id is 10_9, not
        // 9_10.
        assertEquals("10_9", WsManager.buildConversationId("9", "10"));
        // An empty phone yields an empty id instead of one with a dangling underscore.
        assertEquals("", WsManager.buildConversationId("", "10"));
        assertTrue(ApiClient.isSelfConversation(ApiClient.selfMemoKey("100"), "100"));
        assertFalse(ApiClient.isSelfConversation("100_200", "100"));
        // An empty phone never counts as a self conversation, even against its own memo key.
        assertFalse(ApiClient.isSelfConversation(ApiClient.selfMemoKey(""), ""));
        assertTrue(ApiClient.isNoticeService("system_notice"));

        MessageStore store = storeOf("100");
        store.insertMessage(message("100_200", false, "200", 1, "to 200"));
        store.insertMessage(message("100_100", false, "100", 2, "memo"));
        store.insertMessage(message("100_300", true, "300", 3, "a group whose id looks private"));
        store.insertMessage(message("system_notice", true, "admin", 4, "notice"));
        // Renames the account from 100 to 99 inside stored private ids and sorts them again as
        // text: 100_200 becomes 200_99 because '2' sorts before '9', and the memo 100_100 becomes
        // 99_99. Group ids, even one shaped like a private id, and the notice conversation keep
        // their ids.
        ApiClient.migrateAccountData(store, "100", "99");
        assertEquals(new HashSet<>(Arrays.asList("200_99", "99_99", "100_300 group", "system_notice group")),
                conversationIds(store));
    }

    @Test
    public void eachAccountHasItsOwnDatabase() {
        MessageStore ann = storeOf("+86 100-1");
        // The file name comes from the storage key of the phone, not the raw phone, so the space,
        // plus and minus in "+86 100-1" never reach it; the name carries 16 lowercase hex digits.
        assertEquals(ApiClient.messageDatabaseName(ApiClient.toStorageKey("+86 100-1")), ann.dbName);
        assertTrue((String) ann.dbName, ((String) ann.dbName).matches("oldchat_messages_[0-9a-f]{16}\\.db"));
        ann.insertMessage(message("1001_200", false, "200", 1, "for Ann"));

        MessageStore bob = storeOf("200");
        assertNotEquals(ann.dbName, bob.dbName);
        // The second account's file starts with no conversations, so nothing the first account
        // wrote shows up there.
        assertTrue(bob.getConversations().isEmpty());
        // Reopening the first account's store reads its message back from the same file.
        assertEquals(Arrays.asList("for Ann"), contents(storeOf("+86 100-1").loadMessages("1001_200", false, 0)));

        // With the session cleared there is no phone, and the store falls back to the shared
        // default file name.
        app().getSharedPreferences("oldchat_session", 0).edit().clear().commit();
        assertEquals("oldchat_messages.db", new MessageStore(app()).dbName);
    }

    @Test
    public void legacyFilesAreRenamedToTheHashedNameAndTheirPlainRowsEncrypted() {
        // Each entry is a legacy file name, a conversation id and a content; the rows are written
        // straight through DatabaseHelper, so they are stored as plain text.
        for (String[] legacy : new String[][]{{"oldchat_messages_100.db", "100_200", "kept by 100"},
                {"oldchat_messages.db", "300_400", "kept by the first account"}}) {
            DatabaseHelper helper = new DatabaseHelper(app(), legacy[0]);
            ContentValues row = new ContentValues();
            row.put("conversation_id", legacy[1]);
            row.put("sender_tel", "200");
            row.put("message_type", "text");
            row.put("content", legacy[2]);
            row.put("timestamp", 1L);
            helper.getWritableDatabase().insert("messages", null, row);
            helper.close();
        }

        MessageStore user = storeOf("100");
        // Opening the store for 100 moves its legacy per-user file to the hashed name, and the old
        // file is gone.
        assertEquals(ApiClient.messageDatabaseName("100"), user.dbName);
        assertFalse(app().getDatabasePath("oldchat_messages_100.db").exists());
        assertEquals(Arrays.asList("kept by 100"), contents(user.loadMessages("100_200", false, 0)));
        // A raw read shows that the migrated plain rows were rewritten encrypted, in both the id
        // and the content column.
        try (Cursor cursor = raw(user).rawQuery("SELECT conversation_id, content FROM messages", null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).startsWith("enc:"));
            assertTrue(cursor.getString(1).startsWith("enc:"));
        }
        // The per-user file came first, so the shared one waits for the next account.
        assertTrue(app().getDatabasePath("oldchat_messages.db").exists());
        // Only now, for the next account opened, is the shared legacy file taken over and removed.
        MessageStore next = storeOf("300");
        assertEquals(ApiClient.messageDatabaseName("300"), next.dbName);
        assertFalse(app().getDatabasePath("oldchat_messages.db").exists());
        assertEquals(Arrays.asList("kept by the first account"), contents(next.loadMessages("300_400", false, 0)));
    }

    @Test
    public void textColumnsAreStoredEncryptedAndReadBackEqual() {
        MessageStore store = storeOf("100");
        // The content mixes non-ASCII text, a comma, quotes and a newline to show that encryption
        // returns characters that need escaping unchanged.
        ChatMessage sent = message("100_200", false, "100", 9, "你好, \"quoted\"\nsecond line");
        sent.senderName = "Ann";
        sent.conversationName = "Bob";
        sent.senderHeadUrl = "files/ann.png";
        // An empty media url is stored as an empty string, not as an encrypted value.
        sent.mediaUrl = "";
        sent.self = true;
        sent.status = 2;
        store.insertMessage(sent);

        try (Cursor cursor = raw(store).query("messages", null, null, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            for (String column : TEXT_COLUMNS) {
                String stored = cursor.getString(cursor.getColumnIndexOrThrow(column));
                if ("media_url".equals(column)) {
                    assertEquals("", stored);
                } else {
                    assertTrue(column + ": " + stored, stored.startsWith("enc:"));
                }
            }
            // The timestamp stays a plain number: 1000 plus server id 9.
            assertEquals(1009, cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        }

        // A second store instance reads the same file, so every value here comes back through
        // decoding of the stored columns.
        ChatMessage read = (ChatMessage) new MessageStore(app()).loadMessages("100_200", false, 0).get(0);
        assertEquals(sent.content, read.content);
        assertEquals("100_200", read.conversationId);
        assertEquals("Bob", read.conversationName);
        assertEquals("Ann", read.senderName);
        assertEquals("100", read.senderTel);
        assertEquals("files/ann.png", read.senderHeadUrl);
        assertEquals("text", read.messageType);
        assertEquals("", read.mediaUrl);
        assertEquals(9, read.serverId);
        assertTrue(read.self);
        assertEquals(2, read.status);
    }

    @Test
    public void serverIdsAreStoredOnceWhileLocalMessagesAlwaysAre() {
        MessageStore store = storeOf("100");
        // Server id 5 is stored the first time, and the returned row id is positive.
        long first = store.insertIfNew(message("100_200", false, "200", 5, "hello"));
        assertTrue(first > 0);
        // The same server id again returns -1 and stores nothing, even with different content.
        assertEquals(-1, store.insertIfNew(message("100_200", false, "200", 5, "hello again")));
        // Server id 0 marks a local message with no server copy; it is never treated as a
        // duplicate, so the identical draft is stored twice.
        assertTrue(store.insertIfNew(message("100_200", false, "100", 0, "draft")) > 0);
        assertTrue(store.insertIfNew(message("100_200", false, "100", 0, "draft")) > 0);
        assertEquals(first, store.getIdByServerId(5));
        assertEquals(Arrays.asList("hello", "draft", "draft"), contents(store.loadMessages("100_200", false, 0)));

        // Only the message from 200 is unread; message() marked the drafts from 100 as read.
        assertEquals(1, store.getUnreadCount("100_200", false));
        assertTrue(store.updateMessageByServerId(5, "recalled", "revoke", ""));
        // Server id 0 matches no row, so local messages cannot be changed this way and the call
        // returns false.
        assertFalse(store.updateMessageByServerId(0, "recalled", "revoke", ""));
        ChatMessage revoked = (ChatMessage) store.loadMessages("100_200", false, 0).get(0);
        assertEquals("revoke", revoked.messageType);
        assertEquals("recalled", revoked.content);
        // Recalling the only unread message leaves the conversation with no unread count.
        assertEquals(0, store.getUnreadCount("100_200", false));
    }

    @Test
    public void pagesAndConversationsKeepGroupsApartFromPrivateChats() {
        MessageStore store = storeOf("100");
        // Odd i comes from 200 and stays unread, even i comes from 100 and is read; row ids and
        // timestamps rise with i.
        for (int i = 1; i <= 45; i++) {
            store.insertMessage(message("100_200", false, i % 2 == 0 ? "100" : "200", i, "m" + i));
        }
        // This message shares the id 100_200 but belongs to a group, so it must stay out of the
        // private chat's pages and counts.
        store.insertMessage(message("100_200", true, "300", 46, "in a group of the same id"));
        store.insertMessage(message("100_300", false, "300", 47, "newest"));

        List<?> page = store.loadMessages("100_200", false, 0);
        // A page holds the newest 20 messages in ascending order, m26 to m45.
        assertEquals(20, page.size());
        assertEquals("m26", ((ChatMessage) page.get(0)).content);
        assertEquals("m45", ((ChatMessage) page.get(19)).content);
        long oldestShown = ((ChatMessage) page.get(0)).id;
        // Passing the oldest shown row id loads the 20 messages before it, m6 to m25, and the next
        // call returns the remaining five.
        List<?> older = store.loadMessages("100_200", false, oldestShown);
        assertEquals("m6", ((ChatMessage) older.get(0)).content);
        assertEquals("m25", ((ChatMessage) older.get(19)).content);
        List<?> oldest = store.loadMessages("100_200", false, ((ChatMessage) older.get(0)).id);
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5"), contents(oldest));
        assertTrue(store.hasMessagesBefore("100_200", false, ((ChatMessage) older.get(0)).id));
        // m1 is the oldest message, so nothing lies before it.
        assertFalse(store.hasMessagesBefore("100_200", false, ((ChatMessage) oldest.get(0)).id));

        ArrayList<?> conversations = store.getConversations();
        // Three summaries, newest first by last message time: 100_300 at 1047, the group at 1046,
        // the private chat at 1045.
        assertEquals(3, conversations.size());
        ConversationSummary newest = (ConversationSummary) conversations.get(0);
        assertEquals("100_300", newest.conversationId);
        assertEquals("newest", newest.preview);
        ConversationSummary group = (ConversationSummary) conversations.get(1);
        assertTrue(group.group);
        assertEquals(1, group.unreadCount);
        ConversationSummary chat = (ConversationSummary) conversations.get(2);
        assertEquals("m45", chat.preview);
        // Only the 23 messages from 200 count; what 100 sent does not.
        assertEquals(23, chat.unreadCount);
        // Marking the private chat read leaves the group with the same id untouched.
        store.markConversationRead("100_200", false);
        assertEquals(0, store.getUnreadCount("100_200", false));
        assertEquals(1, store.getUnreadCount("100_200", true));

        // After clearing, no rows remain, yet getMaxServerId still reports 45, the value passed
        // here; the group keeps its own 46.
        store.clearConversation("100_200", false, 45);
        assertTrue(store.loadMessages("100_200", false, 0).isEmpty());
        assertEquals(45, store.getMaxServerId("100_200", false));
        assertEquals(46, store.getMaxServerId("100_200", true));
    }
}
