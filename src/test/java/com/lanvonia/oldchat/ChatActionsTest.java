/*
 * Drives a ChatActivity under Robolectric against the test server of AppTestBase and checks what
 * long-press actions on messages and the toolbar menu of an open chat do. Each case runs in the
 * same order: annAndBob registers both users and stores Ann's session; messages are placed either
 * on the server with bobSends or straight into the local MessageStore with stored; openChat builds
 * the activity from intent extras and waits for the first pull. The case then acts through the
 * helpers (longPress, pick, confirm, chooseMenu, touch) and reads the outcome from shown text,
 * toasts and server answers. The chatScreen field holds the controller of the chat opened last, so
 * leaveChat can take that activity down before the next open.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.adapter.MessageAdapter;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;
import app.message.MessageStore;
import app.net.WsManager;
import app.recycler.BaseViewHolder;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.ImagePreviewActivity;
import com.lanvonia.oldchat.ui.widget.ZoomImageView;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

/** What a user does with the messages and the menu of an open chat (jobs 31-46). */
public class ChatActionsTest extends AppTestBase {
    /**
     * PAIR is the id of the one-to-one conversation: Ann's tel, an underscore, then Bob's tel,
     * with Ann's always first. bobSends, serverMessages, stored and the isMuted checks all use
     * this id, while openChat is handed Bob's tel.
     */
    static final String ANN = "13800000001", BOB = "13800000002", PAIR = ANN + "_" + BOB;
    /**
     * Each call to openChat replaces this controller, so only the most recent chat can be driven
     * or left. An earlier screen stays alive unless leaveChat ran first.
     */
    ActivityController<ChatActivity> chatScreen;

    /** Ann (logged in) and Bob, friends unless told otherwise. */
    void annAndBob(boolean friends) throws Exception {
        UserProfile ann = registerUser(ANN, "Ann");
        registerUser(BOB, "Bob");
        if (friends) makeFriends(ANN, BOB);
        storeSession(ann);
    }

    /**
     * Runs the service through create and startCommand, then blocks until WsManager.instance
     * reports a connection. Cases that expect pushed messages call it after annAndBob and before
     * Bob sends, so the pushes are not missed.
     */
    static void connectSocket() throws Exception {
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("chat socket", () -> WsManager.instance.connected);
    }

    /** Opens a chat as a conversation row does, and waits for the first pull. */
    public ChatActivity openChat(String id, String name, boolean group) throws Exception {
        // The extras mirror a conversation row. target_id repeats the id, so a one-to-one chat is
        // opened with the peer's tel (BOB) and not with PAIR, and a group chat with its group id.
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("conversation_id", id)
                .putExtra("conversation_name", name).putExtra("is_group", group).putExtra("target_id", id);
        // setup() takes the activity through create, start and resume. Assigning current points
        // the base-class helpers at this screen.
        chatScreen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        current = chatScreen.get();
        settle();
        return chatScreen.get();
    }

    /** Leaves the open chat, as the back button does. */
    void leaveChat() {
        // Calling finish before pause, stop and destroy makes the teardown run as it does on back.
        // The next openChat then builds a fresh activity that loads from the store and the server
        // again.
        chatScreen.get().finish();
        chatScreen.pause().stop().destroy();
    }

    ChatActivity openChatWithBob() throws Exception {
        return openChat(BOB, "Bob", false);
    }

    /** Bob sends a message to Ann; returns its server id. */
    static long bobSends(String type, String content, String mediaUrl) throws Exception {
        // Posts straight to message/send, bypassing Ann's app, as a one-to-one message ("is_group"
        // "0") from Bob to Ann. The "id" of the answer is the server id that the peer-recall case
        // passes to message/revoke.
        return new JSONObject(call("message/send", "conversation_id", PAIR, "sender_tel", BOB, "sender_name", "Bob",
                "receiver_id", ANN, "is_group", "0", "message_type", type, "content", content, "media_url", mediaUrl)).getLong("id");
    }

    /** The messages of Ann and Bob that the server holds. */
    static JSONArray serverMessages() throws Exception {
        // A since_id of "0" pulls the whole conversation. Cases count the array's length to see
        // whether a send reached the server.
        return new JSONArray(call("message/pull", "conversation_id", PAIR, "is_group", "0", "since_id", "0"));
    }

