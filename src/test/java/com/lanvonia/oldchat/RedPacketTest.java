/*
 * Drives the chat's red-packet feature end to end against the test server: sending from the chat's
 * plus menu, opening packets others sent, viewing details and refusing bad input. Each test first
 * builds Ann, Bob and the group g1 through server calls, then stores Ann's session and opens a
 * ChatActivity. Some tests place packets straight on the server so the chat has to pull them.
 * Results are checked on the server (messages, balances from user/get_user_info) and in the UI
 * (bubbles, toasts, started activities). Ann's balance starts at 1000 coins, which is why the
 * expected balances are 991, 1025, 1000 and 1002.
 */
package com.lanvonia.oldchat;

import static com.lanvonia.oldchat.ChatSendTest.latestDialog;
import static com.lanvonia.oldchat.ChatSendTest.lastServerMessage;
import static com.lanvonia.oldchat.ChatSendTest.serverMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.chat.model.UserProfile;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.RedPacketDetailActivity;

/**
 * The fields are set by annAndBobInGroup, which every test calls first.
 */
public class RedPacketTest extends AppTestBase {
    UserProfile ann, bob;
    /**
     * Conversation id of Ann and Bob's one-to-one chat: Ann's phone, an underscore, then Bob's
     * phone.
     */
    String pair;

    /**
     * Registers both users and makes them friends before creating the group, with Ann as owner and
     * Bob as the only other member.
     */
    void annAndBobInGroup() throws Exception {
        ann = registerUser("13800000001", "Ann");
        bob = registerUser("13800000002", "Bob");
        pair = ann.phone + "_" + bob.phone;
        makeFriends(ann.phone, bob.phone);
        call("group/add_group", "group_id", "g1", "group_name", "Friends", "owner_id", ann.phone, "members", bob.phone);
    }

    /**
     * Reads the balance from the server rather than from the app, so it shows what the server
     * actually charged or credited.
     */
    static int coins(UserProfile user) throws Exception {
        return new JSONObject(call("user/get_user_info", "user_tel", user.phone)).getInt("oldCoins");
    }

