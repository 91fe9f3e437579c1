/*
 * Tests ApiClient helpers inside the app set up by AppTestBase. It covers per-account caches and
 * when they go stale, merging of user and group lists by key, a reply header sent through a real
 * ChatActivity and pulled back from the server, and how the session stores a password. The helpers
 * build minimal UserProfile and GroupInfo objects and turn lists into "key name" strings for short
 * assertions.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import app.chat.model.ChatMessage;
import app.chat.model.ConversationSummary;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import app.message.MessageStore;
import app.ui.ActionDispatcher;
import util.ReplyInfo;

import com.lanvonia.oldchat.AppTestBase;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

public class ApiClientTest extends AppTestBase {

    private static UserProfile user(String phone, String name) {
        UserProfile user = new UserProfile();
        user.phone = phone;
        user.userName = name;
        return user;
    }

    /**
     * Saving a profile that has only a phone is enough to switch the account whose caches are
     * read.
     */
    private static void signIn(String phone) {
        new ActionDispatcher(app()).saveProfile(user(phone, ""));
    }

    private static GroupInfo group(String id, String name) {
        GroupInfo group = new GroupInfo();
        group.groupId = id;
        group.groupName = name;
        return group;
    }

    /**
     * Users become "phone name"; any other item is cast to GroupInfo and becomes "groupId
     * groupName".
     */
    private static List<String> describe(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            out.add(item instanceof UserProfile ? ((UserProfile) item).phone + " " + ((UserProfile) item).userName
                    : ((GroupInfo) item).groupId + " " + ((GroupInfo) item).groupName);
        }
        return out;
    }

    private static boolean friendsStale() {
        return ApiClient.isCacheStale(app(), "friends", "friends_updated_at");
    }

    @Test
    public void cachesBelongToTheSignedInAccountAndGoStale() {
        signIn("100");
        // Nothing is saved for account 100 yet, so the friends cache is stale. After saving it is
        // fresh, while the groups cache, never saved, still reports an update.
        assertTrue(friendsStale());
        ApiClient.saveFriends(app(), Arrays.asList(user("200", "Bob")));
        assertFalse(friendsStale());
        assertTrue(ApiClient.hasUpdate(app(), "groups", "groups_updated_at"));

        // Account 300 sees no friends, and switching back to 100 finds Bob again, so cache entries
        // are kept per phone.
        signIn("300");
        assertTrue(friendsStale());
        assertTrue(ApiClient.loadFriends(app()).isEmpty());
        signIn("100");
        assertEquals(Arrays.asList("200 Bob"), describe(ApiClient.loadFriends(app())));

        SharedPreferences cache = app().getSharedPreferences("oldchat_cache", 0);
        // The timestamp key is "friends_updated_at_" plus the phone. A value 11 minutes old
        // already counts as stale.
        cache.edit().putLong("friends_updated_at_100", System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        assertTrue(friendsStale());
        // A timestamp one minute in the future counts as expired too.
        cache.edit().putLong("friends_updated_at_100", System.currentTimeMillis() + 60 * 1000L).commit();
        assertTrue(ApiClient.isCacheExpired(app(), "friends", "friends_updated_at"));
    }

    @Test
    public void mergedListsReplaceEntriesByKeyInPlaceAndSurviveTheCache() {
        UserProfile robert = user("200", "Robert");
        robert.signature = "hi";
        robert.oldChatId = "rob";
        robert.headUrl = "files/r.png";
        robert.coins = 7;
        // Robert replaces Bob at index 1, the null entry and the entry with an empty phone are
        // dropped, and Cid is appended at the end.
        ArrayList users = ApiClient.mergeUsers(Arrays.asList(user("100", "Ann"), user("200", "Bob")),
                Arrays.asList(robert, null, user("", "Nobody"), user("300", "Cid")));
        assertEquals(Arrays.asList("100 Ann", "200 Robert", "300 Cid"), describe(users));
        // Two null inputs give an empty list rather than null.
        assertTrue(ApiClient.mergeLists(null, null).isEmpty());

        GroupInfo renamed = group("g1", "New");
        // Member and mute lists are stored as "、"-joined strings. The merge below replaces g1 in
        // place and drops the group that has no id.
        renamed.members = "100、200";
        renamed.muteAll = "1";
        renamed.muteMembers = "200";
        ArrayList groups = ApiClient.mergeGroups(Arrays.asList(group("g1", "Old"), group("g2", "Two")),
                Arrays.asList(renamed, group(null, "No id")));
        assertEquals(Arrays.asList("g1 New", "g2 Two"), describe(groups));

        signIn("100");
        // After saving and loading, Robert keeps every field, coins included, and the group
        // strings come back as lists through getMemberList and getMuteMemberList.
        ApiClient.saveList(app(), users);
        ApiClient.cacheGroups(app(), groups);
        UserProfile stored = ApiClient.getFriends(app()).get(1);
        assertEquals(Arrays.asList("200", "Robert", "hi", "rob", "files/r.png", 7),
                Arrays.asList(stored.phone, stored.userName, stored.signature, stored.oldChatId, stored.headUrl, stored.coins));
        GroupInfo storedGroup = ApiClient.getGroups(app()).get(0);
        assertEquals(Arrays.asList("100", "200"), storedGroup.getMemberList());
        assertTrue(storedGroup.isMuteAllEnabled());
        assertEquals(Arrays.asList("200"), storedGroup.getMuteMemberList());
    }

    @Test
    public void replyHeaderSurvivesQuotesMarkersAndLongQuotes() throws Exception {
        // registerUser and call go to the test server; the two users add each other as friends and
        // Ann is stored as the session before the chat opens.
        UserProfile ann = registerUser("10000", "Ann");
        UserProfile bob = registerUser("20000", "Bob");
        call("user/add_friend", "user_tel", ann.phone, "friend_tel", bob.phone);
        call("user/add_friend", "user_tel", bob.phone, "friend_tel", ann.phone);
        storeSession(ann);
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("conversation_id", "10000_20000")
                .putExtra("conversation_name", "Bob").putExtra("target_id", bob.phone);
        ChatActivity chat = start(ChatActivity.class, intent);
        settle();

        // A quoted message that is itself a reply, not yet acknowledged, from a sender without a name.
        ChatMessage quoted = new ChatMessage();
        quoted.senderTel = bob.phone;
        quoted.senderName = "";
        quoted.messageType = "text";
        quoted.content = "[reply]{\"id\":3,\"sender\":\"Cid\",\"preview\":\"old\"}[/reply]\n"
                + "see [/reply] \"no\"\nthen he left the room without a single word";
        chat.replyTarget = quoted;
        // The typed body also contains a marker and a newline, to show that the body comes back
        // unchanged.
        type(chat, R.id.chat_input, "ok [/reply] sure\nbye");
        click(chat.findViewById(R.id.chat_send));
        // A length above 2 means the pulled JSON text is more than an empty "[]".
        waitUntil("sent", () -> call("message/pull", "conversation_id", "10000_20000", "is_group", "0").length() > 2);

        JSONArray received = new JSONArray(call("message/pull", "user_tel", bob.phone, "conversation_id", "10000_20000", "is_group", "0"));
        // The last element of the pulled array is the message just sent.
        String content = received.getJSONObject(received.length() - 1).getString("content");
        ReplyInfo reply = ApiClient.parseReply(content);
        // The quoted message has no server id, so the header carries 0, and its empty sender name
        // is replaced by the phone.
        assertEquals(0, reply.messageId);
        assertEquals(bob.phone, reply.senderName);
        // The nested header is dropped, the newline becomes a space and the quote is cut after 37
        // characters, with three dots added.
        assertEquals("see [/reply] \"no\" then he left the ro...", reply.quotedText);
        assertEquals("ok [/reply] sure\nbye", reply.body);
        assertEquals(reply.body, ApiClient.extractText(content));

        ConversationSummary conversation = (ConversationSummary) new MessageStore(app()).getConversations().get(0);
        // The conversation preview shows the body without the header and with its newline turned
        // into a space.
        assertEquals("ok [/reply] sure bye", conversation.preview);
        String shown = texts(chat.getWindow().getDecorView());
        assertFalse(shown, shown.contains("[reply]"));
        assertTrue(shown, shown.contains("ok [/reply] sure\nbye"));

        // Plain text, or a header that is not valid JSON, parses to null, and extractText then
        // returns such content unchanged.
        assertEquals(null, ApiClient.parseReply("plain text"));
        assertEquals(null, ApiClient.parseReply("[reply]{not json}[/reply]\nbody"));
        assertEquals("[reply]{not json}[/reply]\nbody", ApiClient.extractText("[reply]{not json}[/reply]\nbody"));
    }

    @Test
    public void sessionKeepsThePasswordEncodedButRecoverable() {
        ActionDispatcher session = new ActionDispatcher(app());
        // saveLogin stores the password under "login_password" in "oldchat_session" in an encoded
        // form, and decrypt turns it back into the original.
        session.saveLogin("100", "secret1");
        String stored = app().getSharedPreferences("oldchat_session", 0).getString("login_password", "");
        assertNotEquals("secret1", stored);
        assertFalse(stored.contains("secret1"));
        assertEquals("secret1", ApiClient.decrypt(stored));

        // An empty password leaves the previously stored value in place.
        session.saveLogin("100", "");
        assertEquals(stored, app().getSharedPreferences("oldchat_session", 0).getString("login_password", ""));
        // A profile whose phone is only spaces does not load back.
        session.saveProfile(user("  ", "Blank"));
        assertEquals(null, session.loadProfile());
    }
}
