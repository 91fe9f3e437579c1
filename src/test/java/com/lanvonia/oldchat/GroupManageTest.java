/*
 * Drives the group settings screen under Robolectric, acting as the owner, an admin or a plain
 * member, and checks both what the screen shows and what the server stored. A @Before step
 * registers three users and creates group GROUP, owned by ann with bob and cy as members. Each
 * test then opens GroupManageActivity through open, acts on its views and dialogs, and reads the
 * group back through call, usually via group(). Small helpers find member rows by their shown
 * name, fetch the latest AlertDialog and its EditText, click dialog buttons or list items and then
 * settle, and fake an image-picker result with a tiny PNG file.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.model.UserProfile;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

public class GroupManageTest extends AppTestBase {
    /**
     * Phone numbers also serve as user ids: the same values go out as owner_id, user_id,
     * member_tel, user_tel and friend_tel. DAN is registered only in the invite test, so at the
     * start of every test the group has just the three others.
     */
    static final String ANN = "13800000001", BOB = "13800000002", CY = "13800000003", DAN = "13800000004";
    /**
     * Sent as group_id in every request and placed as the group_id extra when the screen starts.
     */
    static final String GROUP = "20001";
    /**
     * Profiles returned by registerUser; open passes one to storeSession to choose who is acting.
     */
    UserProfile ann, bob, cy;

    @Before
    public void makeGroup() throws Exception {
        // Runs before each test, so every test starts from the same three users and one group.
        ann = registerUser(ANN, "Ann");
        bob = registerUser(BOB, "Bob");
        cy = registerUser(CY, "Cy");
        // members is a single string, with the two phone numbers joined by the ideographic comma
        // U+3001. set_admins takes its list in the same form. The owner goes in owner_id rather
        // than in this list.
        call("group/add_group", "group_id", GROUP, "group_name", "Team", "owner_id", ANN, "members", BOB + "\u3001" + CY);
    }

    /** Opens the group's settings as the given user, the way the chat menu does, and waits for the member names. */
    GroupManageActivity open(UserProfile user) throws Exception {
        // The session is stored before the activity starts, because the role checks in the tests
        // below depend on who is signed in when the screen loads.
        storeSession(user);
        GroupManageActivity screen = start(GroupManageActivity.class,
                new Intent(app(), GroupManageActivity.class).putExtra("group_id", GROUP));
        // Cy's row shows that the member list has been bound. Every caller still has Cy in the
        // group at this point. A test that removes Cy beforehand cannot use open, because this
        // condition would never hold.
        waitUntil("member names", () -> row(screen, "Cy") != null);
        return screen;
    }

    /** Both ask, so the server makes them friends at once. */
    static void friends(String a, String b) throws Exception {
        call("user/add_friend", "user_tel", a, "friend_tel", b);
        call("user/add_friend", "user_tel", b, "friend_tel", a);
    }

    /**
     * Asks the server again on every call, so waitUntil lambdas that use it keep polling until the
     * stored field changes.
     */
    static JSONObject group() throws Exception {
        return new JSONObject(call("group/get_group_info", "group_id", GROUP));
    }

    /**
     * Checks only the rows the RecyclerView currently has attached and compares the name text
     * exactly. It returns null when no attached row shows that name, and tests use this to confirm
     * a member has gone.
     */
    static View row(GroupManageActivity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.group_manage_members);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.group_member_name)).getText().toString())) return row;
        }
        return null;
    }

    /**
     * The most recently shown dialog in the test, cast without a check. Robolectric gives null
     * here when no dialog has been shown.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the dialog's whole window for its text field, so the dialog must already be
     * showing.
     */
    static EditText input(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search with children taken in index order. The first EditText found wins, and
     * null comes back when the tree contains none.
     */
    static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void press(AlertDialog dialog, int button) throws Exception {
        // performClick runs the button's listener, and settle follows so that work queued by the
        // click can run before the next check.
        dialog.getButton(button).performClick();
        settle();
    }

    static void choose(AlertDialog dialog, int item) throws Exception {
        // Passes a null view and uses the option index as both position and id, so the dialog's
        // item listener receives the index of the chosen option.
        dialog.getListView().performItemClick(null, item, item);
        settle();
    }

    /**
     * Robolectric keeps the latest toast, and this returns its text, or null if no toast has been
     * shown. A check therefore has to follow directly after the step that should raise the toast.
     */
    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    /** A small picture in the app's cache, as a picker would return it. */
    static Intent picked() throws Exception {
        // nanoTime in the name gives every call its own file, so two picks in one test never write
        // to the same file.
        File file = new File(app().getCacheDir(), "pick" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap compressed as PNG, which is lossless and so ignores the quality
            // of 100. The result is a valid image that is small to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file Uri goes in the result's data, where a picker puts the chosen content.
        return new Intent().setData(Uri.fromFile(file));
    }

    static void deliverPick(Activity activity, Intent data) throws Exception {
        // Answers the most recent startActivityForResult with RESULT_OK, reusing its request
        // intent. The screen must have started a pick first; otherwise
        // getNextStartedActivityForResult gives null and reading .intent throws.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        settle();
    }

    @Test
    public void groupInfoShowsNamesOwnerAndMembersAndOpensAMember() throws Exception {
        GroupManageActivity screen = open(ann);
        // The window's visible text joined into one string, so the header lines can be checked
        // with contains, and the failure message shows everything that was on screen.
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Group name: Team"));
        assertTrue(shown, shown.contains("Group ID: " + GROUP));
        assertTrue(shown, shown.contains("Owner: Ann"));
        assertNotNull(row(screen, "Bob"));
        // The click goes to the avatar inside the row, not to the row itself. The member's phone
        // number reaches the detail screen as the user_tel extra.
        row(screen, "Bob").findViewById(R.id.group_member_avatar).performClick();
        UserDetailActivity detail = startNext(UserDetailActivity.class);
        assertEquals(BOB, detail.getIntent().getStringExtra("user_tel"));
    }

    @Test
    public void ownerChangesTheGroupAvatar() throws Exception {
        GroupManageActivity screen = open(ann);
        click(screen.findViewById(R.id.group_manage_avatar_button));
        deliverPick(screen, picked());
        waitUntil("avatar updated", () -> screen.getString(R.string.group_avatar_updated).equals(toast()));
        // The stored image_path must lie under /files/, the same path the moments tests use for
        // server-held images, which shows the picked file was uploaded and not merely shown
        // locally.
        assertTrue(group().getString("image_path").contains("/files/"));
    }

    @Test
    public void ownerRenamesAndSharesTheGroup() throws Exception {
        GroupManageActivity screen = open(ann);
        // A long click on the name, not a short one, opens the rename dialog. The dialog starts
        // filled with the current name.
        screen.findViewById(R.id.group_manage_name).performLongClick();
        settle();
        AlertDialog rename = dialog();
        assertEquals("Team", input(rename).getText().toString());
        input(rename).setText("Crew");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        // The header keeps its "Group name: " prefix after the rename.
        waitUntil("renamed", () -> ((TextView) screen.findViewById(R.id.group_manage_name)).getText().toString().equals("Group name: Crew"));
        assertEquals("Crew", group().getString("group_name"));
        // After the rename, the next started activity is a chooser. Its wrapped EXTRA_INTENT
        // carries share text that contains the group id.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(GROUP));
    }

    @Test
    public void adminInvitesAFriendWhoIsNotAMember() throws Exception {
        // Ann's friends are then Bob, who is already a member, and Dan. The invite list must hold
        // exactly one row, which shows that existing members are left out.
        registerUser(DAN, "Dan");
        friends(ANN, BOB);
        friends(ANN, DAN);
        GroupManageActivity screen = open(ann);
        click(screen.findViewById(R.id.group_manage_add));
        GroupInviteActivity invite = startNext(GroupInviteActivity.class);
        RecyclerView list = invite.findViewById(R.id.group_invite_list);
        waitUntil("friends listed", () -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("Dan"));
        // Clicking the row selects Dan before submit is pressed.
        click(list.getChildAt(0));
        click(invite.findViewById(R.id.group_invite_submit));
        // The invite screen finishes once the invite has gone through, and its success toast is
        // then the latest one.
        waitUntil("invited", () -> invite.isFinishing());
        assertEquals(invite.getString(R.string.group_invite_success), toast());
        assertTrue(group().getString("members").contains(DAN));
    }

    @Test
    public void adminRemovesAMember() throws Exception {
        GroupManageActivity screen = open(ann);
        click(row(screen, "Bob").findViewById(R.id.group_member_remove));
        // The row leaves the list, and the stored members string no longer contains BOB.
        waitUntil("row gone", () -> row(screen, "Bob") == null);
        assertFalse(group().getString("members").contains(BOB));
    }

    @Test
    public void adminMutesAndUnmutesAMember() throws Exception {
        GroupManageActivity screen = open(ann);
        row(screen, "Bob").performLongClick();
        settle();
        // The first menu item reads mute while Bob is not muted, and reads unmute once he is.
        assertEquals(screen.getString(R.string.group_member_mute), dialog().getListView().getAdapter().getItem(0));
        choose(dialog(), 0);
        waitUntil("muted label", () -> row(screen, "Bob").findViewById(R.id.group_member_mute).getVisibility() == View.VISIBLE);
        // With one muted member the stored string is exactly BOB, with no separator.
        assertEquals(BOB, group().getString("mute_members"));
        row(screen, "Bob").performLongClick();
        settle();
        assertEquals(screen.getString(R.string.group_member_unmute), dialog().getListView().getAdapter().getItem(0));
        choose(dialog(), 0);
        // After unmuting, mute_members is an empty string rather than a missing key, so getString
        // does not throw.
        waitUntil("unmuted", () -> group().getString("mute_members").isEmpty());
        assertEquals(View.GONE, row(screen, "Bob").findViewById(R.id.group_member_mute).getVisibility());
    }

    @Test
    public void ownerSetsAdmins() throws Exception {
        GroupManageActivity screen = open(ann);
        click(screen.findViewById(R.id.group_manage_admin_row));
        AlertDialog admins = dialog();
        // Two entries, because only the non-owner members bob and cy are offered.
        assertEquals(2, admins.getListView().getCount());
        // Item 0 is Bob, so after confirming, authority stores BOB alone and the header shows his
        // name instead of his number.
        admins.getListView().performItemClick(admins.getListView().getChildAt(0), 0, 0);
        press(admins, DialogInterface.BUTTON_POSITIVE);
        waitUntil("admins stored", () -> group().getString("authority").equals(BOB));
        waitUntil("admin shown", () -> ((TextView) screen.findViewById(R.id.group_manage_admin_value)).getText().toString().equals("Bob"));
    }

    @Test
    public void adminSwitchesJoinApprovalAndMuteAll() throws Exception {
        GroupManageActivity screen = open(ann);
        click(screen.findViewById(R.id.group_manage_approval_switch));
        // Join approval is stored as receive "1".
        waitUntil("approval on", () -> group().getString("receive").equals("1"));
        click(screen.findViewById(R.id.group_manage_mute_all_switch));
        // Each click on the mute-all switch flips the stored mute_all flag, first to "1" and then
        // back to "0".
        waitUntil("mute all on", () -> group().getString("mute_all").equals("1"));
        click(screen.findViewById(R.id.group_manage_mute_all_switch));
        waitUntil("mute all off", () -> group().getString("mute_all").equals("0"));
    }

    @Test
    public void announcementIsPublishedEditedReadAndDeleted() throws Exception {
        GroupManageActivity screen = open(ann);
        TextView content = screen.findViewById(R.id.group_manage_notice_content);
        // With no announcement, the content view shows the empty placeholder string.
        assertEquals(screen.getString(R.string.group_announcement_empty), content.getText().toString());
        click(screen.findViewById(R.id.group_manage_notice_edit));
        input(dialog()).setText("Meet at 9");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("published", () -> content.getText().toString().equals("Meet at 9"));
        click(screen.findViewById(R.id.group_manage_notice_edit));
        // The edit dialog opens filled with the current announcement, so editing replaces it
        // rather than adding a second one.
        assertEquals("Meet at 9", input(dialog()).getText().toString());
        input(dialog()).setText("Meet at 10");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("edited", () -> content.getText().toString().equals("Meet at 10"));

        // Opening as bob replaces the stored session. For a member with an unread announcement,
        // the screen pops up a dialog showing its text.
        GroupManageActivity member = open(bob);
        waitUntil("unread popup", () -> dialog() != null && dialog().isShowing()
                && texts(dialog().getWindow().getDecorView()).contains("Meet at 10"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the popup hides the unread marker, and the server then reports is_read "1"
        // for BOB.
        waitUntil("read", () -> member.findViewById(R.id.group_manage_notice_read).getVisibility() == View.GONE);
        assertEquals("1", new JSONObject(call("group/announcement/get", "group_id", GROUP, "user_id", BOB)).getString("is_read"));

        // Switches the session back to Ann before acting on her still-open screen, because opening
        // as bob replaced it.
        storeSession(ann);
        click(screen.findViewById(R.id.group_manage_notice_delete));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("deleted", () -> content.getText().toString().equals(screen.getString(R.string.group_announcement_empty)));
        // After deletion the server reports exists "0", and the content view shows the empty
        // placeholder again.
        assertEquals("0", new JSONObject(call("group/announcement/get", "group_id", GROUP, "user_id", ANN)).getString("exists"));
    }

    @Test
    public void groupChatBackgroundIsSetAndCleared() throws Exception {
        // The background is set by Bob, a plain member, so this setting is not limited to admins.
        GroupManageActivity screen = open(bob);
        TextView status = screen.findViewById(R.id.group_manage_background_value);
        assertEquals(screen.getString(R.string.chat_background_status_empty), status.getText().toString());
        click(screen.findViewById(R.id.group_manage_background_row));
        // In the background dialog, option 0 picks an image and option 1 clears it. The status
        // label is checked right after each step, with no waiting.
        choose(dialog(), 0);
        deliverPick(screen, picked());
        assertEquals(screen.getString(R.string.chat_background_status_set), status.getText().toString());
        click(screen.findViewById(R.id.group_manage_background_row));
        choose(dialog(), 1);
        assertEquals(screen.getString(R.string.chat_background_status_empty), status.getText().toString());
    }

    @Test
    public void memberLeavesAndOwnerDissolves() throws Exception {
        GroupManageActivity member = open(bob);
        click(member.findViewById(R.id.group_manage_exit));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A successful exit finishes the screen and shows the exit toast, and the server drops BOB
        // from members.
        waitUntil("left", member::isFinishing);
        assertEquals(member.getString(R.string.group_manage_exit_success), toast());
        assertFalse(group().getString("members").contains(BOB));

        GroupManageActivity owner = open(ann);
        click(owner.findViewById(R.id.group_manage_dissolve));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("dissolved", owner::isFinishing);
        assertEquals(owner.getString(R.string.group_manage_dissolve_success), toast());
        // After dissolving, Ann's group list is exactly the empty JSON array, so the group is gone
        // for the owner too.
        assertTrue(call("group/get_group_list", "user_id", ANN).equals("[]"));
    }

    @Test
    public void plainMemberSeesNoAdminControlsAndIsRefused() throws Exception {
        // Cy is a plain member: controls meant for admins are disabled, and controls meant only
        // for the owner are hidden.
        GroupManageActivity screen = open(cy);
        waitUntil("Bob's name", () -> row(screen, "Bob") != null);
        assertFalse(screen.findViewById(R.id.group_manage_avatar_button).isEnabled());
        assertFalse(screen.findViewById(R.id.group_manage_add).isEnabled());
        assertFalse(screen.findViewById(R.id.group_manage_admin_row).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.group_manage_approval_row).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.group_manage_mute_all_row).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.group_manage_notice_edit).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.group_manage_dissolve).getVisibility());
        assertEquals(View.GONE, row(screen, "Bob").findViewById(R.id.group_member_remove).getVisibility());
        // Renaming is blocked on the client, with the owner-only toast, and no dialog opens.
        screen.findViewById(R.id.group_manage_name).performLongClick();
        settle();
        assertEquals(screen.getString(R.string.group_manage_owner_only), toast());
        // A false return means the long click was not handled, so no mute menu opens for a plain
        // member.
        assertFalse(row(screen, "Bob").performLongClick());

        // Cy is removed on the server while the screen stays open. The later exit request is then
        // refused with the server's "not in group" text, and the screen does not finish.
        call("group/remove_member", "group_id", GROUP, "owner_id", ANN, "member_tel", CY);
        click(screen.findViewById(R.id.group_manage_exit));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("refused", () -> "not in group".equals(toast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void adminIsRefusedOwnerOnlyActionsAndProtectedMembers() throws Exception {
        // Makes both Bob and Cy admins, so Cy becomes an admin that Bob cannot remove.
        call("group/set_admins", "group_id", GROUP, "owner_id", ANN, "admins", BOB + "\u3001" + CY);
        GroupManageActivity screen = open(bob);
        assertTrue(screen.findViewById(R.id.group_manage_add).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.group_manage_approval_row).getVisibility());
        // As an admin, Bob can add members and switch approval, but the avatar, the admin picker
        // and dissolving stay with the owner.
        assertFalse(screen.findViewById(R.id.group_manage_avatar_button).isEnabled());
        assertFalse(screen.findViewById(R.id.group_manage_admin_row).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.group_manage_dissolve).getVisibility());
        assertEquals(View.GONE, row(screen, "Ann").findViewById(R.id.group_member_remove).getVisibility());
        row(screen, "Bob").performLongClick();
        settle();
        // Muting oneself and muting the owner are refused on the client, each with its own toast.
        assertEquals(screen.getString(R.string.group_member_mute_self_blocked), toast());
        row(screen, "Ann").performLongClick();
        settle();
        assertEquals(screen.getString(R.string.group_member_mute_owner_blocked), toast());
        // The remove button does show on Cy's row, but the server answers "no permission" and Cy
        // stays in members.
        click(row(screen, "Cy").findViewById(R.id.group_member_remove));
        waitUntil("refused", () -> "no permission".equals(toast()));
        assertTrue(group().getString("members").contains(CY));
    }

    @Test
    public void memberWhoLeftSinceTheLastVisitIsNotListed() throws Exception {
        // The first visit as ann sees Cy, and that screen is finished before Cy leaves.
        open(ann).finish();
        call("group/exit_group", "group_id", GROUP, "user_id", CY);
        // Started directly rather than through open, because open waits for Cy's row, which must
        // not appear now.
        GroupManageActivity screen = start(GroupManageActivity.class,
                new Intent(app(), GroupManageActivity.class).putExtra("group_id", GROUP));
        // Cy must not show up by name or by phone number, while Bob's row proves the list did
        // load.
        waitUntil("Cy gone", () -> row(screen, "Bob") != null && row(screen, "Cy") == null && row(screen, CY) == null);
    }

    @Test
    public void blankNameAndAnnouncementAreRefused() throws Exception {
        GroupManageActivity screen = open(ann);
        screen.findViewById(R.id.group_manage_name).performLongClick();
        settle();
        // A name made only of spaces is refused with error_input, and the stored name stays
        // "Team".
        input(dialog()).setText("  ");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.error_input), toast());
        click(screen.findViewById(R.id.group_manage_notice_edit));
        // A blank announcement is refused with the announcement hint as the toast, and nothing is
        // stored, so exists stays "0".
        input(dialog()).setText(" ");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.group_announcement_hint), toast());
        assertEquals("Team", group().getString("group_name"));
        assertEquals("0", new JSONObject(call("group/announcement/get", "group_id", GROUP, "user_id", ANN)).getString("exists"));
    }

    @Test
    public void refusedSwitchTurnsBack() throws Exception {
        // Bob is an admin when the screen opens, so the approval switch is shown to him.
        call("group/set_admins", "group_id", GROUP, "owner_id", ANN, "admins", BOB);
        GroupManageActivity screen = open(bob);
        // Admin rights are taken away behind the open screen, so the server refuses the switch
        // change.
        call("group/set_admins", "group_id", GROUP, "owner_id", ANN, "admins", "");
        android.widget.CompoundButton approval = screen.findViewById(R.id.group_manage_approval_switch);
        click(approval);
        // The refusal shows the generic network error toast, the switch turns back to unchecked,
        // and receive stays "0".
        waitUntil("refused", () -> screen.getString(R.string.error_network).equals(toast()));
        assertFalse(approval.isChecked());
        assertEquals("0", group().getString("receive"));
    }
}
