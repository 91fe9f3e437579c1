package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.net.WsManager;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.LoginActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

@Config(qualifiers = "w360dp-h1200dp")
public class ConversationsTest extends AppTestBase {
    UserProfile ann, bob, cat;
    MainActivity main;

    /** Ann is logged in with friends Bob and Cat, the main screen is shown and the socket is open. */
    void openMainWithFriends() throws Exception {
        users();
        openMain();
    }

    void users() throws Exception {
        ann = registerUser("13800000001", "Ann");
        bob = registerUser("13800000002", "Bob");
        cat = registerUser("13800000003", "Cat");
        makeFriends(bob.phone, ann.phone);
        makeFriends(cat.phone, ann.phone);
    }

    void openMain() throws Exception {
        storeSession(ann);
        start(LoginActivity.class);
        main = startNext(MainActivity.class);
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("socket open", () -> WsManager.instance.connected);
        settle();
    }

    /** A request whose refusal the test expects; returns the server's answer. */
    static String tryCall(String path, String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        return ApiClient.request(path, params);
    }

    void send(UserProfile from, UserProfile to, String text) throws Exception {
        call("message/send", "sender_tel", from.phone, "receiver_id", to.phone, "is_group", "0",
                "message_type", "text", "content", text);
    }

    /** As waitUntil, with the clock moving on, so the list's debounced refresh runs. */
    static void waitShown(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    RecyclerView list() {
        return main.findViewById(R.id.chat_list);
    }

    /** The names of the rows shown, top down; a fold row shows its title. */
    List<String> rows() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.conversation_name);
            if (name == null) name = row.findViewById(R.id.conversation_fold_title);
            names.add(name.getText().toString());
        }
        return names;
    }

    View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(name + "\n")) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not in " + rows());
    }

    @Test
    public void seeConversations() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        send(cat, ann, "yo");
        waitShown("both chats listed", () -> rows().contains("Cat") && rows().contains("Bob"));
        // Notice first, then by latest message; the memo placeholder has no time, so it comes last.
        assertEquals(List.of(main.getString(R.string.notice_service_title), "Cat", "Bob",
                main.getString(R.string.self_memo_title)), rows());
        String bobRow = texts(row("Bob"));
        assertTrue(bobRow, bobRow.contains("hi ann\n1\n"));
    }

    @Test
    public void messageSentWhileOfflineIsListedWhenTheAppStarts() throws Exception {
        users();
        send(bob, ann, "while you were away");
        openMain();
        waitShown("chat listed", () -> rows().contains("Bob"));
    }

    @Test
    public void openChatFromRow() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        waitShown("chat listed", () -> rows().contains("Bob"));
        click(row("Bob"));
        ChatActivity chat = startNext(ChatActivity.class);
        waitShown("message shown", () -> texts(chat.findViewById(R.id.chat_messages)).contains("hi ann"));
        assertEquals("Bob", ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getTitle().toString());
    }

    @Test
    public void openUserFromAvatar() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        waitShown("chat listed", () -> rows().contains("Bob"));
        click(row("Bob").findViewById(R.id.conversation_avatar));
        UserDetailActivity detail = startNext(UserDetailActivity.class);
        assertEquals(bob.phone, detail.userTel);
        waitShown("profile shown", () -> texts(detail.getWindow().getDecorView()).contains("Bob"));
    }

    @Test
    public void pinUnpinFoldUnfold() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        send(cat, ann, "yo");
        waitShown("chats listed", () -> rows().contains("Bob") && rows().contains("Cat"));
        String notice = main.getString(R.string.notice_service_title), memo = main.getString(R.string.self_memo_title);

        choose(row("Bob"), R.string.conversation_action_pin);
        assertEquals(List.of(notice, "Bob", "Cat", memo), rows());
        choose(row("Cat"), R.string.conversation_action_fold);
        String folded = main.getString(R.string.conversation_fold_title_count, 1);
        assertEquals(List.of(notice, "Bob", folded, memo), rows());
        choose(row("Bob"), R.string.conversation_action_unpin);
        assertEquals(List.of(notice, folded, "Bob", memo), rows());

        click(row(folded));
        choose(row("Cat"), R.string.conversation_action_unfold);
        assertEquals(List.of(notice, "Cat", "Bob", memo), rows());
    }

    @Test
    public void expandAndCollapseFoldedChats() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        send(cat, ann, "yo");
        waitShown("chats listed", () -> rows().contains("Bob") && rows().contains("Cat"));
        choose(row("Bob"), R.string.conversation_action_fold);
        choose(row("Cat"), R.string.conversation_action_fold);
        String folded = main.getString(R.string.conversation_fold_title_count, 2);
        String notice = main.getString(R.string.notice_service_title), memo = main.getString(R.string.self_memo_title);
        assertEquals(List.of(notice, folded, memo), rows());
        assertTrue(texts(row(folded)).contains(main.getString(R.string.conversation_fold_expand)));

        click(row(folded));
        assertEquals(List.of(notice, folded, "Cat", "Bob", memo), rows());
        assertTrue(texts(row(folded)).contains(main.getString(R.string.conversation_fold_collapse)));
        click(row(folded));
        assertEquals(List.of(notice, folded, memo), rows());
    }

    @Test
    public void markAllRead() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        send(cat, ann, "yo");
        waitShown("chats listed", () -> rows().contains("Bob") && rows().contains("Cat"));
        main = relaunch();
        assertEquals("2", badge(0));

        Menu menu = main.toolbar.getMenu();
        assertEquals(main.getString(R.string.main_mark_all_read), menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitShown("rows read", () -> !texts(row("Bob")).contains("hi ann\n1"));
        assertEquals(main.getString(R.string.main_clear_unread_done), ShadowToast.getTextOfLatestToast());
        assertEquals(null, badge(0));
        assertTrue(texts(row("Cat")).endsWith("yo\n"));
    }

    @Test
    public void tabBadges() throws Exception {
        openMainWithFriends();
        UserProfile dan = registerUser("13800000004", "Dan");
        UserProfile eve = registerUser("13800000005", "Eve");
        call("user/add_friend", "user_tel", dan.phone, "friend_tel", ann.phone);
        call("group/add_group", "group_id", "g100", "group_name", "Club", "owner_id", ann.phone, "members", bob.phone);
        call("group/set_join_approval", "group_id", "g100", "user_id", ann.phone, "enabled", "1");
        tryCall("group/join", "group_id", "g100", "user_id", eve.phone);
        send(bob, ann, "one");
        send(bob, ann, "two");
        send(cat, ann, "three");
        waitShown("chats listed", () -> rows().contains("Bob") && rows().contains("Cat"));

        main = relaunch();
        waitShown("badges", () -> "2".equals(badge(1)));
        assertEquals("3", badge(0));
    }

    @Test
    public void groupRowsShowNameMemberCountAndMentions() throws Exception {
        users();
        call("group/add_group", "group_id", "g1", "group_name", "Club", "owner_id", ann.phone, "members", bob.phone + "、" + cat.phone);
        call("group/add_group", "group_id", "g2", "group_name", "Books", "owner_id", bob.phone, "members", ann.phone);
        openMain();
        call("message/send", "sender_tel", bob.phone, "receiver_id", "g1", "is_group", "1", "content", "@Ann look");
        call("message/send", "sender_tel", bob.phone, "receiver_id", "g2", "is_group", "1", "content", "hi @Annie");
        waitShown("group chats listed", () -> rows().contains("Club(3)") && rows().contains("Books(2)"));
        assertTrue(texts(row("Club(3)")).contains("\n" + main.getString(R.string.conversation_mention_prefix) + "@Ann look\n"));
        assertTrue(texts(row("Books(2)")).contains("\nhi @Annie\n"));
    }

    @Test
    public void chatRowsShowTheRemarkBeforeTheName() throws Exception {
        openMainWithFriends();
        send(bob, ann, "hi ann");
        waitShown("chat listed", () -> rows().contains("Bob"));
        click(main.findViewById(R.id.menu_contacts));
        ContactsTest.rowOf(main.findViewById(R.id.contacts_list), "Bob").performLongClick();
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        ContactsTest.findEdit(remark.getWindow().getDecorView()).setText("Bobby");
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(main.findViewById(R.id.menu_chat));
        send(bob, ann, "again");
        waitShown("remark shown", () -> rows().contains("Bobby"));
        assertFalse(rows().contains("Bob"));
    }

    @Test
    public void offlineTipAndMessagesMissedOfflineArePulledOnConnect() throws Exception {
        openMainWithFriends();
        View tip = main.findViewById(R.id.chat_offline_tip);
        assertEquals(View.GONE, tip.getVisibility());
        send(bob, ann, "hi ann");
        waitShown("chat listed", () -> rows().contains("Bob"));
        WsManager.instance.reconnectEnabled = false;
        WsManager.instance.disconnect();
        waitShown("offline tip", () -> tip.getVisibility() == View.VISIBLE && !server.online(ann.phone));
        send(bob, ann, "while away");
        settle();
        assertTrue(texts(row("Bob")).contains("hi ann\n1\n"));

        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitShown("missed message pulled", () -> texts(row("Bob")).contains("while away\n2\n"));
        assertEquals(View.GONE, main.findViewById(R.id.chat_offline_tip).getVisibility());
    }

    /** The app started again from its launcher, as after a restart. */
    MainActivity relaunch() throws Exception {
        start(LoginActivity.class);
        MainActivity again = startNext(MainActivity.class);
        settle();
        return again;
    }

    /** The badge text over bottom item index, or null when hidden. */
    String badge(int index) {
        TextView badge = index == 0 ? main.chatBadge : main.contactsBadge;
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /** Long-presses the row and picks the entry of the conversation menu. */
    void choose(View row, int entry) throws Exception {
        row.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (main.getString(entry).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + main.getString(entry));
    }
}
