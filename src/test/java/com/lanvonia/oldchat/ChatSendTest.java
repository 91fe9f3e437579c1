/*
 * Drives ChatActivity under Robolectric against the server reached through the call helper. Each
 * test builds its users and friendships on the server, stores a session, opens the chat screen and
 * acts through its views. It then checks two things: what the server stored, read back through
 * message/pull, and the rows the message list binds. The fields ann, bob and pair belong to one
 * test and are filled by annAndBob, which must run before anything reads them. Sends are
 * asynchronous, so checks poll with waitUntil and run settle before inspecting bound rows.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.emoji.images.ImageFiles;
import app.net.ApiResponse;
import app.net.WsManager;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.ChatActivity;

public class ChatSendTest extends AppTestBase {
    /**
     * Null until annAndBob runs; each test sets them again.
     */
    UserProfile ann, bob;
    /**
     * The one-to-one conversation id is ann's phone, an underscore, then bob's phone. Tests pass
     * the same pair whether ann or bob sends, so the id depends on which profile is ann, not on
     * who sends.
     */
    String pair;

    /**
     * The session is always ann's, so every screen a test opens acts as ann. With friends false
     * the pair stays strangers, which the refusal test relies on.
     */
    void annAndBob(boolean friends) throws Exception {
        ann = registerUser("13800000001", "Ann");
        bob = registerUser("13800000002", "Bob");
        pair = ann.phone + "_" + bob.phone;
        if (friends) makeFriends(ann.phone, bob.phone);
        storeSession(ann);
    }

    ChatActivity annChatsWithBob() throws Exception {
        // The last openChat argument false marks a one-to-one chat rather than a group.
        annAndBob(true);
        return openChat(bob.phone, "Bob", false);
    }

    /** Ann (owner), Bob and Cid in group g1. */
    ChatActivity annOpensGroup() throws Exception {
        annAndBob(true);
        registerUser("13800000003", "Cid");
        call("group/add_group", "group_id", "g1", "group_name", "Friends", "owner_id", ann.phone,
                "members", bob.phone + "\u3001" + "13800000003");
        return openChat("g1", "Friends", true);
    }

    static JSONArray serverMessages(String conv, boolean group) throws Exception {
        // since_id 0 pulls the whole history, so length() counts every stored message in the
        // conversation, not just new ones.
        return new JSONArray(call("message/pull", "conversation_id", conv, "is_group", group ? "1" : "0", "since_id", "0"));
    }

    static JSONObject lastServerMessage(String conv, boolean group) throws Exception {
        // Takes the final element of the pull as the latest message. An empty history gives index
        // -1, and getJSONObject then throws a JSONException, so callers first wait for at least
        // one message.
        JSONArray all = serverMessages(conv, group);
        return all.getJSONObject(all.length() - 1);
    }

    static String send(UserProfile from, String conv, String to, boolean group, String content) throws Exception {
        // Posts straight to the server as another client would, bypassing the screen. It returns
        // the raw response body, which tapOnQuoteJumpsToTheQuotedMessage parses for the stored id.
        return call("message/send", "conversation_id", conv, "sender_tel", from.phone, "sender_name", from.userName,
                "receiver_id", to, "is_group", group ? "1" : "0", "message_type", "text", "content", content);
    }

    /** Whether a visible bubble has exactly this text. */
    static boolean bubbleShown(ChatActivity chat, String text) {
        // Only children currently attached to the RecyclerView are walked, so a message scrolled
        // out of view counts as not shown.
        RecyclerView list = chat.messageList;
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.message_text);
            // isShown also requires every ancestor to be visible. The exact equality keeps a
            // bubble that merely contains the text, such as a quoting reply, from matching.
            if (bubble != null && bubble.isShown() && text.equals(((TextView) bubble).getText().toString())) return true;
        }
        return false;
    }

    static void typeKeys(ChatActivity chat, String keys) {
        EditText input = chat.inputEdit;
        // getSelectionStart is -1 when the field has no selection, so the clamp inserts at index
        // 0. Editing the Editable in place fires the field's TextWatchers as real typing would,
        // which opens the @ picker.
        input.getText().insert(Math.max(0, input.getSelectionStart()), keys);
    }

    static AlertDialog latestDialog() {
        // Returns null when no dialog was shown yet. A dialog of another class makes the cast
        // throw.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(AlertDialog menu, String label) throws Exception {
        // Menu items are matched by their String.valueOf form. The click goes through
        // performItemClick with a null view, then settle lets the chosen action run; an unknown
        // label fails the test.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (label.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                menu.getListView().performItemClick(null, i, i);
                settle();
                return;
            }
        }
        fail("no menu item " + label);
    }

    /** A small picture written into the app's cache, as a picker would hand over. */
    static Uri pngFile(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        // A 64x48 bitmap filled with one colour, saved as PNG. The quality 100 does not change PNG
        // output. The same name overwrites the previous file in the cache directory.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri dataFile(String name, int size) throws Exception {
        File file = new File(app().getCacheDir(), name);
        byte[] bytes = new byte[size];
        // Byte values wrap every 256: index 255 holds -1 and index 256 holds 0 again. A size of 0
        // yields an empty file, which the refusal test uses.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** Answers the picker the screen started last with this file. */
    static void deliverPick(Activity activity, int requestCode, Uri uri) throws Exception {
        // Takes the next started-for-result intent from the shadow's queue and checks its request
        // code. The codes are 3001 for image, 3002 for a custom sticker, 3003 for file and 3006
        // for video. It then answers RESULT_OK with the uri as data.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    static View emojiCell(ChatActivity chat, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so callers
        // scroll to it and settle first or this throws NullPointerException.
        return chat.emojiList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.emoji_image);
    }

    /** Uploads a picture as Bob's client would; returns its url. */
    String uploadPng() throws Exception {
        Uri png = pngFile("sticker.png");
        // Uploads through the same endpoint the app uses for message media, so the url is one the
        // server serves back. The url is read from the response's data object.
        ApiResponse uploaded = ApiClient.uploadFile(app(), png, "message/upload_media", null);
        return uploaded.getDataObject().getString("url");
    }

    static void touch(View view, int action, float y) {
        // Down time and event time are both 0 and x is fixed at 10. Only y varies: tests press at
        // 300 and move to 100 to swipe up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /**
     * Both the send button and the IME send action post the typed text. The input is cleared after
     * a send, and an acknowledged row hides message_status.
     */
    @Test
    public void sendTextByButtonAndByImeAction() throws Exception {
        ChatActivity chat = annChatsWithBob();
        type(chat, R.id.chat_input, "hello bob");
        click(chat.findViewById(R.id.chat_send));
        // The send is asynchronous, so the test polls the server until the first message is
        // stored.
        waitUntil("sent", () -> serverMessages(pair, false).length() == 1);
        assertEquals("hello bob", lastServerMessage(pair, false).getString("content"));
        assertEquals("", chat.inputEdit.getText().toString());

        type(chat, R.id.chat_input, "second");
        chat.inputEdit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitUntil("sent by IME", () -> serverMessages(pair, false).length() == 2);
        // settle lets the adapter bind the acknowledged state before the row's status view is
        // read.
        settle();
        assertEquals("second", lastServerMessage(pair, false).getString("content"));
        assertTrue(shown(chat), shown(chat).contains("hello bob") && shown(chat).contains("second"));
        assertEquals(View.GONE, row(chat, "second").findViewById(R.id.message_status).getVisibility());
    }

    /**
     * Pins the 12-second send timeout on the main looper clock. An acknowledged message stays
     * unmarked past 13 seconds, while an unanswered one is marked failed between 11 and 12
     * seconds.
     */
    @Test
    public void unansweredSendIsMarkedFailedAfterTwelveSeconds() throws Exception {
        ChatActivity chat = annChatsWithBob();
        type(chat, R.id.chat_input, "answered");
        click(chat.findViewById(R.id.chat_send));
        // status 1 is taken as the server having acknowledged the first message.
        waitUntil("acknowledged", () -> chat.messages.get(0).status == 1);
        // Idling past the timeout shows that the timer does not mark an already acknowledged send
        // as failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(View.GONE, row(chat, "answered").findViewById(R.id.message_status).getVisibility());
        // Port 0 binds any free port. The socket is never accepted or read, so a request sent
        // there gets no reply. SERVER_URL is static, so every later request in this test goes to
        // that port.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiClient.SERVER_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            type(chat, R.id.chat_input, "anyone there");
            chat.findViewById(R.id.chat_send).performClick();
            // The sequence 11 seconds hidden, then visible one second later, places the failure
            // mark in the twelfth second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals(View.GONE, row(chat, "anyone there").findViewById(R.id.message_failed).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, row(chat, "anyone there").findViewById(R.id.message_failed).getVisibility());
        }
    }

    /**
     * Two refusals: a send to a non-friend shows message_need_friend, and a send into a group
     * whose owner enabled mute-all shows chat_group_muted. In both cases the row is marked failed
     * and the server stores nothing.
     */
    @Test
    public void sendsRefusedByTheServerAreMarkedFailedWithTheReason() throws Exception {
        annAndBob(false);
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        type(chat, R.id.chat_input, "hi stranger");
        click(chat.findViewById(R.id.chat_send));
        waitUntil("refused", () -> chat.getString(R.string.message_need_friend).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(View.VISIBLE, row(chat, "hi stranger").findViewById(R.id.message_failed).getVisibility());
        // Zero stored messages shows the refused send was not kept server-side.
        assertEquals(0, serverMessages(pair, false).length());

        call("group/add_group", "group_id", "g2", "group_name", "Quiet", "owner_id", bob.phone, "members", ann.phone);
        // Bob owns g2 and turns mute-all on with his own user_id, so ann is muted as a plain
        // member.
        call("group/set_mute_all", "group_id", "g2", "user_id", bob.phone, "enabled", "1");
        ChatActivity group = openChat("g2", "Quiet", true);
        type(group, R.id.chat_input, "may I speak");
        click(group.findViewById(R.id.chat_send));
        waitUntil("muted", () -> group.getString(R.string.chat_group_muted).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(View.VISIBLE, row(group, "may I speak").findViewById(R.id.message_failed).getVisibility());
        assertEquals(0, serverMessages("g2", true).length());
    }

    @Test
    public void replyQuotesTheMessage() throws Exception {
        annAndBob(true);
        send(bob, pair, ann.phone, false, "lunch at noon?");
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        waitUntil("pulled", () -> shown(chat).contains("lunch at noon?"));
        row(chat, "lunch at noon?").findViewById(R.id.message_text).performLongClick();
        settle();
        pick(latestDialog(), chat.getString(R.string.message_action_reply));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_reply_bar).getVisibility());
        assertTrue(texts(chat.findViewById(R.id.chat_reply_bar)).contains("lunch at noon? @Bob"));
        type(chat, R.id.chat_input, "sure");
        click(chat.findViewById(R.id.chat_send));
        waitUntil("sent", () -> serverMessages(pair, false).length() == 2);
        settle();
        String content = lastServerMessage(pair, false).getString("content");
        // Only the wrapper and the trailing text are checked here. The quote's inner form, with
        // id, sender and preview, is the one built by hand in the next test.
        assertTrue(content, content.startsWith("[reply]") && content.endsWith("[/reply]\nsure"));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_reply_bar).getVisibility());
        View mine = row(chat, "sure");
        // The quote view renders as "sender: preview", for example "Bob: lunch at noon?".
        assertEquals("Bob: lunch at noon?", texts(mine.findViewById(R.id.message_reply)).trim());
        assertEquals("sure", ((TextView) mine.findViewById(R.id.message_text)).getText().toString());
    }

    /**
     * The 20 fillers push the quoted message out of view. The reply is built by hand from the id
     * the server returned for the first send.
     */
    @Test
    public void tapOnQuoteJumpsToTheQuotedMessage() throws Exception {
        annAndBob(true);
        long first = new JSONObject(send(bob, pair, ann.phone, false, "the plan")).getLong("id");
        for (int i = 0; i < 20; i++) send(bob, pair, ann.phone, false, "filler " + i);
        send(bob, pair, ann.phone, false, "[reply]{\"id\":" + first + ",\"sender\":\"Bob\",\"preview\":\"the plan\"}[/reply]\nas I said");
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        waitUntil("pulled", () -> shown(chat).contains("as I said"));
        settle();
        // Confirms the quoted bubble is off screen before the tap, so the later assertion proves
        // the list scrolled to it.
        assertFalse(bubbleShown(chat, "the plan"));
        click(row(chat, "as I said").findViewById(R.id.message_reply));
        settle();
        assertTrue(shown(chat), bubbleShown(chat, "the plan"));
    }

    @Test
    public void mentionMembersByAtAndByAvatarLongPress() throws Exception {
        ChatActivity chat = annOpensGroup();
        send(bob, "g1", "g1", true, "morning");
        // No socket runs in this test, so the message Bob sent after the chat opened is fetched
        // explicitly.
        chat.pullNewMessages();
        waitUntil("pulled", () -> shown(chat).contains("morning"));
        typeKeys(chat, "hi @");
        waitUntil("picker", () -> latestDialog() != null && latestDialog().isShowing());
        pick(latestDialog(), bob.phone);
        assertEquals("hi @" + bob.phone + " ", chat.inputEdit.getText().toString());
        row(chat, "morning").findViewById(R.id.message_avatar).performLongClick();
        assertEquals("hi @" + bob.phone + " @Bob ", chat.inputEdit.getText().toString());
        click(chat.findViewById(R.id.chat_send));
        // Two messages in g1: Bob's "morning" and the one just sent.
        waitUntil("sent", () -> serverMessages("g1", true).length() == 2);
        assertEquals("hi @" + bob.phone + " @Bob", lastServerMessage("g1", true).getString("content"));
    }

    /**
     * startCommand(0, 1) starts WsService, which connects the WsManager singleton. A message
     * stored after that reaches the open chat without any pull call.
     */
    @Test
    public void messagePushedByTheSocketShowsInTheOpenChat() throws Exception {
        ChatActivity chat = annChatsWithBob();
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("connected", () -> WsManager.instance.connected);
        send(bob, pair, ann.phone, false, "pushed hello");
        waitUntil("shown", () -> shown(chat).contains("pushed hello"));
    }

    /**
     * The image action asks for a pick with code 3001. The server stores type image with a
     * media_url under files/, and ApiClient.extractThumbnailUrl finds a thumbnail url inside the
     * content.
     */
    @Test
    public void sendImage() throws Exception {
        ChatActivity chat = annChatsWithBob();
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_image));
        deliverPick(chat, 3001, pngFile("photo.png"));
        waitUntil("sent", () -> serverMessages(pair, false).length() == 1);
        JSONObject sent = lastServerMessage(pair, false);
        assertEquals("image", sent.getString("message_type"));
        assertTrue(sent.toString(), sent.getString("media_url").contains("files/"));
        assertTrue(sent.toString(), ApiClient.extractThumbnailUrl(sent.getString("content")).contains("files/"));
        settle();
        // The newest row is the last attached child, and its image view must be visible.
        assertEquals(View.VISIBLE, chat.messageList.getChildAt(chat.messageList.getChildCount() - 1).findViewById(R.id.message_image).getVisibility());
    }

    /**
     * The 5000-byte file is only checked by extension on the server, with media_url ending .mp4.
     * The row shows the message_video_tag text.
     */
    @Test
    public void sendVideo() throws Exception {
        ChatActivity chat = annChatsWithBob();
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_video));
        deliverPick(chat, 3006, dataFile("clip.mp4", 5000));
        waitUntil("sent", () -> serverMessages(pair, false).length() == 1);
        JSONObject sent = lastServerMessage(pair, false);
        assertEquals("video", sent.getString("message_type"));
        assertTrue(sent.toString(), sent.getString("media_url").endsWith(".mp4"));
        settle();
        assertTrue(shown(chat), shown(chat).contains(chat.getString(R.string.message_video_tag)));
    }

    /**
     * The TextWatcher records every text fileUploadText takes, so intermediate progress states
     * survive for the assertion. The 300000-byte file must report both "… 0%" and "… 100%". The
     * stored content is the file name, and the upload bar is hidden once done.
     */
    @Test
    public void sendFileShowsUploadProgress() throws Exception {
        ChatActivity chat = annChatsWithBob();
        List<String> progress = new ArrayList<>();
        chat.fileUploadText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_file));
        deliverPick(chat, 3003, dataFile("notes.txt", 300000));
        waitUntil("sent", () -> serverMessages(pair, false).length() == 1);
        settle();
        JSONObject sent = lastServerMessage(pair, false);
        assertEquals("file", sent.getString("message_type"));
        assertEquals("notes.txt", sent.getString("content"));
        // The expected lines contain a literal ellipsis character and a percent sign, so the
        // progress format must match exactly.
        assertTrue(progress.toString(), progress.contains("Uploading notes.txt… 0%") && progress.contains("Uploading notes.txt… 100%"));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_file_upload_bar).getVisibility());
        assertTrue(shown(chat), shown(chat).contains("notes.txt"));
    }

    /**
     * The permission is granted before the press so recording starts on ACTION_DOWN, with the hold
     * button reading "Release to send (0s)". Releasing in place sends a voice message whose
     * content is "[Voice]" plus the seconds and a quote mark, here 1, and whose media_url ends
     * .3gp.
     */
    @Test
    public void recordAndSendVoiceMessage() throws Exception {
        ChatActivity chat = annChatsWithBob();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(chat.findViewById(R.id.chat_toggle_voice));
        View hold = chat.findViewById(R.id.chat_voice_hold);
        assertEquals(View.VISIBLE, hold.getVisibility());
        touch(hold, MotionEvent.ACTION_DOWN, 300);
        assertEquals("Release to send (0s)", ((TextView) hold).getText().toString());
        // the recorder is a shadow that writes nothing: the clip is written here
        Files.write(chat.voiceFile.toPath(), new byte[2000]);
        touch(hold, MotionEvent.ACTION_UP, 300);
        waitUntil("sent", () -> serverMessages(pair, false).length() == 1);
        JSONObject sent = lastServerMessage(pair, false);
        assertEquals("voice", sent.getString("message_type"));
        assertEquals("[Voice]1\"", sent.getString("content"));
        assertTrue(sent.getString("media_url").endsWith(".3gp"));
        settle();
        assertTrue(shown(chat), shown(chat).contains("1\""));
    }

    /**
     * The voice message is stored with its own media_url. ShadowMediaPlayer must know that data
     * source, here with a 3000 ms duration, or the player cannot prepare it. Tapping starts the
     * icon animation and playback. Idling 4 seconds, past the 3-second clip, ends playback and
     * swaps the icon for a drawable that is no longer an AnimationDrawable.
     */
    @Test
    public void tapVoiceBubblePlaysIt() throws Exception {
        annAndBob(true);
        String url = new JSONObject(call("message/send", "conversation_id", pair, "sender_tel", bob.phone, "receiver_id", ann.phone,
                "is_group", "0", "message_type", "voice", "content", "[Voice]3\"", "media_url", server.baseUrl() + "files/v.3gp")).getString("media_url");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        waitUntil("pulled", () -> shown(chat).contains("3\""));
        View voice = row(chat, "3\"").findViewById(R.id.message_voice);
        click(voice);
        ImageView icon = voice.findViewById(R.id.message_voice_icon);
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        assertTrue(chat.adapter.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);
    }

    /**
     * The sticker panel opens from the plus menu. Position 0 is the first built-in sticker;
     * tapping it sends an emoji message with a .png media_url and closes the panel.
     */
    @Test
    public void tapStickerSendsIt() throws Exception {
        ChatActivity chat = annChatsWithBob();
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_emoji));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_emoji_panel).getVisibility());
        click(emojiCell(chat, 0));
        waitUntil("sent", () -> serverMessages(pair, false).length() == 1);
        JSONObject sent = lastServerMessage(pair, false);
        assertEquals("emoji", sent.getString("message_type"));
        assertTrue(sent.getString("media_url").endsWith(".png"));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_emoji_panel).getVisibility());
    }

    /**
     * Custom stickers can be added, reordered and deleted. The add cell sits one past the last
     * item, opens a 3002 pick and stores a file named with the emoji_custom_ prefix. A move chosen
     * from the long-press menu is done by dragging, and the new order persists across reopening. A
     * confirmed delete removes the file and restores the original count.
     */
    @Test
    public void addMoveAndDeleteOwnStickers() throws Exception {
        ChatActivity chat = annChatsWithBob();
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_emoji));
        // items holds only stickers, so its size is also the adapter position of the add cell
        // after them.
        int builtIn = chat.emojiAdapter.items.size();
        chat.emojiList.scrollToPosition(builtIn);
        settle();
        click(emojiCell(chat, builtIn));
        deliverPick(chat, 3002, pngFile("mine.png"));
        assertEquals(builtIn + 1, chat.emojiAdapter.items.size());
        File mine = null;
        for (Object item : chat.emojiAdapter.items) {
            // Items are File objects; the added one is found by its name prefix.
            if (((File) item).getName().startsWith("emoji_custom_")) mine = (File) item;
        }
        assertTrue(mine.exists());

        chat.emojiList.scrollToPosition(0);
        settle();
        File first = (File) chat.emojiAdapter.items.get(0);
        emojiCell(chat, 0).performLongClick();
        settle();
        pick(latestDialog(), chat.getString(R.string.emoji_action_move));
        View cell = chat.emojiList.findViewHolderForAdapterPosition(0).itemView;
        // The drag starts at the centre of cell 0.
        float y = cell.getTop() + cell.getHeight() / 2f;
        float x = cell.getLeft() + cell.getWidth() / 2f;
        chat.emojiList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 0.15 cell widths each total 1.5 widths. With a 100 px cell, x ends 150 px
        // right of cell 0's centre, inside the next cell. settle after each step lets the drag
        // handler react before the next event.
        for (int step = 1; step <= 10; step++) {
            chat.emojiList.dispatchTouchEvent(MotionEvent.obtain(0, 10 * step, MotionEvent.ACTION_MOVE, x + step * cell.getWidth() * 0.15f, y, 0));
            settle();
        }
        chat.emojiList.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x + cell.getWidth() * 1.5f, y, 0));
        settle();
        // The dragged sticker moved one slot, from index 0 to 1.
        assertEquals(first, chat.emojiAdapter.items.get(1));
        chat.finish();
        ChatActivity again = openChat(bob.phone, "Bob", false);
        // A fresh screen reading the same order shows the move was saved, not just held in the
        // adapter.
        assertEquals(first, again.emojiAdapter.items.get(1));

        click(again.findViewById(R.id.chat_plus));
        click(again.findViewById(R.id.chat_action_emoji));
        // indexOf relies on File equality, which compares paths, so the saved reference still
        // matches the reloaded item.
        int at = again.emojiAdapter.items.indexOf(mine);
        again.emojiList.scrollToPosition(at);
        settle();
        emojiCell(again, at).performLongClick();
        settle();
        pick(latestDialog(), again.getString(R.string.emoji_action_delete));
        // The delete asks for confirmation; the positive button performs it.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(again.getString(R.string.emoji_delete_done), ShadowToast.getTextOfLatestToast());
        assertFalse(mine.exists());
        assertEquals(builtIn, again.emojiAdapter.items.size());
    }

    /**
     * Bob's sticker is a real uploaded file so ann's client can download it. The long-press action
     * add_emoji copies it into ann's stickers, and a reopened screen lists one more item.
     */
    @Test
    public void addReceivedStickerToOwnStickers() throws Exception {
        annAndBob(true);
        String url = uploadPng();
        call("message/send", "conversation_id", pair, "sender_tel", bob.phone, "receiver_id", ann.phone,
                "is_group", "0", "message_type", "emoji", "content", "[Sticker]", "media_url", url);
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        // Waits until more than one row is attached before picking the last one.
        waitUntil("pulled", () -> chat.messageList.getChildCount() > 1);
        // the sticker's download into the cache must end before rows are bound again
        waitUntil("cached", () -> !ImageFiles.activeDownloads.contains(url));
        View last = chat.messageList.getChildAt(chat.messageList.getChildCount() - 1);
        last.findViewById(R.id.message_image).performLongClick();
        settle();
        int before = chat.emojiAdapter.items.size();
        pick(latestDialog(), chat.getString(R.string.message_action_add_emoji));
        waitUntil("added", () -> chat.getString(R.string.chat_emoji_add_success).equals(ShadowToast.getTextOfLatestToast()));
        chat.finish();
        ChatActivity again = openChat(bob.phone, "Bob", false);
        assertEquals(before + 1, again.emojiAdapter.items.size());
    }

    /**
     * Closing the reply bar drops the pending quote, so the next send is stored as the bare text.
     */
    @Test
    public void closedReplyBarSendsPlainText() throws Exception {
        annAndBob(true);
        send(bob, pair, ann.phone, false, "left early");
        ChatActivity chat = openChat(bob.phone, "Bob", false);
        waitUntil("pulled", () -> shown(chat).contains("left early"));
        row(chat, "left early").findViewById(R.id.message_text).performLongClick();
        settle();
        pick(latestDialog(), chat.getString(R.string.message_action_reply));
        click(chat.findViewById(R.id.chat_reply_close));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_reply_bar).getVisibility());
        type(chat, R.id.chat_input, "plain");
        click(chat.findViewById(R.id.chat_send));
        waitUntil("sent", () -> serverMessages(pair, false).length() == 2);
        assertEquals("plain", lastServerMessage(pair, false).getString("content"));
    }

    @Test
    public void onlyWholeMentionsOfMeRaiseTheMentionTip() throws Exception {
        ChatActivity chat = annOpensGroup();
        for (int i = 0; i < 15; i++) send(bob, "g1", "g1", true, "chatter " + i);
        chat.pullNewMessages();
        waitUntil("pulled", () -> shown(chat).contains("chatter 14"));
        chat.messageList.scrollToPosition(0);
        settle();
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("connected", () -> WsManager.instance.connected);
        View tip = chat.findViewById(R.id.chat_mention_tip);
        send(bob, "g1", "g1", true, "@Annie and @Ann, hello");
        // 16 is the 15 chatter messages plus the pushed one. Waiting for it ensures the tip check
        // runs after the message was handled.
        waitUntil("received", () -> chat.messages.size() == 16);
        assertEquals(View.GONE, tip.getVisibility());
        send(bob, "g1", "g1", true, "hey @Ann");
        waitUntil("tip", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.chat_mention_tip), ((TextView) tip).getText().toString());
        send(bob, "g1", "g1", true, "@all meeting now");
        // After two qualifying mentions the tip text switches to the counted form.
        waitUntil("count", () -> "2 mentions of you".equals(((TextView) tip).getText().toString()));
        click(tip);
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(shown(chat), bubbleShown(chat, "@all meeting now"));
    }

    /**
     * Without RECORD_AUDIO a press only requests the permission, with code 4001, and creates no
     * recorder, so release sends nothing. With permission, moving from y 300 to 100 shows the
     * cancel label. Releasing there deletes the clip, restores the hold label and stores nothing.
     */
    @Test
    public void voiceClipIsDroppedOnSwipeUpAndNotRecordedWithoutPermission() throws Exception {
        ChatActivity chat = annChatsWithBob();
        click(chat.findViewById(R.id.chat_toggle_voice));
        View hold = chat.findViewById(R.id.chat_voice_hold);
        touch(hold, MotionEvent.ACTION_DOWN, 300);
        assertEquals(4001, shadowOf(chat).getLastRequestedPermission().requestCode);
        assertTrue(chat.recorder == null);
        touch(hold, MotionEvent.ACTION_UP, 300);

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(hold, MotionEvent.ACTION_DOWN, 300);
        File clip = chat.voiceFile;
        Files.write(clip.toPath(), new byte[2000]);
        touch(hold, MotionEvent.ACTION_MOVE, 100);
        assertEquals(chat.getString(R.string.chat_hold_cancel), ((TextView) hold).getText().toString());
        touch(hold, MotionEvent.ACTION_UP, 100);
        settle();
        // The clip file existed because the test wrote it. Its absence shows the swipe-up release
        // deleted it.
        assertFalse(clip.exists());
        assertEquals(chat.getString(R.string.chat_hold_to_talk), ((TextView) hold).getText().toString());
        assertEquals(0, serverMessages(pair, false).length());
    }

    /**
     * A zero-byte pick is refused with chat_file_pick_failed before any upload bar appears.
     * Choosing delete on a built-in sticker shows emoji_delete_default_blocked and keeps the
     * count.
     */
    @Test
    public void emptyFileAndBuiltInStickerDeletionAreRefused() throws Exception {
        ChatActivity chat = annChatsWithBob();
        click(chat.findViewById(R.id.chat_plus));
        click(chat.findViewById(R.id.chat_action_file));
        deliverPick(chat, 3003, dataFile("empty.txt", 0));
        assertEquals(chat.getString(R.string.chat_file_pick_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, chat.findViewById(R.id.chat_file_upload_bar).getVisibility());

        click(chat.findViewById(R.id.chat_action_emoji));
        int count = chat.emojiAdapter.items.size();
        emojiCell(chat, 0).performLongClick();
        settle();
        pick(latestDialog(), chat.getString(R.string.emoji_action_delete));
        assertEquals(chat.getString(R.string.emoji_delete_default_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(count, chat.emojiAdapter.items.size());
        assertEquals(0, serverMessages(pair, false).length());
    }
}
