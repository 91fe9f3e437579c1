/*
 * Drives the contacts tab of MainActivity and the friend and group screens it opens under
 * Robolectric, with the server set up through call. users() creates four profiles and two
 * friendships, and openContacts() logs in as ann and opens the tab. Checks read the first text
 * line of each attached row, toasts, and the server's friend, request and group records. main
 * holds the screen that row and rows inspect, so a test that opens the tab again or rebuilds
 * MainActivity replaces it.
 */
package com.lanvonia.oldchat;

import static com.lanvonia.oldchat.ConversationsTest.tryCall;
import static com.lanvonia.oldchat.ConversationsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.chat.model.UserProfile;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.AddFriendActivity;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.CreateGroupActivity;
import com.lanvonia.oldchat.ui.FriendRequestActivity;
import com.lanvonia.oldchat.ui.GroupRequestActivity;
import com.lanvonia.oldchat.ui.JoinGroupActivity;
import com.lanvonia.oldchat.ui.LoginActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

/**
 * The tall screen lets the whole contacts list lay out at once. rows() only sees attached
 * children, so a shorter screen would drop rows off the bottom.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class ContactsTest extends AppTestBase {
    /**
     * Filled by users() and openContacts(); main is replaced whenever the tab is opened again.
     */
    UserProfile ann, bob, cat, dan;
    MainActivity main;

    /** Ann, with friends Bob and Cat; Dan is a stranger. */
    void users() throws Exception {
        ann = registerUser("13800000001", "Ann");
        bob = registerUser("13800000002", "Bob");
        cat = registerUser("13800000003", "Cat");
        dan = registerUser("13800000004", "Dan");
        // Two friendships only; dan stays a stranger for the request and search tests.
        makeFriends(bob.phone, ann.phone);
        makeFriends(cat.phone, ann.phone);
    }

    /** The app opened as Ann on the contacts tab. */
    void openContacts() throws Exception {
        // The session is stored before LoginActivity starts, so login forwards to MainActivity,
        // which startNext picks up. Each call builds a new main, which the cache test relies on.
        storeSession(ann);
        start(LoginActivity.class);
        main = startNext(MainActivity.class);
        settle();
        click(main.findViewById(R.id.menu_contacts));
        // The wait ends only when rows exist and the loading view is gone, so a half-loaded list
        // is never read.
        waitShown("contacts loaded", () -> !rows().isEmpty() && main.findViewById(R.id.contacts_loading).getVisibility() != View.VISIBLE);
    }

    /** The first line of each row shown, top down. */
    List<String> rows() {
        List<String> lines = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts joins the row's texts with newlines; the first piece is the name or section
            // title.
            lines.add(texts(list.getChildAt(i)).split("\n")[0]);
        }
        return lines;
    }

    View row(String first) {
        RecyclerView list = main.findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the first line plus its newline keeps "Bob" from matching a row that starts
            // "Bobby". The error lists the current rows.
            if (texts(list.getChildAt(i)).startsWith(first + "\n")) return list.getChildAt(i);
        }
        throw new AssertionError(first + " not in " + rows());
    }

    static String s(int id, Object... args) {
        // Formats a string resource with arguments through the application context.
        return app().getString(id, args);
    }

    static List<String> friendsOf(UserProfile user) throws Exception {
        JSONArray friends = new JSONArray(call("user/get_friend_list", "user_tel", user.phone));
        List<String> names = new ArrayList<>();
        // Names come in the server's order, so tests sort before comparing.
        for (int i = 0; i < friends.length(); i++) names.add(friends.getJSONObject(i).getString("userName"));
        return names;
    }

    static JSONArray requestsTo(UserProfile user) throws Exception {
        return new JSONArray(call("user/friend_requests", "user_tel", user.phone));
    }

    static JSONObject group(String id) throws Exception {
        return new JSONObject(call("group/get_group_info", "group_id", id));
    }

    /** Ann owns group g1 "Club" (with Bob) that needs approval; Dan asked to join. */
    void clubWithJoinRequest() throws Exception {
        // Dan's join request against the approval-required club is what makes the group notice row
        // count one.
        call("group/add_group", "group_id", "g1", "group_name", "Club", "owner_id", ann.phone, "members", bob.phone);
        call("group/set_join_approval", "group_id", "g1", "user_id", ann.phone, "enabled", "1");
        tryCall("group/join", "group_id", "g1", "user_id", dan.phone);
    }

    static String onScreen(Activity activity) {
        // All text on the activity's window, used to wait for lists on screens that have no row
        // helper.
        return texts(activity.getWindow().getDecorView());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Expected section order: service section and notice row, group notices, pending friend
     * requests (Dan), the contacts header with Bob and Cat, then the group section with Club. The
     * member line lists the owner first with the member count, and contacts_count counts only the
     * two friends.
     */
    @Test
    public void browseContacts() throws Exception {
        users();
        clubWithJoinRequest();
        call("user/add_friend", "user_tel", dan.phone, "friend_tel", ann.phone);
        openContacts();
        assertEquals(List.of(s(R.string.notice_service_section), s(R.string.notice_service_title), s(R.string.group_notice_title),
                s(R.string.friend_requests_title), "Dan", s(R.string.main_tab_contacts), "Bob", "Cat",
                s(R.string.contacts_group_section), "Club"), rows());
        assertTrue(texts(row(s(R.string.group_notice_title))).contains(s(R.string.group_notice_count, 1)));
        assertTrue(texts(row("Club")).contains(s(R.string.label_group_members) + "Ann、Bob (2人)"));
        assertEquals(s(R.string.label_contacts_count, 2), ((TextView) main.findViewById(R.id.contacts_count)).getText().toString());
    }

    /**
     * Searching filters every section but always keeps the service rows. "bo" matches Bob by name,
     * "0003" matches Cat by phone digits, "zed" shows the empty view, and clearing the field
     * brings back the friends and the group.
     */
    @Test
    public void searchContacts() throws Exception {
        users();
        clubWithJoinRequest();
        openContacts();
        type(main, R.id.contacts_search, "bo");
        settle();
        assertEquals(List.of(s(R.string.notice_service_section), s(R.string.notice_service_title), s(R.string.main_tab_contacts), "Bob"), rows());
        // Digits match the phone even though the row hides it.
        type(main, R.id.contacts_search, "0003");
        settle();
        assertEquals(List.of(s(R.string.notice_service_section), s(R.string.notice_service_title), s(R.string.main_tab_contacts), "Cat"), rows());
        type(main, R.id.contacts_search, "zed");
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.contacts_empty).getVisibility());
        type(main, R.id.contacts_search, "");
        settle();
        assertTrue(rows().containsAll(List.of("Bob", "Cat", "Club")));
    }

    /**
     * Accepting inline moves Dan into a recent section above the contacts while Eve stays pending.
     * Rejecting removes Eve. The server then lists three friends and no requests.
     */
    @Test
    public void acceptAndRejectFriendRequestInline() throws Exception {
        users();
        UserProfile eve = registerUser("13800000005", "Eve");
        call("user/add_friend", "user_tel", dan.phone, "friend_tel", ann.phone);
        call("user/add_friend", "user_tel", eve.phone, "friend_tel", ann.phone);
        openContacts();
        String services = s(R.string.notice_service_section), notice = s(R.string.notice_service_title);
        click(row("Dan").findViewById(R.id.friend_request_accept));
        waitShown("Dan added", () -> rows().equals(List.of(services, notice, s(R.string.friend_requests_title), "Eve",
                s(R.string.contacts_recent_section), "Dan", s(R.string.main_tab_contacts), "Bob", "Cat")));
        click(row("Eve").findViewById(R.id.friend_request_reject));
        waitShown("Eve refused", () -> !rows().contains("Eve"));
        assertEquals(List.of(services, notice, s(R.string.contacts_recent_section), "Dan", s(R.string.main_tab_contacts), "Bob", "Cat"), rows());
        assertEquals(List.of("Bob", "Cat", "Dan"), friendsOf(ann).stream().sorted().toList());
        assertEquals(0, requestsTo(ann).length());
    }

    /**
     * A long press opens the remark dialog, and the remark becomes the row's second line. On
     * reopening, the field shows the saved remark; a blank made of spaces clears it, and the
     * second line returns to contact_phone_hidden.
     */
    @Test
    public void setRemark() throws Exception {
        users();
        openContacts();
        row("Bob").performLongClick();
        AlertDialog remark = dialog();
        EditText field = findEdit(remark.getWindow().getDecorView());
        field.setText("Bobby");
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Bob\nBobby\n", texts(row("Bob")));
        // The dialog shows the remark again; a blank one removes it.
        row("Bob").performLongClick();
        field = findEdit(dialog().getWindow().getDecorView());
        assertEquals("Bobby", field.getText().toString());
        field.setText("  ");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Bob\n" + s(R.string.contact_phone_hidden) + "\n", texts(row("Bob")));
    }

    /**
     * Tapping a friend row or a group row opens ChatActivity titled with the name, with isGroup
     * set for the group. The avatar opens UserDetailActivity for that user.
     */
    @Test
    public void openFriendAndGroupChatAndFriendProfile() throws Exception {
        users();
        call("group/add_group", "group_id", "g1", "group_name", "Club", "owner_id", ann.phone, "members", bob.phone);
        openContacts();
        click(row("Bob"));
        ChatActivity chat = startNext(ChatActivity.class);
        assertEquals("Bob", ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getTitle().toString());
        // Points current back at main so the next startNext reads the activity started from the
        // contacts tab.
        current = main;
        click(row("Club"));
        ChatActivity group = startNext(ChatActivity.class);
        assertTrue(group.isGroup);
        assertEquals("Club", ((Toolbar) group.findViewById(R.id.chat_toolbar)).getTitle().toString());
        current = main;
        click(row("Cat").findViewById(R.id.contact_avatar));
        UserDetailActivity detail = startNext(UserDetailActivity.class);
        assertEquals(cat.phone, detail.userTel);
    }

    /**
     * Dan's pending join request makes the group notice row present and opens GroupRequestActivity
     * listing him.
     */
    @Test
    public void openGroupJoinRequests() throws Exception {
        users();
        clubWithJoinRequest();
        openContacts();
        click(row(s(R.string.group_notice_title)));
        GroupRequestActivity requests = startNext(GroupRequestActivity.class);
        waitShown("request listed", () -> onScreen(requests).contains("Dan"));
    }

    /**
     * The notice row opens the chat for conversation "system_notice", which shows the
     * notice_service_readonly text.
     */
    @Test
    public void openNoticeService() throws Exception {
        users();
        openContacts();
        click(row(s(R.string.notice_service_title)));
        ChatActivity notice = startNext(ChatActivity.class);
        assertEquals("system_notice", notice.conversationId);
        assertTrue(onScreen(notice), onScreen(notice).contains(s(R.string.notice_service_readonly)));
    }

    /**
     * Each pass reopens the plus popup, checks the four entries in order, taps entry i and expects
     * screens[i]. The index pairs entries with screens, so both arrays must stay in the same
     * order.
     */
    @Test
    public void contactsPlusMenu() throws Exception {
        users();
        openContacts();
        String[] entries = {s(R.string.menu_add_friend), s(R.string.menu_create_group), s(R.string.menu_join_group), s(R.string.friend_requests_title)};
        Class<?>[] screens = {AddFriendActivity.class, CreateGroupActivity.class, JoinGroupActivity.class, FriendRequestActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(main.findViewById(R.id.contacts_action_menu));
            ListView menu = popupList();
            List<String> shownEntries = new ArrayList<>();
            for (int j = 0; j < menu.getAdapter().getCount(); j++) shownEntries.add(menu.getAdapter().getItem(j).toString());
            assertEquals(List.of(entries), shownEntries);
            menu.performItemClick(null, i, i);
            settle();
            current = main;
            startNext(screens[i].asSubclass(Activity.class));
        }
    }

    /** The list of the popup window shown last. */
    ListView popupList() {
        // The popup is its own window, so it is found among the views the window manager shadow
        // holds. The last added view is taken as the popup shown last.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        if (list == null) throw new AssertionError("no popup shown");
        return list;
    }

    static ListView findList(View view) {
        // Depth-first search returning the first ListView found, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static EditText findEdit(View view) {
        // Depth-first search returning the first EditText found, or null; dialogs here hold a
        // single field.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A valid phone sends a request, shows add_friend_sent and finishes the screen. The server
     * then lists ann as the sender of dan's request.
     */
    @Test
    public void addFriend() throws Exception {
        users();
        storeSession(ann);
        AddFriendActivity add = start(AddFriendActivity.class);
        type(add, R.id.add_friend_phone, dan.phone);
        click(add.findViewById(R.id.add_friend_submit));
        waitShown("sent", add::isFinishing);
        assertEquals(s(R.string.add_friend_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(ann.phone, requestsTo(dan).getJSONObject(0).getString("user_tel"));
    }

    /**
     * Accepting removes Dan from the list and rejecting removes Eve. With none left,
     * friend_request_empty shows, and the server lists three friends and no requests.
     */
    @Test
    public void friendRequestScreen() throws Exception {
        users();
        UserProfile eve = registerUser("13800000005", "Eve");
        call("user/add_friend", "user_tel", dan.phone, "friend_tel", ann.phone);
        call("user/add_friend", "user_tel", eve.phone, "friend_tel", ann.phone);
        storeSession(ann);
        FriendRequestActivity screen = start(FriendRequestActivity.class);
        waitShown("requests listed", () -> onScreen(screen).contains("Dan") && onScreen(screen).contains("Eve"));
        RecyclerView list = screen.findViewById(R.id.friend_request_list);
        click(rowOf(list, "Dan").findViewById(R.id.friend_request_accept));
        waitShown("Dan answered", () -> !onScreen(screen).contains("Dan"));
        click(rowOf(list, "Eve").findViewById(R.id.friend_request_reject));
        waitShown("list empty", () -> onScreen(screen).contains(s(R.string.friend_request_empty)));
        assertEquals(List.of("Bob", "Cat", "Dan"), friendsOf(ann).stream().sorted().toList());
        assertEquals(0, requestsTo(ann).length());
    }

    /**
     * The contacts tab is paused and stopped while the request screen accepts Dan. After restart
     * and resume, the tab must reload, listing Dan as a friend and dropping the friend requests
     * row.
     */
    @Test
    public void friendAcceptedOnTheRequestScreenIsListedOnReturn() throws Exception {
        users();
        call("user/add_friend", "user_tel", dan.phone, "friend_tel", ann.phone);
        storeSession(ann);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        click(main.findViewById(R.id.menu_contacts));
        waitShown("contacts loaded", () -> rows().contains("Cat"));
        screen.pause().stop();
        FriendRequestActivity requests = start(FriendRequestActivity.class);
        waitShown("request listed", () -> onScreen(requests).contains("Dan"));
        click(rowOf(requests.findViewById(R.id.friend_request_list), "Dan").findViewById(R.id.friend_request_accept));
        waitShown("Dan answered", () -> !onScreen(requests).contains("Dan"));
        requests.finish();
        screen.restart().resume();
        waitShown("Dan listed as a friend", () -> !rows().contains(s(R.string.friend_requests_title)) && rows().contains("Dan"));
    }

    static View rowOf(RecyclerView list, String first) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(first + "\n")) return list.getChildAt(i);
        }
        throw new AssertionError(first + " not listed");
    }

    /**
     * Accepting Dan joins him at once. Rejecting Cat opens a reason dialog, and confirming it
     * removes the request without adding Cat. The server's member string is then checked for both
     * phones.
     */
    @Test
    public void answerGroupJoinRequests() throws Exception {
        users();
        clubWithJoinRequest();
        tryCall("group/join", "group_id", "g1", "user_id", cat.phone);
        storeSession(ann);
        GroupRequestActivity screen = start(GroupRequestActivity.class);
        waitShown("requests listed", () -> onScreen(screen).contains("Dan") && onScreen(screen).contains("Cat"));
        RecyclerView list = screen.findViewById(R.id.group_request_list);
        click(rowOf(list, "Dan").findViewById(R.id.group_request_accept));
        waitShown("Dan answered", () -> !onScreen(screen).contains("Dan"));
        click(rowOf(list, "Cat").findViewById(R.id.group_request_reject));
        AlertDialog reason = dialog();
        findEdit(reason.getWindow().getDecorView()).setText("full");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitShown("list empty", () -> onScreen(screen).contains(s(R.string.group_request_empty)));
        String members = group("g1").getString("members");
        assertTrue(members, members.contains(dan.phone) && !members.contains(cat.phone));
    }

    /**
     * Choosing Bob shows a selected count of 1. Submitting an id and a name creates the group and
     * finishes with the create_group_action toast. The stored members start with the owner, joined
     * by the "、" separator.
     */
    @Test
    public void createGroup() throws Exception {
        users();
        storeSession(ann);
        CreateGroupActivity screen = start(CreateGroupActivity.class);
        RecyclerView list = screen.findViewById(R.id.create_group_list);
        waitShown("friends listed", () -> onScreen(screen).contains("Bob") && onScreen(screen).contains("Cat"));
        click(rowOf(list, "Bob"));
        assertTrue(onScreen(screen).contains(s(R.string.create_group_selected_count, 1)));
        type(screen, R.id.create_group_id, "club1");
        type(screen, R.id.create_group_name, "Club");
        click(screen.findViewById(R.id.create_group_submit));
        waitShown("created", screen::isFinishing);
        assertEquals(s(R.string.create_group_action), ShadowToast.getTextOfLatestToast());
        JSONObject club = group("club1");
        assertEquals("Club", club.getString("group_name"));
        assertEquals(ann.phone + "、" + bob.phone, club.getString("members"));
    }

    /**
     * Without join approval a valid id joins immediately, finishes the screen and adds ann to the
     * member string.
     */
    @Test
    public void joinGroup() throws Exception {
        users();
        call("group/add_group", "group_id", "open1", "group_name", "Open", "owner_id", bob.phone, "members", "");
        storeSession(ann);
        JoinGroupActivity screen = start(JoinGroupActivity.class);
        type(screen, R.id.join_group_id, "open1");
        click(screen.findViewById(R.id.join_group_submit));
        waitShown("joined", screen::isFinishing);
        assertEquals(s(R.string.join_group_success), ShadowToast.getTextOfLatestToast());
        assertTrue(group("open1").getString("members").contains(ann.phone));
    }

    /**
     * Twelve moments load newest first. The first page ends at moment 3 with a load-more footer,
     * and the second page adds moments 2 and 1 and shows moments_no_more. The newline in "moment
     * 3\n" keeps "moment 1" from matching "moment 12". The add button turns to pending and
     * disables, and report opens with dan's phone as target_tel.
     */
    @Test
    public void userDetailPagesMomentsAddsFriendAndReports() throws Exception {
        users();
        for (int i = 1; i <= 12; i++) call("moment/add", "user_tel", dan.phone, "content", "moment " + i);
        storeSession(ann);
        UserDetailActivity detail = start(UserDetailActivity.class, new Intent(app(), UserDetailActivity.class).putExtra("user_tel", dan.phone));
        waitShown("first page", () -> onScreen(detail).contains("moment 12"));
        assertTrue(onScreen(detail).contains("Dan"));
        RecyclerView list = detail.findViewById(R.id.moments_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        String end = onScreen(detail);
        assertTrue(end, end.contains("moment 3\n") && !end.contains("moment 2\n") && end.contains(s(R.string.moments_load_more)));
        click(detail.findViewById(R.id.moment_load_more));
        waitShown("second page", () -> {
            // New items are appended after loading, so each poll scrolls to the end again before
            // reading the screen.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return onScreen(detail).contains("moment 1\n");
        });
        assertTrue(onScreen(detail).contains(s(R.string.moments_no_more)));

        Button action = detail.findViewById(R.id.user_detail_action);
        assertEquals(s(R.string.user_detail_action_add), action.getText().toString());
        click(action);
        waitShown("request sent", () -> s(R.string.user_detail_action_pending).equals(action.getText().toString()));
        assertFalse(action.isEnabled());
        assertEquals(ann.phone, requestsTo(dan).getJSONObject(0).getString("user_tel"));
        click(detail.findViewById(R.id.user_detail_report));
        ReportUserActivity report = startNext(ReportUserActivity.class);
        assertEquals(dan.phone, report.getIntent().getStringExtra("target_tel"));
    }

    /**
     * An empty field is refused on the device with error_input. Adding oneself, an existing friend
     * or an unknown phone is refused by the server, whose message shows as the toast text. The
     * screen stays open and no request is stored.
     */
    @Test
    public void addFriendRefusals() throws Exception {
        users();
        storeSession(ann);
        AddFriendActivity add = start(AddFriendActivity.class);
        click(add.findViewById(R.id.add_friend_submit));
        assertEquals(s(R.string.error_input), ShadowToast.getTextOfLatestToast());
        String[][] cases = {{ann.phone, "cannot add yourself"}, {bob.phone, "already friends"}, {"13899999999", "user not found"}};
        for (String[] refused : cases) {
            type(add, R.id.add_friend_phone, refused[0]);
            click(add.findViewById(R.id.add_friend_submit));
            waitShown(refused[1], () -> refused[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(add.isFinishing());
        assertEquals(0, requestsTo(bob).length());
    }

    /**
     * An id with a space or "!" is refused locally with error_invalid_id, and an unknown group is
     * refused by the server. " club " is trimmed to an approval-required group, so the screen
     * finishes with join_group_pending. Ann is not yet a member, and the owner's request list
     * holds her request.
     */
    @Test
    public void joinGroupNeedingApprovalIsPendingAndRefusals() throws Exception {
        users();
        call("group/add_group", "group_id", "club", "group_name", "Club", "owner_id", bob.phone, "members", "");
        call("group/set_join_approval", "group_id", "club", "user_id", bob.phone, "enabled", "1");
        storeSession(ann);
        JoinGroupActivity screen = start(JoinGroupActivity.class);
        type(screen, R.id.join_group_id, "no such!");
        click(screen.findViewById(R.id.join_group_submit));
        assertEquals(s(R.string.error_invalid_id), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.join_group_id, "nosuch");
        click(screen.findViewById(R.id.join_group_submit));
        waitShown("unknown group", () -> "group not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        type(screen, R.id.join_group_id, " club ");
        click(screen.findViewById(R.id.join_group_submit));
        waitShown("pending", screen::isFinishing);
        assertEquals(s(R.string.join_group_pending), ShadowToast.getTextOfLatestToast());
        assertFalse(group("club").getString("members").contains(ann.phone));
        JSONArray pending = new JSONArray(call("group/request_list", "user_id", bob.phone));
        assertEquals(ann.phone, pending.getJSONObject(0).getString("user_tel"));
    }

    /**
     * Checks run in order: missing name gives error_input, no selected friend gives
     * create_group_need_select, an id with a space gives error_invalid_id, and a taken id is
     * refused by the server. The screen stays open and the existing group's members are unchanged.
     */
    @Test
    public void createGroupRefusals() throws Exception {
        users();
        call("group/add_group", "group_id", "taken", "group_name", "Taken", "owner_id", cat.phone, "members", "");
        storeSession(ann);
        CreateGroupActivity screen = start(CreateGroupActivity.class);
        waitShown("friends listed", () -> onScreen(screen).contains("Bob"));
        type(screen, R.id.create_group_id, "club1");
        click(screen.findViewById(R.id.create_group_submit));
        assertEquals(s(R.string.error_input), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.create_group_name, "Club");
        click(screen.findViewById(R.id.create_group_submit));
        assertEquals(s(R.string.create_group_need_select), ShadowToast.getTextOfLatestToast());
        click(rowOf(screen.findViewById(R.id.create_group_list), "Bob"));
        type(screen, R.id.create_group_id, "club 1");
        click(screen.findViewById(R.id.create_group_submit));
        assertEquals(s(R.string.error_invalid_id), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.create_group_id, "taken");
        click(screen.findViewById(R.id.create_group_submit));
        waitShown("refused", () -> "group already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(cat.phone, group("taken").getString("members"));
    }

    /**
     * Reopening the tab right after a load keeps the cached list, so the new friend Dan and the
     * rename of Bob are not shown yet. Back-dating the stored timestamp by 11 minutes makes the
     * cache stale, forcing a reload. Fresh entries replace cached ones in place, so Robert keeps
     * Bob's slot, and new entries such as Dan are appended after Cat.
     */
    @Test
    public void freshContactsCacheIsKeptAndAStaleOneIsReloadedAndMerged() throws Exception {
        users();
        openContacts();
        makeFriends(dan.phone, ann.phone);
        call("user/update_profile", "user_tel", bob.phone, "userName", "Robert");
        openContacts();
        // The last two rows are the cached friends, unchanged by the server edits.
        assertEquals(List.of("Bob", "Cat"), rows().subList(rows().size() - 2, rows().size()));

        // The cache was written eleven minutes ago.
        SharedPreferences cache = app().getSharedPreferences("oldchat_cache", 0);
        String key = "friends_updated_at_" + ann.phone;
        assertTrue(cache.contains(key));
        // commit writes synchronously, so the next openContacts already reads the back-dated
        // timestamp.
        cache.edit().putLong(key, System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        openContacts();
        waitShown("reloaded", () -> rows().contains("Dan"));
        // Fresh entries replace cached ones in place; new ones are appended.
        assertEquals(List.of(s(R.string.notice_service_section), s(R.string.notice_service_title),
                s(R.string.main_tab_contacts), "Robert", "Cat", "Dan"), rows());
    }

    /**
     * The request is rejected on the server while both screens still list it. Accepting on the
     * request screen shows error_network and leaves Dan listed. Accepting inline shows the
     * server's own message instead. Dan never becomes a friend.
     */
    @Test
    public void answeringAHandledFriendRequestShowsTheRefusal() throws Exception {
        users();
        call("user/add_friend", "user_tel", dan.phone, "friend_tel", ann.phone);
        openContacts();
        FriendRequestActivity screen = start(FriendRequestActivity.class);
        waitShown("request listed", () -> onScreen(screen).contains("Dan"));
        // Dan's request is answered elsewhere while both lists still show it.
        call("user/handle_friend_request", "request_id", requestsTo(ann).getJSONObject(0).getString("request_id"), "accept", "0");
        click(rowOf(screen.findViewById(R.id.friend_request_list), "Dan").findViewById(R.id.friend_request_accept));
        waitShown("refused on the screen", () -> s(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(onScreen(screen).contains("Dan"));
        click(row("Dan").findViewById(R.id.friend_request_accept));
        waitShown("refused inline", () -> "request already handled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(friendsOf(ann).contains("Dan"));
    }

    /**
     * For a friend, the action button reads user_detail_action_message and opens the chat without
     * sending a request. On ann's own profile both the action and report buttons are gone.
     */
    @Test
    public void userDetailOfAFriendOpensTheChatAndOwnProfileHasNoButtons() throws Exception {
        users();
        storeSession(ann);
        UserDetailActivity friend = start(UserDetailActivity.class, new Intent(app(), UserDetailActivity.class).putExtra("user_tel", bob.phone));
        Button action = friend.findViewById(R.id.user_detail_action);
        waitShown("friend known", () -> s(R.string.user_detail_action_message).equals(action.getText().toString()));
        click(action);
        ChatActivity chat = startNext(ChatActivity.class);
        assertEquals("Bob", ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getTitle().toString());
        assertEquals(0, requestsTo(bob).length());

        UserDetailActivity own = start(UserDetailActivity.class, new Intent(app(), UserDetailActivity.class).putExtra("user_tel", ann.phone));
        settle();
        assertEquals(View.GONE, own.findViewById(R.id.user_detail_action).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.user_detail_report).getVisibility());
    }
}