    /** Stores a file as an upload of the server, as the sender's app did; returns its URL. */
    String upload(String name, byte[] bytes) throws Exception {
        // A multipart form with a single part named "file", sent as application/octet-stream. The
        // answer's data.url is then used as the media URL of a message, so the app later downloads
        // these exact bytes.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        String answer = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "message/upload_media").post(body).build())
                .execute().body().string();
        return new JSONObject(answer).getJSONObject("data").getString("url");
    }

    /**
     * Writes an 8×8 ARGB bitmap as a PNG at quality 100 into the cache and reads the bytes back.
     * This gives a real image that image views can decode, and the same bytes serve as the
     * expected gallery content.
     */
    static byte[] png() throws Exception {
        File file = new File(app().getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    static AlertDialog latestDialog() {
        // The cast assumes the newest dialog is a support AlertDialog; any other dialog type ends
        // the case with a ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog menu) {
        List<String> out = new ArrayList<>();
        // Each label is String.valueOf of the adapter item at that position, so the list matches
        // the menu's strings only while the items are plain strings.
        for (int i = 0; i < menu.getListView().getCount(); i++) out.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
        return out;
    }

    static void pick(AlertDialog menu, String label) throws Exception {
        // Looks the label up among the current items; if it is missing, the failure message lists
        // what the menu did offer. The click passes a null view with the position as id, then
        // settles so the action's effects are visible.
        int i = items(menu).indexOf(label);
        if (i < 0) fail("no menu item " + label + " in " + items(menu));
        menu.getListView().performItemClick(null, i, i);
        settle();
    }

    static void confirm() throws Exception {
        // Presses the positive button of the newest dialog. Callers either wait or assert straight
        // after, depending on whether the action goes to the network.
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static Menu toolbarMenu(ChatActivity chat) {
        // Reads the menu of the chat's own Toolbar (R.id.chat_toolbar), since that is where the
        // chat places its items.
        return ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu();
    }

    static void chooseMenu(ChatActivity chat, int id) throws Exception {
        // performIdentifierAction must return true, so a missing or unhandled item fails the case
        // here.
        assertTrue(toolbarMenu(chat).performIdentifierAction(id, 0));
        settle();
    }

    static void longPress(View view) throws Exception {
        // performLongClick must report the event as consumed; a row without a long-click handler
        // fails at this point.
        assertTrue(view.performLongClick());
        settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Stores a message of this chat as an earlier session left it. */
    static void stored(boolean mine, long serverId, long ageMillis, String type, String content, int status) {
        ChatMessage m = new ChatMessage();
        m.conversationId = PAIR;
        m.conversationName = "Bob";
        m.senderTel = mine ? ANN : BOB;
        m.senderName = mine ? "Ann" : "Bob";
        m.receiverId = mine ? BOB : ANN;
        m.serverId = serverId;
        m.timestamp = System.currentTimeMillis() - ageMillis;
        m.messageType = type;
        m.content = content;
        m.self = mine;
        m.isRead = true;
        m.status = status;
        new MessageStore(app()).insertMessage(m);
    }

    /** Hands the view a touch event with one pointer per x, y pair. */
    static void touch(View view, long downTime, int action, float... xy) {
        // xy is read as flat x, y pairs, so an odd trailing value is dropped by the integer
        // division. For example, 30, 70, 290, 330 gives pointer 0 at (30, 70) and pointer 1 at
        // (290, 330).
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so the first pair is always id 0, even in an event
            // that follows a lift of pointer 0.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event and down times are both downTime, and the meta state, buttons, device, edge
        // flags, source and flags are all zero, with a precision of 1. A POINTER_DOWN or
        // POINTER_UP action must already carry its pointer index in the action bits.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, action, pointers.length, pointers, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    // ---- jobs

    @Test
    public void recallOwnMessageWithinTwoMinutes() throws Exception {
        annAndBob(true);
        ChatActivity chat = openChatWithBob();
        type(chat, R.id.chat_input, "oops");
        click(chat.findViewById(R.id.chat_send));
        // The server count is the proof that the send went out. The settle afterwards lets the row
        // show its sent state before the long press.
        waitUntil("sent", () -> serverMessages().length() == 1);
        settle();
        longPress(row(chat, "oops").findViewById(R.id.message_text));
        pick(latestDialog(), chat.getString(R.string.message_action_revoke));
        // On the server the message stays but its type changes to "revoke", and the chat replaces
        // the text with the self-recall notice.
        waitUntil("recalled", () -> shown(chat).contains(chat.getString(R.string.message_recalled_self)));
        assertFalse(shown(chat).contains("oops"));
        assertEquals("revoke", serverMessages().getJSONObject(0).getString("message_type"));
    }

    @Test
    public void groupOwnerRecallsAMembersMessage() throws Exception {
        annAndBob(true);
        // Ann owns group g1 and Bob is a member; Bob's message is posted to the group before Ann
        // opens it.
        call("group/add_group", "group_id", "g1", "group_name", "Club", "owner_id", ANN, "members", BOB);
        call("message/send", "sender_tel", BOB, "sender_name", "Bob", "receiver_id", "g1", "is_group", "1",
                "message_type", "text", "content", "off topic");
        start(MainActivity.class);
        settle();
        ChatActivity chat = openChat("g1", "Club", true);
        waitUntil("shown", () -> shown(chat).contains("off topic"));
        longPress(row(chat, "off topic").findViewById(R.id.message_text));
        pick(latestDialog(), chat.getString(R.string.message_action_revoke));
        waitUntil("recalled", () -> shown(chat).contains(chat.getString(R.string.message_recalled_member, "Bob")));
        assertFalse(shown(chat).contains("off topic"));
        // Pulls the group as Bob to show that the owner's recall changed the stored message for
        // other members, not only in Ann's view.
        JSONObject held = new JSONArray(call("message/pull", "user_tel", BOB, "conversation_id", "g1", "is_group", "1", "since_id", "0")).getJSONObject(0);
        assertEquals("revoke", held.getString("message_type"));
    }

    @Test
    public void copyTextToTheClipboard() throws Exception {
        annAndBob(true);
        bobSends("text", "call me at 5", "");
        ChatActivity chat = openChatWithBob();
        longPress(row(chat, "call me at 5").findViewById(R.id.message_text));
        pick(latestDialog(), chat.getString(R.string.message_action_copy));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip must hold exactly the message text, and the copy is
        // acknowledged with a toast.
        assertEquals("call me at 5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.message_copy_done), toast());
    }

    @Test
    public void saveReceivedImageToPictures() throws Exception {
        annAndBob(true);
        byte[] picture = png();
        bobSends("image", "", upload("cat.png", picture));
        ChatActivity chat = openChatWithBob();
        // The first picture inserted into the media store; its stream is kept in memory.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The shadow resolver hands out this stream for the URI ending in "1", so the case relies
        // on the first image insert getting id 1. Comparing the stream with the uploaded bytes
        // shows that the file is copied unchanged rather than re-encoded.
        shadowOf(chat.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        // The image row carries no text, so it is found by empty content.
        longPress(row(chat, "").findViewById(R.id.message_image));
        pick(latestDialog(), chat.getString(R.string.message_action_save));
        waitUntil("saved", () -> chat.getString(R.string.message_save_done).equals(toast()));
        assertArrayEquals(picture, gallery.toByteArray());
        ContentValues saved = shadowOf(chat.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/OldChat", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // A copy that fails midway is removed from the gallery, not published.
        Uri second = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
        // This stream throws on every write, so the second save, which gets the URI ending in "2",
        // fails during its first write.
        shadowOf(chat.getContentResolver()).registerOutputStream(second, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        longPress(row(chat, "").findViewById(R.id.message_image));
        pick(latestDialog(), chat.getString(R.string.message_action_save));
        waitUntil("save failed", () -> chat.getString(R.string.message_save_failed).equals(toast()));
        // The failed entry is deleted by its URI, and the number of update statements stays at one
        // across both saves.
        assertEquals(second, shadowOf(chat.getContentResolver()).getDeleteStatements().get(0).getUri());
        assertEquals(1, shadowOf(chat.getContentResolver()).getUpdateStatements().size());
    }

    @Test
    public void downloadFileIntoDownloadsFolder() throws Exception {
        annAndBob(true);
        byte[] report = "quarterly numbers".getBytes(StandardCharsets.UTF_8);
        // The content holds a "[File]" prefix before the name; the row and the confirm dialog show
        // the name alone, and the download lands under Downloads/oldchat with that name.
        bobSends("file", "[File]report.txt", upload("report.txt", report));
        bobSends("file", "[File]notes/", upload("notes", report));
        ChatActivity chat = openChatWithBob();
        click(row(chat, "report.txt").findViewById(R.id.message_file));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("report.txt"));
        confirm();
        waitUntil("downloaded", () -> chat.getString(R.string.message_file_download_done).equals(toast()));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "oldchat/report.txt");
        assertEquals("quarterly numbers", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // A name that ends in a separator keeps no part of it: the file is saved as "file".
        click(row(chat, "notes/").findViewById(R.id.message_file));
        confirm();
        waitUntil("downloaded", () -> new File(saved.getParentFile(), "file").length() == report.length);
        assertFalse(new File(saved.getParentFile(), "notes").exists());
    }

    @Test
    public void tapVideoOpensAPlayer() throws Exception {
        annAndBob(true);
        String url = upload("clip.mp4", new byte[] {0, 0, 0, 24});
        bobSends("video", "", url);
        bobSends("text", "see you", "");
        ChatActivity chat = openChatWithBob();
        View video = row(chat, chat.getString(R.string.message_video_tag));
        click(video.findViewById(R.id.message_text));
        Intent player = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse(url), player.getData());
        assertEquals("video/*", player.getType());

        // The video's row, recycled for the text, plays nothing when the text is tapped.
        RecyclerView list = chat.messageList;
        ((MessageAdapter) list.getAdapter()).onBindViewHolder((BaseViewHolder) list.getChildViewHolder(video),
                list.getChildAdapterPosition(row(chat, "see you")));
        assertEquals("see you", ((TextView) video.findViewById(R.id.message_text)).getText().toString());
        click(video.findViewById(R.id.message_text));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void tapImageShowsItFullScreenUntilTappedAgain() throws Exception {
        annAndBob(true);
        String url = upload("cat.png", png());
        bobSends("image", "", url);
        ChatActivity chat = openChatWithBob();
        click(row(chat, "").findViewById(R.id.message_image));
        ImagePreviewActivity preview = startNext(ImagePreviewActivity.class);
        assertEquals(url, preview.getIntent().getStringExtra(ImagePreviewActivity.EXTRA_URL));
        // The preview loads the image asynchronously, so the case waits for a drawable before
        // sending touches.
        waitUntil("image shown", () -> preview.imageView.getDrawable() != null);

        // A pinch zooms in; once one finger lifts, the other drags on from where it is.
        ZoomImageView image = preview.imageView;
        long down = android.os.SystemClock.uptimeMillis();
        // Pinch trace: pointers start at (60, 100) and (260, 300), about 283 px apart, then spread
        // to about 368 px and then 424 px, so the scale rises by about 1.5 times and must end
        // above minScale.
        touch(image, down, MotionEvent.ACTION_DOWN, 60, 100);
        touch(image, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 100, 260, 300);
        touch(image, down, MotionEvent.ACTION_MOVE, 30, 70, 290, 330);
        touch(image, down, MotionEvent.ACTION_MOVE, 10, 50, 310, 350);
        // A POINTER_UP with no index bits lifts pointer index 0, leaving the finger that was last
        // at (310, 350).
        touch(image, down, MotionEvent.ACTION_POINTER_UP, 10, 50, 310, 350);
        assertTrue(image.scale > image.minScale);
        float[] before = new float[9], after = new float[9];
        image.matrix.getValues(before);
        // The remaining finger moves by one pixel to (311, 351). The translation may shift by at
        // most 2 px, so the drag must continue from the finger's current spot and not jump toward
        // where the lifted pointer was.
        touch(image, down, MotionEvent.ACTION_MOVE, 311, 351);
        image.matrix.getValues(after);
        assertEquals(before[Matrix.MTRANS_X], after[Matrix.MTRANS_X], 2f);
        assertEquals(before[Matrix.MTRANS_Y], after[Matrix.MTRANS_Y], 2f);
        touch(image, down, MotionEvent.ACTION_UP, 311, 351);
        // Runs a second of delayed main-looper work, so the tap below starts a fresh gesture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        long now = android.os.SystemClock.uptimeMillis();
        // A single tap at (20, 20), with down and up 50 ms apart, must close the preview once
        // delayed work has run.
        preview.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        preview.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void resendFailedMessageAfterBecomingFriends() throws Exception {
        annAndBob(false);
        ChatActivity chat = openChatWithBob();
        type(chat, R.id.chat_input, "hi again");
        click(chat.findViewById(R.id.chat_send));
        // Without friendship the server refuses the send, the need-friend toast appears, and the
        // row keeps a visible failed marker.
        waitUntil("refused", () -> chat.getString(R.string.message_need_friend).equals(toast()));
        settle();
        View failed = row(chat, "hi again").findViewById(R.id.message_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        makeFriends(ANN, BOB);
        // Tapping the failed marker resends the same text. Once the server holds it, the status
        // view is gone.
        click(failed);
        waitUntil("resent", () -> serverMessages().length() == 1);
        settle();
        assertEquals(View.GONE, row(chat, "hi again").findViewById(R.id.message_status).getVisibility());
        assertEquals("hi again", serverMessages().getJSONObject(0).getString("content"));
    }

    @Test
    public void loadOlderMessagesFromTheTopRow() throws Exception {
        annAndBob(true);
        for (int i = 1; i <= 25; i++) bobSends("text", "note " + i, "");
        // The first open pulls all 25 messages into the store; leaving and reopening then shows
        // only the newest page from the store, so "note 5" is absent.
        openChatWithBob();
        leaveChat();
        ChatActivity chat = openChatWithBob();
        // The newline after the number marks the end of a row's text in shown, so "note 1\n" is
        // not satisfied by "note 10" to "note 19".
        assertFalse(shown(chat).contains("note 5\n"));
        chat.messageList.scrollToPosition(0);
        settle();
        View loadMore = row(chat, chat.getString(R.string.chat_load_more));
        // The top row offers to load more. After one load every older message is shown, and the
        // row disappears because nothing older remains.
        click(loadMore);
        chat.messageList.scrollToPosition(0);
        settle();
        assertTrue(shown(chat), shown(chat).contains("note 1\n"));
        assertFalse(shown(chat).contains(chat.getString(R.string.chat_load_more)));
    }

    @Test
    public void unreadTipOnOpeningAndNewMessageTipWhileReadingHistory() throws Exception {
        annAndBob(true);
        connectSocket();
        for (int i = 1; i <= 25; i++) bobSends("text", "unread " + i, "");
        MessageStore store = new MessageStore(app());
        // With the socket connected, the 25 messages arrive by push and are counted unread in the
        // store before the chat opens, so the tip shows 25.
        waitUntil("stored", () -> store.getUnreadCount(PAIR, false) == 25);
        ChatActivity chat = openChatWithBob();
        TextView unreadTip = chat.findViewById(R.id.chat_unread_tip);
        assertEquals(chat.getString(R.string.chat_unread_tip_count, 25), unreadTip.getText().toString());
        bobSends("text", "at the bottom", "");
        waitUntil("shown", () -> shown(chat).contains("at the bottom"));
        // A message that arrives while the list is at the bottom is simply shown; the new-message
        // tip stays hidden.
        assertEquals(View.GONE, chat.newMessageTip.getVisibility());

        // The first unread message is on an older page: the tip loads it.
        click(unreadTip);
        assertEquals(View.GONE, unreadTip.getVisibility());
        assertTrue(shown(chat), shown(chat).contains("unread 1\n"));
        bobSends("text", "are you there?", "");
        // While the reader is up in history, a new message raises the new-message tip instead of
        // scrolling. Tapping the tip hides it and brings the message into view.
        waitUntil("tip", () -> chat.newMessageTip.getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.chat_new_message), chat.newMessageTip.getText().toString());
        click(chat.newMessageTip);
        assertEquals(View.GONE, chat.newMessageTip.getVisibility());
        assertTrue(shown(chat), shown(chat).contains("are you there?"));
    }

    @Test
    public void tapAvatarOpensTheSendersDetail() throws Exception {
        annAndBob(true);
        bobSends("text", "it's me", "");
        ChatActivity chat = openChatWithBob();
        click(row(chat, "it's me").findViewById(R.id.message_avatar));
        UserDetailActivity detail = startNext(UserDetailActivity.class);
        // The avatar opens the sender's detail, keyed by "user_tel", and the detail screen shows
        // Bob's name once settled.
        assertEquals(BOB, detail.getIntent().getStringExtra("user_tel"));
        settle();
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Bob"));
    }

    @Test
    public void groupMenuOpensGroupSettings() throws Exception {
        annAndBob(true);
        call("group/add_group", "group_id", "g1", "group_name", "Hikers", "owner_id", ANN, "members", BOB);
        ChatActivity chat = openChat("g1", "Hikers", true);
        chooseMenu(chat, R.id.menu_group_manage);
        GroupManageActivity manage = startNext(GroupManageActivity.class);
        // The group settings screen gets the id as "group_id" and shows the group's name after
        // loading.
        assertEquals("g1", manage.getIntent().getStringExtra("group_id"));
        settle();
        assertTrue(texts(manage.getWindow().getDecorView()).contains("Hikers"));
    }

    @Test
    public void clearChatEmptiesTheHistory() throws Exception {
        annAndBob(true);
        bobSends("text", "old news", "");
        ChatActivity chat = openChatWithBob();
        assertTrue(shown(chat).contains("old news"));
        chooseMenu(chat, R.id.menu_clear_chat);
        confirm();
        // The toast appears straight after confirming. Reopening the chat still shows nothing, so
        // the local history was cleared and not only the list on screen.
        assertEquals(chat.getString(R.string.chat_clear_done), toast());
        assertFalse(shown(chat).contains("old news"));
        leaveChat();
        assertFalse(shown(openChatWithBob()).contains("old news"));
    }

    @Test
    public void muteAndUnmuteChat() throws Exception {
        annAndBob(true);
        ChatActivity chat = openChatWithBob();
        chooseMenu(chat, R.id.menu_mute_chat);
        // Muting is checked through ApiClient.isMuted with the PAIR id and group false. The menu
        // title flips to the unmute string while muted and back afterwards.
        assertTrue(ApiClient.isMuted(chat, PAIR, false));
        assertEquals(chat.getString(R.string.chat_mute_off), toolbarMenu(chat).findItem(R.id.menu_mute_chat).getTitle().toString());
        chooseMenu(chat, R.id.menu_mute_chat);
        assertFalse(ApiClient.isMuted(chat, PAIR, false));
        assertEquals(chat.getString(R.string.chat_mute_on), toolbarMenu(chat).findItem(R.id.menu_mute_chat).getTitle().toString());

        // A group chat is muted from its settings.
        call("group/add_group", "group_id", "g1", "group_name", "Hikers", "owner_id", ANN, "members", BOB);
        // Group chats have no mute item in their own menu, so the group settings switch mutes the
        // group by its group id.
        chooseMenu(openChat("g1", "Hikers", true), R.id.menu_group_manage);
        GroupManageActivity manage = startNext(GroupManageActivity.class);
        settle();
        click(manage.muteSwitch);
        assertTrue(manage.muteSwitch.isChecked());
        assertTrue(ApiClient.isMuted(manage, "g1", true));
        click(manage.muteSwitch);
        assertFalse(ApiClient.isMuted(manage, "g1", true));
    }

    @Test
    public void deleteFriendFromChatMenu() throws Exception {
        annAndBob(true);
        ChatActivity chat = openChatWithBob();
        chooseMenu(chat, R.id.menu_delete_friend);
        confirm();
        // Confirming deletes the friendship and closes the chat. Both friend lists on the server
        // end up empty, so the removal applies to both sides.
        waitUntil("deleted", () -> chat.isFinishing());
        assertEquals(chat.getString(R.string.chat_delete_friend_done), toast());
        assertEquals(0, new JSONArray(call("user/get_friend_list", "user_tel", ANN)).length());
        assertEquals(0, new JSONArray(call("user/get_friend_list", "user_tel", BOB)).length());
    }

    @Test
    public void setAndClearChatBackground() throws Exception {
        annAndBob(true);
        ChatActivity chat = openChatWithBob();
        chooseMenu(chat, R.id.menu_chat_background);
        // With no background set, the menu offers only "set".
        assertEquals(List.of(chat.getString(R.string.chat_background_set)), items(latestDialog()));
        pick(latestDialog(), chat.getString(R.string.chat_background_set));
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        File picture = new File(app().getCacheDir(), "wall.png");
        Files.write(picture.toPath(), png());
        // The picker returns a file URI of a real PNG; the background view becomes visible, and
        // the menu then also offers "clear".
        shadowOf(chat).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        assertEquals(chat.getString(R.string.chat_background_set_success), toast());
        assertEquals(View.VISIBLE, chat.backgroundView.getVisibility());

        chooseMenu(chat, R.id.menu_chat_background);
        pick(latestDialog(), chat.getString(R.string.chat_background_clear));
        assertEquals(chat.getString(R.string.chat_background_clear_success), toast());
        assertEquals(View.GONE, chat.backgroundView.getVisibility());

        chooseMenu(chat, R.id.menu_chat_background);
        pick(latestDialog(), chat.getString(R.string.chat_background_set));
        picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A URI to a file that does not exist gives the failure toast and leaves the background
        // hidden.
        shadowOf(chat).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture + ".gone"))));
        assertEquals(chat.getString(R.string.chat_background_set_failed), toast());
        assertEquals(View.GONE, chat.backgroundView.getVisibility());
    }

    @Test
    public void noticeChatIsReadOnly() throws Exception {
        annAndBob(true);
        server.notice(ANN, "Maintenance tonight");
        // "system_notice" is the conversation id for service notices. Once the notice is shown,
        // the input is disabled with a read-only hint, send and plus are hidden, and the toolbar
        // menu is empty.
        ChatActivity chat = openChat("system_notice", "", false);
        waitUntil("notice", () -> shown(chat).contains("Maintenance tonight"));
        assertFalse(chat.inputEdit.isEnabled());
        assertEquals(chat.getString(R.string.notice_service_readonly), chat.inputEdit.getHint().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_send).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_plus).getVisibility());
        assertEquals(0, toolbarMenu(chat).size());
    }

    // ---- rules and error paths

    @Test
    public void recallOnlyOwnMessagesWithinTwoMinutes() throws Exception {
        annAndBob(true);
        // Bob's fresh message, Ann's three-minute-old message, and Ann's fresh message with server
        // id 3, which the server does not hold.
        stored(false, 1, 1000, "text", "bob's word", 1);
        stored(true, 2, 180000, "text", "said long ago", 1);
        stored(true, 3, 1000, "text", "lost on the server", 1);
        ChatActivity chat = openChatWithBob();
        // Taken before message 4 is stored: its timestamp is about now minus 110000 ms, so it
        // turns two minutes old about 10 s after this mark.
        long twoMinutesFromNow = System.currentTimeMillis() + 10000;
        stored(true, 4, 110000, "text", "said just now", 1);
        // Pausing and resuming makes the chat reload from the store, so the message stored after
        // opening becomes a row.
        chatScreen.pause().resume();
        settle();
        String copy = chat.getString(R.string.message_action_copy), reply = chat.getString(R.string.message_action_reply);
        String recall = chat.getString(R.string.message_action_revoke);
        // Offered while the message is younger than two minutes, refused when tapped after that.
        longPress(row(chat, "said just now").findViewById(R.id.message_text));
        AlertDialog menu = latestDialog();
        assertEquals(List.of(copy, reply, recall), items(menu));
        // Sleeps until 500 ms past the two-minute mark. The menu offered recall earlier, but
        // picking it now must be refused with the timeout toast, and the text stays.
        Thread.sleep(Math.max(0, twoMinutesFromNow + 500 - System.currentTimeMillis()));
        pick(menu, recall);
        assertEquals(chat.getString(R.string.message_recall_timeout), toast());
        assertTrue(shown(chat).contains("said just now"));

        longPress(row(chat, "bob's word").findViewById(R.id.message_text));
        // Bob's message and Ann's old message get no recall item; only copy and reply remain.
        assertEquals(List.of(copy, reply), items(latestDialog()));
        longPress(row(chat, "said long ago").findViewById(R.id.message_text));
        assertEquals(List.of(copy, reply), items(latestDialog()));

        longPress(row(chat, "lost on the server").findViewById(R.id.message_text));
        // The recall is offered because the message is young and Ann's, but the server refuses an
        // id it does not hold, so the failure toast appears and the text stays.
        pick(latestDialog(), recall);
        waitUntil("refused", () -> chat.getString(R.string.message_recall_failed).equals(toast()));
        assertTrue(shown(chat).contains("lost on the server"));
    }

    @Test
    public void peerRecallReplacesTheMessageInTheOpenChat() throws Exception {
        annAndBob(true);
        connectSocket();
        long id = bobSends("text", "wrong chat, sorry", "");
        ChatActivity chat = openChatWithBob();
        assertTrue(shown(chat).contains("wrong chat, sorry"));
        // Bob revokes on the server; the push must replace the text in the already open chat with
        // the peer-recall notice.
        call("message/revoke", "message_id", String.valueOf(id), "user_tel", BOB);
        waitUntil("recalled", () -> shown(chat).contains(chat.getString(R.string.message_recalled_other)));
        assertFalse(shown(chat).contains("wrong chat, sorry"));
    }

    @Test
    public void failedRedPacketIsNotResent() throws Exception {
        annAndBob(true);
        // Sent in an earlier session that ended before the answer came: marked failed on opening.
        stored(true, 0, 60000, "red_packet", "{\"title\":\"lucky\",\"total_amount\":5,\"total_count\":1}", 0);
        ChatActivity chat = openChatWithBob();
        View failed = row(chat, "lucky").findViewById(R.id.message_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        // Tapping the failed marker is refused with a toast and the marker stays. The server holds
        // no message, and Ann's oldCoins balance is still 1000, so no red packet was sent or
        // charged.
        click(failed);
        assertEquals(chat.getString(R.string.red_packet_resend_not_allowed), toast());
        assertEquals(View.VISIBLE, row(chat, "lucky").findViewById(R.id.message_failed).getVisibility());
        assertEquals(0, serverMessages().length());
        assertEquals(1000, new JSONObject(call("user/get_user_info", "user_tel", ANN)).getInt("oldCoins"));
    }

    @Test
    public void fileDownloadFailuresLeaveNothingBehind() throws Exception {
        annAndBob(true);
        // The first URL points to a missing server file; the second message has no URL at all.
        bobSends("file", "[File]gone.pdf", server.baseUrl() + "files/missing.pdf");
        bobSends("file", "[File]nowhere.txt", "");
        ChatActivity chat = openChatWithBob();
        click(row(chat, "gone.pdf").findViewById(R.id.message_file));
        confirm();
        waitUntil("failed", () -> chat.getString(R.string.message_file_download_failed).equals(toast()));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "oldchat");
        // After the failed download, no file by that name is left in the folder.
        assertFalse(new File(folder, "gone.pdf").exists());

        // Clearing earlier toasts lets the next assert see only what this click shows.
        ShadowToast.reset();
        Object dialogBefore = ShadowDialog.getLatestDialog();
        click(row(chat, "nowhere.txt").findViewById(R.id.message_file));
        assertEquals(chat.getString(R.string.message_file_download_failed), toast());
        // The same dialog is still the newest one, so an empty URL fails with a toast at once,
        // without a confirm dialog.
        assertTrue(dialogBefore == ShadowDialog.getLatestDialog());
    }

    @Test
    public void chatMenuOffersOnlyWhatTheChatAllows() throws Exception {
        annAndBob(true);
        // Opening a chat with Ann's own tel gives the memo chat: its own title, delete-friend
        // hidden, mute still offered.
        ChatActivity memo = openChat(ANN, "", false);
        assertEquals(memo.getString(R.string.self_memo_title), memo.getSupportActionBar().getTitle().toString());
        assertFalse(toolbarMenu(memo).findItem(R.id.menu_delete_friend).isVisible());
        assertTrue(toolbarMenu(memo).findItem(R.id.menu_mute_chat).isVisible());

        call("group/add_group", "group_id", "g1", "group_name", "Hikers", "owner_id", ANN, "members", BOB);
        Menu group = toolbarMenu(openChat("g1", "Hikers", true));
        // In a group chat, delete-friend and mute are absent from the menu altogether (null, not
        // merely hidden), while group settings is present.
        assertNull(group.findItem(R.id.menu_delete_friend));
        assertNull(group.findItem(R.id.menu_mute_chat));
        assertNotNull(group.findItem(R.id.menu_group_manage));
    }
}