    /** Opens the red-packet dialog of the chat and fills it in. */
    static AlertDialog fillRedPacket(ChatActivity chat, String title, String amount, String count) throws Exception {
        // The red-packet action is only reached through the plus panel, so both clicks are needed
        // in this order.
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_red_packet));
        AlertDialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.red_packet_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.red_packet_amount)).setText(amount);
        ((TextView) dialog.findViewById(R.id.red_packet_count)).setText(count);
        // The dialog is returned unconfirmed, so a caller can check its rows or pick a picture
        // before pressing the positive button.
        return dialog;
    }

    /**
     * A red-packet message's content is itself a JSON string, so it is parsed a second time to
     * reach packet_id.
     */
    static String packetId(JSONObject message) throws Exception {
        return new JSONObject(message.getString("content")).getString("packet_id");
    }

    @Test
    public void sendRedPacketWithPictureToGroup() throws Exception {
        annAndBobInGroup();
        storeSession(ann);
        ChatActivity chat = openChat("g1", "Friends", true);
        AlertDialog dialog = fillRedPacket(chat, "Lucky", "9", "3");
        // In a group chat the share-count row is shown; amountAndShareChecksRefuseBadPackets
        // checks that it is hidden in a one-to-one chat.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.red_packet_count_row).getVisibility());
        click(dialog.findViewById(R.id.red_packet_image_pick));
        // Hands a PNG back to the chat as the picker's result; the preview check below shows the
        // dialog got it.
        ChatSendTest.deliverPick(chat, 3005, ChatSendTest.pngFile("cover.png"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.red_packet_image_preview).getVisibility());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits for exactly one message in g1 on the server, then lets pending UI work finish
        // before reading it back.
        waitUntil("sent", () -> serverMessages("g1", true).length() == 1);
        settle();
        JSONObject content = new JSONObject(lastServerMessage("g1", true).getString("content"));
        assertEquals(9, content.getInt("total_amount"));
        assertEquals(3, content.getInt("total_count"));
        assertTrue(content.toString(), content.getString("image_url").contains("files/"));
        // 1000 starting coins minus the 9 sent leaves 991.
        assertEquals(991, coins(ann));
        View bubble = row(chat, "Lucky").findViewById(R.id.message_text);
        // The bubble text joins the title, the total and the share count from the message.
        assertEquals("[Red packet] Lucky 9 coins 3 shares", ((TextView) bubble).getText().toString());
    }

    @Test
    public void openSomeonesRedPacket() throws Exception {
        annAndBobInGroup();
        // Posted on the server as Bob with no count, so Ann only sees it after the chat pulls new
        // messages.
        call("red_packet/send", "conversation_id", pair, "sender_tel", bob.phone, "sender_name", "Bob",
                "receiver_id", ann.phone, "is_group", "0", "title", "For you", "amount", "25");
        storeSession(ann);
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        waitUntil("pulled", () -> texts(chat.messageList).contains("For you"));
        click(row(chat, "For you").findViewById(R.id.message_text));
        AlertDialog confirm = latestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(chat.getString(R.string.red_packet_open_tip)));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the open tip credits the whole 25 coins to Ann (1000 + 25 = 1025), then the
        // detail screen starts.
        waitUntil("opened", () -> "You received 25 coins".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1025, coins(ann));
        RedPacketDetailActivity detail = startNext(RedPacketDetailActivity.class);
        waitUntil("detail", () -> texts(detail.getWindow().getDecorView()).contains("For you"));
    }

    @Test
    public void ownRedPacketOpensItsDetails() throws Exception {
        annAndBobInGroup();
        // Ann sends 10 coins in 2 shares, and Bob claims one of them before Ann opens the chat.
        String id = packetId(new JSONObject(call("red_packet/send", "conversation_id", "g1", "sender_tel", ann.phone,
                "sender_name", "Ann", "receiver_id", "g1", "is_group", "1", "title", "Party", "amount", "10", "count", "2")));
        call("red_packet/open", "packet_id", id, "user_tel", bob.phone);
        storeSession(ann);
        ChatActivity chat = openChat("g1", "Friends", true);
        waitUntil("pulled", () -> texts(chat.messageList).contains("Party"));
        // Tapping one's own packet goes straight to the details, with no confirm dialog as in
        // openSomeonesRedPacket.
        click(row(chat, "Party").findViewById(R.id.message_text));
        RedPacketDetailActivity detail = startNext(RedPacketDetailActivity.class);
        waitUntil("detail", () -> texts(detail.getWindow().getDecorView()).contains("Bob"));
        String shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Party\n" + detail.getString(R.string.red_packet_status_open)));
        // Bob's claim took 5 of the 10 coins and 1 of the 2 shares, and the detail text lists
        // totals and claims on separate lines.
        assertTrue(shown, shown.contains("Total: 10 coins\nShares: 2\nClaimed: 5 coins\nClaimed shares: 1"));
        assertTrue(shown, shown.contains("Bob") && shown.contains("5 coins"));
    }

    @Test
    public void amountAndShareChecksRefuseBadPackets() throws Exception {
        annAndBobInGroup();
        storeSession(ann);
        ChatActivity single = openChat(bob.phone, "Bob", false);
        // In a one-to-one chat the count row is hidden, and an empty amount is refused before
        // anything is sent.
        AlertDialog dialog = fillRedPacket(single, "", "", "");
        assertEquals(View.GONE, dialog.findViewById(R.id.red_packet_count_row).getVisibility());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(single.getString(R.string.red_packet_amount_invalid), ShadowToast.getTextOfLatestToast());

        ChatActivity group = openChat("g1", "Friends", true);
        // A count of 0 is refused by its own check.
        click(fillRedPacket(group, "", "5", "0").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(group.getString(R.string.red_packet_count_invalid), ShadowToast.getTextOfLatestToast());
        // 2 coins across 3 shares is refused as too small, since each share would get less than
        // one coin.
        click(fillRedPacket(group, "", "2", "3").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(group.getString(R.string.red_packet_amount_too_small), ShadowToast.getTextOfLatestToast());
        settle();
        // None of the refused packets reached the server and no coins were taken.
        assertEquals(0, serverMessages("g1", true).length());
        assertEquals(0, serverMessages(pair, false).length());
        assertEquals(1000, coins(ann));
    }

    @Test
    public void packetBeyondTheBalanceIsRefusedByTheServer() throws Exception {
        annAndBobInGroup();
        storeSession(ann);
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        // 5000 coins exceeds Ann's 1000, so the client lets this one through and the server
        // refuses it.
        click(fillRedPacket(chat, "Too much", "5000", "").getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("refused", () -> chat.getString(R.string.red_packet_insufficient).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // The refused packet stays in the chat as a row marked failed, while the server stores no
        // message and leaves the balance alone.
        assertEquals(View.VISIBLE, row(chat, "Too much").findViewById(R.id.message_failed).getVisibility());
        assertEquals(0, serverMessages(pair, false).length());
        assertEquals(1000, coins(ann));
    }

    @Test
    public void claimedAndEmptyPacketsSayWhyAndShowTheDetails() throws Exception {
        annAndBobInGroup();
        // Cid is added so that another member can claim the one-share packet before Ann.
        UserProfile cid = registerUser("13800000003", "Cid");
        call("group/add_member", "group_id", "g1", "owner_id", ann.phone, "members", cid.phone);
        String taken = packetId(new JSONObject(call("red_packet/send", "conversation_id", "g1", "sender_tel", bob.phone,
                "sender_name", "Bob", "receiver_id", "g1", "is_group", "1", "title", "Taken", "amount", "4", "count", "1")));
        // Cid takes the only share of "Taken", so Ann later finds it empty.
        call("red_packet/open", "packet_id", taken, "user_tel", cid.phone);
        String mine = packetId(new JSONObject(call("red_packet/send", "conversation_id", "g1", "sender_tel", bob.phone,
                "sender_name", "Bob", "receiver_id", "g1", "is_group", "1", "title", "Twice", "amount", "4", "count", "2")));
        // Ann claims one share of "Twice" (4 coins in 2 shares gives her 2), so opening it again
        // reports it as already claimed.
        call("red_packet/open", "packet_id", mine, "user_tel", ann.phone);
        storeSession(ann);
        ChatActivity chat = openChat("g1", "Friends", true);
        waitUntil("pulled", () -> texts(chat.messageList).contains("Twice"));

        click(row(chat, "Taken").findViewById(R.id.message_text));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("empty", () -> chat.getString(R.string.red_packet_empty).equals(ShadowToast.getTextOfLatestToast()));
        // Even when nothing is left, the chat opens the detail screen for that packet.
        assertEquals(taken, shadowOf(chat).getNextStartedActivity().getStringExtra("packet_id"));

        click(row(chat, "Twice").findViewById(R.id.message_text));
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("claimed", () -> chat.getString(R.string.red_packet_already_claimed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mine, shadowOf(chat).getNextStartedActivity().getStringExtra("packet_id"));
        // Only the earlier claim of "Twice" changed the balance: 1000 + 2 = 1002.
        assertEquals(1002, coins(ann));
    }
}
