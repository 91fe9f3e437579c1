/*
 * Shows one conversation (one-to-one, group, or a read-only notice conversation), keeping the
 * `messages` list, the SQLite rows behind `MessageStore` and the rows of `MessageAdapter` in step.
 * Outgoing text, media and red packets are first stored locally, appended to the list and the
 * adapter, and given a 12-second timeout in `pendingTimeouts`. Then `ApiClient` sends them, and an
 * acknowledgement or the timeout rewrites the status in the database, in memory and in the adapter
 * row. Incoming messages come from `pullNewMessages` and from rows stored while paused; they are
 * merged by server id, and the new-message and mention tips are updated. Older history is paged in
 * by `oldestMessageId`, and jumping to the first unread or to a quoted message may page
 * repeatedly. `onCreate` must run first, because every other method relies on the fields it fills.
 */
package com.lanvonia.oldchat.ui;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.ScreenHelpers;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;

import app.oldchat.callbacks.BaseActivity;
import app.oldchat.callbacks.TaskCallback;

import api.ApiClient;

import widget.FileInfo;
import widget.ScrollListener;

import android.support.v7.widget.helper.ItemTouchHelper;

import app.ui.ActionDispatcher;
import common.MediaUploadCallback;
import common.SortComparator;

import app.compat.CompositeHelper;

import app.message.DatabaseHelper;
import app.message.MessageStore;

import app.chat.model.ChatMessage;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;

import events.ResultPoster;

import app.net.SendMediaTask;
import app.net.UploadMediaTask;
import app.net.WsManager;

import app.actions.ChatScrollRunnable;
import app.actions.ChatActivityClickListener;
import app.actions.EmojiReorderCallback;
import app.actions.ChatCallbacks;
import app.actions.ChatDialogClickListener;
import app.actions.ChatDismissListener;
import app.actions.ChatFocusListener;
import app.actions.ChatItemRunnable;
import app.actions.ChatMenuListener;
import app.actions.ChatMessageCallbacks;
import app.actions.SocketListener;
import app.actions.RedPacketClickHandler;
import app.actions.ChatSendOnEnterListener;
import app.actions.ChatTimerTask;
import app.actions.FilePair;
import app.actions.MediaTask;
import chat.MentionCandidate;
import app.actions.MessageUpdateCallback;
import app.actions.MultiTextWatcher;
import app.actions.NoOpLongClickListener;
import app.actions.VoiceRecordTouchListener;

import app.adapter.MultiTypeAdapter;
import app.adapter.MessageAdapter;
import app.adapter.ChatListItem;

import app.font.request.DialogWrapper;

import app.emoji.images.ImageFiles;
import app.emoji.images.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps nearly all state in public fields and passes itself to each listener, runnable and task it
 * creates, so those objects share this state.
 */
public class ChatActivity extends BaseActivity {

    /**
     * Read from the intent; for one-to-one chats `onCreate` may replace it with the sorted "a_b"
     * form. It is the key for stored messages, preferences and the notification id.
     */
    public String conversationId;
    public String conversationName;
    /**
     * Forced to true for the notice conversation, so that conversation follows the group code
     * paths.
     */
    public boolean isGroup;
    /**
     * The peer's phone in one-to-one chats, or the conversation id itself for groups when the
     * intent gives none; sent as the receiver of every outgoing message.
     */
    public String targetId;

    public MessageStore messageStore;
    /**
     * Holds its own `messages` list and its `items` rows, separate from this activity's
     * `messages`; updates such as `updateMessageStatus` and `syncRecalledMessage` must touch both.
     */
    public MessageAdapter adapter;
    /** The same adapter as adapter. */
    public MessageAdapter messageAdapter;

    /**
     * Main-looper handler that runs the send timeouts, the highlight clearing and the retry
     * runnables of the scroll helpers.
     */
    public Handler handler;
    /**
     * Posted 800 ms after `scrollToTarget` highlights a message; `onDestroy` and each new
     * highlight remove it first.
     */
    public final ChatTimerTask clearHighlightTask = new ChatTimerTask(this, 0);
    /**
     * Maps a message's local id to its posted timeout runnable. An entry is removed and cancelled
     * on acknowledgement or timeout, and `onDestroy` cancels them all.
     */
    public final HashMap<Long, Runnable> pendingTimeouts = new HashMap<>();

    /**
     * Loaded messages, oldest first: history pages are inserted at index 0, and new messages are
     * appended at the end.
     */
    public final ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * True while the store still has rows before `oldestMessageId`; it gates `loadMoreHistory` and
     * the scroll searches.
     */
    public boolean hasMoreHistory = false;
    public boolean isLoadingHistory = false;
    /**
     * Smallest positive local id in `messages`, or 0 when there is none; it is the bound for
     * loading the next older page.
     */
    public long oldestMessageId = 0;
    /**
     * Highest server id seen so far, sent as `since_id` so a pull only returns newer messages.
     */
    public long latestMessageId;
    public boolean isServiceConversation = false;
    /**
     * Counts incoming messages that arrived while the list was not at the bottom; it is reset
     * whenever the view scrolls or jumps to the bottom.
     */
    public int newMessageCount = 0;
    /**
     * Mentions of the current user counted while scrolled away from the bottom; `mentionMessage`
     * is the latest such message.
     */
    public int mentionCount = 0;
    public ChatMessage mentionMessage;
    /**
     * Server id that `scrollToTarget` is looking for; reset to 0 once it is found or the search
     * stops.
     */
    public long scrollTargetId = 0;
    /**
     * History pages loaded while searching for `scrollTargetId`; the search stops loading once
     * this reaches 50.
     */
    public int loadMoreAttempts = 0;
    /**
     * Server id currently drawn highlighted; kept so the previously highlighted row can be redrawn
     * when the highlight moves.
     */
    public long highlightedMessageId = 0;
    public String draftText = "";

    public RecyclerView messageList;
    public LinearLayoutManager layoutManager;
    public EditText inputEdit;
    public Button sendButton;
    public TextView newMessageTip;
    public TextView mentionTip;

    public View morePanel;
    public View emojiPanel;
    public RecyclerView emojiList;
    public MultiTypeAdapter emojiAdapter;
    public ItemTouchHelper emojiTouchHelper;
    public ImageView backgroundView;

    public ImageButton voiceToggle;
    public ImageButton plusButton;
    public Button voiceHoldButton;

    public View replyBar;
    public TextView replyText;
    public View replyClose;
    public ChatMessage replyTarget;

    public View fileUploadBar;
    public TextView fileUploadText;
    public ProgressBar fileUploadProgress;

    public TextView unreadTip;

    public View actionImage;
    public View actionEmoji;
    public View actionFile;
    public View actionCall;
    public View actionRedPacket;
    public View actionVideo;
    /**
     * Set when the mention dialog is shown.
     */
    public boolean isMentionPickerShown = false;
    /**
     * Set just before `insertMention` edits the input text.
     */
    public boolean isInsertingMention = false;

    /**
     * Unread count and the first unread message's ids, captured in `onResume` before the
     * conversation is marked read; they drive `unreadTip`.
     */
    public int unreadMessageCount = 0;
    public long firstUnreadId = 0;
    public long firstUnreadServerId = 0;
    /**
     * History pages loaded while searching for the first unread message, capped at 50.
     */
    public int autoLoadAttempts = 0;

    public static final int DEFAULT_MODE = 0;

    public UserProfile currentUser;
    /**
     * Session object the current user's profile is loaded from in `onCreate`.
     */
    public ActionDispatcher userSession;

    /**
     * True when the hold-to-talk button replaces the text box; `updateInputMode` and
     * `applyThemeColors` read it.
     */
    public boolean isVoiceMode;

    /**
     * Request codes for the pickers. `onActivityResult` tells the results apart by them, and
     * `pickImage` uses a different chooser title only for `REQUEST_PICK_EMOJI`.
     */
    private static final int REQUEST_PICK_FILE = 3003;
    private static final int REQUEST_PICK_IMAGE = 3001;
    private static final int REQUEST_PICK_EMOJI = 3002;
    private static final int REQUEST_PICK_RED_PACKET_IMAGE = 3005;
    private static final int REQUEST_PICK_VIDEO = 3006;

    public ImageView redPacketImageView;
    public View redPacketImageContainer;
    public TextView redPacketImageHint;
    /**
     * Image picked for a red packet; `updateRedPacketImage` shows it, or hides the preview when it
     * is null.
     */
    public Uri pendingImageUri;

    /**
     * Recording state for voice messages: `stopVoiceRecording` releases `recorder`, and rounds the
     * time since `recordStartTime` into the length it sends.
     */
    public MediaRecorder recorder;
    public File voiceFile;
    public boolean isRecording;
    public ChatTimerTask voiceTimerTask;
    public Handler voiceHandler;
    public long recordStartTime;
    private static final int REQUEST_PICK_BACKGROUND = 3004;

    /**
     * Registered with the socket manager in `onResume` and removed in `onPause`, so it only
     * listens while this screen is in front.
     */
    public final SocketListener networkListener = new SocketListener(0, this);

    /**
     * Sends the typed text, prefixed with a reply header when `replyTarget` is set. The notice
     * conversation, blank text, a missing profile or a muted group stop it early; `canSendMessage`
     * shows the muted toast itself.
     */
    public static void sendTextMessage(ChatActivity activity) {
        if (activity.isServiceConversation) {
            return;
        }
        String rawText = ScreenHelpers.trimmedText(activity.inputEdit);
        if (TextUtils.isEmpty(rawText) || activity.currentUser == null || !activity.canSendMessage()) {
            return;
        }
        String content = rawText;
        ChatMessage reply = activity.replyTarget;
        if (reply != null && !TextUtils.isEmpty(rawText)) {
            String preview = activity.previewTextOf(reply);
            preview = ApiClient.trimPreview(preview);
            String senderRaw = reply.senderName;
            // The reply header names the sender by display name, then by phone, then by an empty
            // string.
            if (TextUtils.isEmpty(senderRaw)) {
                senderRaw = reply.senderTel;
            }
            if (senderRaw == null) {
                senderRaw = "";
            }
            long replyId = reply.serverId;
            String body = rawText;
            if (body == null) {
                body = "";
            }
            try {
                JSONObject payload = new JSONObject();
                // A quoted message that never got a server id is referenced as id 0.
                if (replyId > 0) {
                    payload.put("id", replyId);
                } else {
                    payload.put("id", 0);
                }
                payload.put("sender", senderRaw);
                if (preview != null) {
                    payload.put("preview", preview);
                }
                // the quoted message travels as a JSON header in front of the text
                content = "[reply]" + payload.toString() + "[/reply]\n" + body;
            } catch (Exception ignored) {
                // If building the JSON fails, only the plain text is sent, without a reply header.
                content = body;
            }
        }
        // The message is stored and shown before the network call. The exact `content`, including
        // any reply header, is both stored and sent.
        ChatMessage message = activity.buildOutgoingMessage("text", content, null);
        activity.appendLocalMessage(message);
        // The input, the reply target and the more panel are cleared only after the message has
        // been queued locally.
        activity.inputEdit.setText("");
        activity.replyTarget = null;
        activity.updateReplyBar();
        activity.hideMorePanel();

        UserProfile user = activity.currentUser;
        MessageUpdateCallback callback = new MessageUpdateCallback(activity, message, 0);
        ApiClient.sendMessage(activity.conversationId, user.phone, user.displayName(), activity.targetId,
                activity.isGroup, "text", content, null, callback);
    }

    /**
     * Sends an already uploaded media URL, using a localized tag as the text. For example, a
     * 7-second voice message gets the voice tag followed by `chat_voice_length_format` filled with
     * 7. An unknown type gets empty text. `canSendMessage` also blocks the notice conversation
     * here.
     */
    public static void sendMediaMessage(ChatActivity activity, String type, String mediaUrl, int duration) {
        if (activity.currentUser == null || !activity.canSendMessage()) {
            return;
        }
        String content;
        if ("image".equals(type)) {
            content = activity.getString(R.string.message_image_tag);
        } else if ("video".equals(type)) {
            content = activity.getString(R.string.message_video_tag);
        } else if ("emoji".equals(type)) {
            content = activity.getString(R.string.message_emoji_tag);
        } else if ("voice".equals(type)) {
            if (duration > 0) {
                content = activity.getString(R.string.message_voice_tag)
                        + activity.getString(R.string.chat_voice_length_format, duration);
            } else {
                content = activity.getString(R.string.message_voice_tag);
            }
        } else {
            content = "";
        }
        ChatMessage message = activity.buildOutgoingMessage(type, content, mediaUrl);
        activity.appendLocalMessage(message);
        UserProfile user = activity.currentUser;
        MessageUpdateCallback callback = new MessageUpdateCallback(activity, message, 2);
        ApiClient.sendMessage(activity.conversationId, user.phone, user.displayName(), activity.targetId,
                activity.isGroup, type, content, mediaUrl, callback);
    }

    /**
     * Deletes whichever of the pair's two files exist; a null pair does nothing.
     */
    public static void deleteFilePair(ChatActivity activity, FilePair files) {
        if (files == null) {
            return;
        }
        File destination = files.destination;
        if (destination != null && destination.exists()) {
            destination.delete();
        }
        File source = files.source;
        if (source != null && source.exists()) {
            source.delete();
        }
    }

    /**
     * Uploads the pair's source file through `UploadMediaTask`, passing the name, the thumbnail
     * URL and the pair to the callback. If there is no source file, nothing is uploaded and the
     * upload bar is hidden.
     */
    public static void uploadPairedFile(ChatActivity activity, FilePair files, String fileName, String thumbUrl) {
        if (files != null) {
            File source = files.source;
            if (source != null && source.exists()) {
                Uri uri = Uri.fromFile(source);
                MediaUploadCallback callback = new MediaUploadCallback(activity, fileName, thumbUrl, files, 5);
                new UploadMediaTask(activity, uri, callback).execute(new Void[0]);
                return;
            }
        }
        activity.hideFileUploadBar();
    }

    /**
     * Runs when a send timeout fires. It drops the map entry, cancels the runnable in case it is
     * still posted, and sets the message to status 2 without a server id.
     */
    public static void onMessageTimeout(ChatActivity activity, ChatMessage message) {
        if (message == null) {
            return;
        }
        Runnable timeout = activity.pendingTimeouts.remove(message.id);
        if (timeout != null) {
            activity.handler.removeCallbacks(timeout);
        }
        activity.updateMessageStatus(message, 2, 0);
    }

    /**
     * Chooses the toast text from the server's reason, ignoring case; the first substring that
     * matches wins. For example, "Error: Group Muted" gives `chat_group_muted`. An empty or
     * unmatched reason gives the generic failure text.
     */
    public static void showSendError(ChatActivity activity, String reason) {
        int messageId = R.string.message_send_failed;
        if (!TextUtils.isEmpty(reason)) {
            String value = reason.toLowerCase();
            if (value.contains("not friends")) {
                messageId = R.string.message_need_friend;
            } else if (value.contains("not in group")) {
                messageId = R.string.chat_not_in_group;
            } else if (value.contains("group muted")) {
                messageId = R.string.chat_group_muted;
            } else if (value.contains("insufficient")) {
                messageId = R.string.red_packet_insufficient;
            }
        }
        Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns a message into a recall notice. If a stored row with the same server id exists, that
     * row is rewritten and the loaded copies are synced. Otherwise the notice is inserted as a new
     * row and appended, unless a message with that server id is already loaded.
     */
    public static void applyRevokedMessage(ChatActivity activity, ChatMessage message) {
        message.messageType = "revoke";
        message.mediaUrl = "";
        message.isRead = true;
        String text = message.content = activity.recalledText(message);
        long serverId = message.serverId;
        if (serverId > 0 && activity.messageStore.updateByServerId(serverId, text, message.messageType, message.mediaUrl)) {
            // Adopts the stored row's local id, so later updates by local id reach that row.
            long localId = activity.messageStore.findLocalId(message.serverId);
            if (localId > 0) {
                message.id = localId;
            }
            activity.syncRecalledMessage(message);
            return;
        }
        // No stored row matched the server id, so the recall notice becomes a row of its own; if
        // the insert fails, nothing is shown.
        long insertedId = activity.messageStore.insertMessage(message);
        if (insertedId <= 0) {
            return;
        }
        message.id = insertedId;
        // Prevents a second copy when the same server id is already in `messages`.
        if (activity.containsMessage(message)) {
            return;
        }
        activity.messages.add(message);
        if (activity.adapter != null) {
            activity.adapter.addMessage(message);
        }
        if (message.serverId > activity.latestMessageId) {
            activity.latestMessageId = message.serverId;
        }
        // Follows the new notice only when the user was already at the bottom.
        if (activity.isAtBottom()) {
            activity.scrollToBottom();
            activity.clearNewMessageCount();
        }
    }

    /**
     * Builds the screen in a fixed order. First it reads the intent, then it normalizes the
     * conversation id before any stored rows are read. Next it resolves the title, creates the
     * adapter, looks up the views and wires the listeners, and last it loads the first page of
     * stored messages.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.chat_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (toolbar != null) {
            // The toolbar's navigation button is handled by a shared click listener.
            toolbar.setNavigationOnClickListener(new ChatActivityClickListener(this, 10));
        }

        conversationId = getIntent().getStringExtra("conversation_id");
        conversationName = getIntent().getStringExtra("conversation_name");
        isGroup = getIntent().getBooleanExtra("is_group", false);
        targetId = getIntent().getStringExtra("target_id");
        // The notice conversation is read-only and is handled as a group from here on.
        isServiceConversation = ApiClient.isNoticeConversation(conversationId);
        if (isServiceConversation) {
            isGroup = true;
        }

        messageStore = new MessageStore(this);
        userSession = new ActionDispatcher(this);
        currentUser = userSession.loadProfile();
        handler = new Handler(Looper.getMainLooper());

        // Without a conversation id the screen closes. The store, session and handler already
        // exist at this point, so the teardown in `onDestroy` can still use the handler.
        if (TextUtils.isEmpty(conversationId)) {
            finish();
            return;
        }

        if (isGroup || isServiceConversation) {
            if (TextUtils.isEmpty(targetId)) {
                // Groups address messages to the group, so the conversation id doubles as the
                // target.
                targetId = conversationId;
            }
        } else {
            if (TextUtils.isEmpty(targetId)) {
                // For example, conversation "111_222" with self "111" gives target "222".
                targetId = resolvePeerId(conversationId, currentUser != null ? currentUser.phone : "");
            }
            if (currentUser != null && !TextUtils.isEmpty(currentUser.phone)
                    && !TextUtils.isEmpty(targetId)) {
                // The sorted id puts the smaller string first: self "222" with target "111" gives
                // "111_222". If the intent used another form, the stored rows are moved under the
                // sorted key before anything is loaded.
                String normalized = buildConversationId(currentUser.phone, targetId);
                if (!TextUtils.isEmpty(normalized) && !normalized.equals(conversationId)) {
                    messageStore.moveConversation(conversationId, normalized);
                    conversationId = normalized;
                }
            }
        }

        // Title precedence for one-to-one chats: the self-memo title, then the remark, then the
        // contact's display name. If none applies, `targetId` is used when the given name is empty
        // or contains '_' like a raw conversation id.
        if (!isGroup && !TextUtils.isEmpty(targetId)) {
            if (currentUser != null && ApiClient.isSelfConversation(conversationId, currentUser.phone)) {
                conversationName = getString(R.string.self_memo_title);
            } else {
                String remark = ApiClient.getRemark(this, targetId);
                if (!TextUtils.isEmpty(remark)) {
                    conversationName = remark;
                } else {
                    UserProfile friend = null;
                    // Friends, contacts and the current user merged by phone, searched for the
                    // peer.
                    ArrayList<UserProfile> friends = new ArrayList<>(buildContactMap().values());
                    for (UserProfile item : friends) {
                        if (item != null && targetId.equals(item.phone)) {
                            friend = item;
                            break;
                        }
                    }
                    if (friend != null && !TextUtils.isEmpty(friend.displayName())) {
                        conversationName = friend.displayName();
                    } else if (TextUtils.isEmpty(conversationName)
                            || conversationName.contains("_")) {
                        conversationName = targetId;
                    }
                }
            }
        }
        // The last fallback: the notice title, or the raw conversation id.
        if (TextUtils.isEmpty(conversationName)) {
            conversationName = isServiceConversation
                    ? getString(R.string.notice_service_title)
                    : conversationId;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(conversationName);
        }

        messageList = (RecyclerView) findViewById(R.id.chat_messages);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation anchored to the bottom of the list.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);
        messageList.setItemViewCacheSize(12);
        // With no item animator, `notifyItemChanged` redraws a row without a change animation.
        messageList.setItemAnimator(null);

        adapter = new MessageAdapter();
        // The alias is pointed at the same adapter instance.
        messageAdapter = adapter;
        adapter.isGroup = isGroup;
        adapter.notifyDataSetChanged();
        adapter.redPacketListener = new RedPacketClickHandler(this);
        adapter.mentionListener = new RedPacketClickHandler(this);
        adapter.chatHost = new ChatCallbacks(this, 5);
        adapter.quoteClickListener = new RedPacketClickHandler(this);
        adapter.resendListener = new RedPacketClickHandler(this);
        adapter.loadMoreListener = new RedPacketClickHandler(this);
        // These read the adapter's fields, so they must come after it is created. The input views
        // are not looked up yet, so here `updateInputState` only checks muting; `onResume` calls
        // it again once the views exist.
        refreshGroupOwner();
        updateRecallPermission();
        refreshMentionCandidates();
        updateInputState();

        messageList.setAdapter(adapter);
        // Scrolling events go to a listener that is handed this activity.
        messageList.addOnScrollListener(new ScrollListener(1, this));

        inputEdit = (EditText) findViewById(R.id.chat_input);
        sendButton = (Button) findViewById(R.id.chat_send);
        voiceToggle = (ImageButton) findViewById(R.id.chat_toggle_voice);
        plusButton = (ImageButton) findViewById(R.id.chat_plus);
        voiceHoldButton = (Button) findViewById(R.id.chat_voice_hold);
        replyBar = findViewById(R.id.chat_reply_bar);
        replyText = (TextView) findViewById(R.id.chat_reply_text);
        replyClose = findViewById(R.id.chat_reply_close);
        fileUploadBar = findViewById(R.id.chat_file_upload_bar);
        fileUploadText = (TextView) findViewById(R.id.chat_file_upload_text);
        fileUploadProgress = (ProgressBar) findViewById(R.id.chat_file_upload_progress);
        newMessageTip = (TextView) findViewById(R.id.chat_new_tip);
        mentionTip = (TextView) findViewById(R.id.chat_mention_tip);
        unreadTip = (TextView) findViewById(R.id.chat_unread_tip);
        morePanel = findViewById(R.id.chat_more_panel);
        emojiPanel = findViewById(R.id.chat_emoji_panel);
        backgroundView = (ImageView) findViewById(R.id.chat_background);
        emojiList = (RecyclerView) findViewById(R.id.chat_emoji_list);
        actionImage = findViewById(R.id.chat_action_image);
        actionEmoji = findViewById(R.id.chat_action_emoji);
        actionFile = findViewById(R.id.chat_action_file);
        actionCall = findViewById(R.id.chat_action_call);
        actionRedPacket = findViewById(R.id.chat_action_red_packet);
        actionVideo = findViewById(R.id.chat_action_video);
        // Needs the send, plus, close and voice-toggle views found just above.
        applyThemeColors();

        voiceHandler = new Handler(Looper.getMainLooper());
        // Converts 80 dp to pixels, rounded; for example, density 2.0 gives 160.5, which truncates
        // to 160.
        swipeThresholdPx = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);

        newMessageTip.setOnClickListener(new ChatActivityClickListener(this, 11));
        mentionTip.setOnClickListener(new ChatActivityClickListener(this, 12));
        unreadTip.setOnClickListener(new ChatActivityClickListener(this, 13));
        replyClose.setOnClickListener(new ChatActivityClickListener(this, 14));

        inputEdit.addTextChangedListener(new MultiTextWatcher(0, this));
        inputEdit.setOnFocusChangeListener(new ChatFocusListener(this));
        inputEdit.setOnClickListener(new ChatActivityClickListener(this, 0));

        inputEdit.setOnLongClickListener(new NoOpLongClickListener());

        sendButton.setOnClickListener(new ChatActivityClickListener(this, 1));
        inputEdit.setOnEditorActionListener(new ChatSendOnEnterListener(this));
        voiceToggle.setOnClickListener(new ChatActivityClickListener(this, 2));
        plusButton.setOnClickListener(new ChatActivityClickListener(this, 3));
        voiceHoldButton.setOnTouchListener(new VoiceRecordTouchListener(this));
        actionImage.setOnClickListener(new ChatActivityClickListener(this, 4));
        actionEmoji.setOnClickListener(new ChatActivityClickListener(this, 5));
        // The action views are optional in the layout, so each is wired only if found.
        if (actionFile != null) {
            actionFile.setOnClickListener(new ChatActivityClickListener(this, 6));
        }
        if (actionCall != null) {
            actionCall.setOnClickListener(new ChatActivityClickListener(this, 7));
        }
        if (actionRedPacket != null) {
            actionRedPacket.setOnClickListener(new ChatActivityClickListener(this, 8));
        }
        if (actionVideo != null) {
            actionVideo.setOnClickListener(new ChatActivityClickListener(this, 9));
        }

        // `isVoiceMode` starts false, so this shows the text box and send button.
        updateInputMode();

        if (emojiList != null) {
            // The emoji grid has five columns, and `ItemTouchHelper` lets the user drag emoji to
            // reorder them.
            emojiAdapter = new MultiTypeAdapter(0);
            emojiAdapter.source = new ChatCallbacks(this, 4);
            emojiList.setLayoutManager(new GridLayoutManager(this, 5));
            emojiList.setAdapter(emojiAdapter);

            emojiTouchHelper = new ItemTouchHelper(new EmojiReorderCallback(this));
            emojiTouchHelper.attachToRecyclerView(emojiList);

            loadEmojiPanel();
        }

        // The notice conversation gets a disabled input with a read-only hint, and every send
        // control is hidden.
        if (isServiceConversation) {
            replyTarget = null;
            updateReplyBar();
            inputEdit.setEnabled(false);
            inputEdit.setHint(R.string.notice_service_readonly);
            sendButton.setVisibility(View.GONE);
            voiceToggle.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
            voiceHoldButton.setVisibility(View.GONE);
            morePanel.setVisibility(View.GONE);
            emojiPanel.setVisibility(View.GONE);
            actionImage.setVisibility(View.GONE);
            actionEmoji.setVisibility(View.GONE);
            if (fileUploadBar != null) {
                fileUploadBar.setVisibility(View.GONE);
            }
            if (actionFile != null) {
                actionFile.setVisibility(View.GONE);
            }
            if (actionCall != null) {
                actionCall.setVisibility(View.GONE);
            }
            if (actionRedPacket != null) {
                actionRedPacket.setVisibility(View.GONE);
            }
            if (actionVideo != null) {
                actionVideo.setVisibility(View.GONE);
            }
        }

        // Calling is offered only in one-to-one chats that are not the self-memo conversation.
        if (actionCall != null) {
            boolean canCall = !isGroup && !isServiceConversation;
            if (canCall && currentUser != null
                    && ApiClient.isSelfConversation(conversationId, currentUser.phone)) {
                canCall = false;
            }
            actionCall.setVisibility(canCall ? View.VISIBLE : View.GONE);
        }

        // The first page is loaded with 0 where `loadMoreHistory` passes `oldestMessageId`.
        // Outgoing rows left in status 0 are marked failed, then `oldestMessageId` and
        // `hasMoreHistory` are derived from what was loaded.
        List<ChatMessage> stored = filterVisible(messageStore.loadMessages(conversationId, isGroup, 0L));
        markStaleMessages(stored);
        messages.clear();
        messages.addAll(stored);
        oldestMessageId = minMessageId(messages);
        hasMoreHistory = messageStore.hasMessagesBefore(conversationId, isGroup, oldestMessageId);
        adapter.setMessages(messages, hasMoreHistory);
        if (!messages.isEmpty()) {
            // Jumps straight to the last row of the first page.
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }

        // Seeds `latestMessageId` from the store, so the first pull only asks for newer messages.
        latestMessageId = messageStore.getMaxServerId(conversationId, isGroup);
        clearNewMessageCount();
        mentionCount = 0;
        mentionMessage = null;
        if (mentionTip != null) {
            mentionTip.setVisibility(View.GONE);
        }
        // `unreadMessageCount` is still 0 here, so the tip stays hidden until `onResume` computes
        // it.
        updateUnreadTip();
        loadChatBackground();
    }

    /**
     * Runs on every return to the screen. The unread count and the first unread message are
     * captured before the conversation is marked read. The notification is cleared, rows stored
     * while paused are appended, recall notices are re-applied, and the socket listener is
     * registered before a pull.
     */
    @Override
    public final void onResume() {
        super.onResume();
        applyThemeColors();
        if (!TextUtils.isEmpty(conversationId)) {
            if (messageStore != null && !TextUtils.isEmpty(conversationId)) {
                unreadMessageCount = messageStore.getUnreadCount(conversationId, isGroup);
                ChatMessage firstUnread = null;
                if (!TextUtils.isEmpty(conversationId)) {
                    // Finds the earliest unread incoming row. This must run before
                    // `markConversationRead`, because the `is_read = 0` filter would find nothing
                    // afterwards.
                    Cursor cursor = ((DatabaseHelper) messageStore.dbHelper).getReadableDatabase()
                            .query("messages", null,
                                    "conversation_id = ? AND is_group = ? AND is_read = 0 AND is_outgoing = 0",
                                    new String[]{messageStore.conversationKey(conversationId), isGroup ? "1" : "0"},
                                    null, null, "timestamp ASC, id ASC", "1");
                    try {
                        if (cursor.moveToFirst()) {
                            firstUnread = messageStore.readMessage(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (firstUnread != null) {
                    firstUnreadId = firstUnread.id;
                    firstUnreadServerId = firstUnread.serverId;
                } else {
                    firstUnreadId = 0;
                    firstUnreadServerId = 0;
                }
            }
            // Marks everything read only after the unread position has been captured above.
            messageStore.markConversationRead(conversationId, isGroup);
            WsManager manager = WsManager.instance;
            if (manager.context != null && !TextUtils.isEmpty(conversationId)) {
                NotificationManager notifications = (NotificationManager) manager.context.getSystemService("notification");
                if (notifications != null) {
                    // notification id used for this conversation's messages
                    int hashCode = conversationId.hashCode();
                    // Cancels the notification id derived from the conversation: for example, a
                    // hash of -5 gives 2005. `Integer.MIN_VALUE` is mapped to 0 because `Math.abs`
                    // of it stays negative.
                    notifications.cancel(Math.abs(hashCode == Integer.MIN_VALUE ? 0 : hashCode) + 2000);
                }
            }
            // Messages stored while paused can raise the highest known server id, so it is taken
            // from the store when larger.
            long currentMax = messageStore.getMaxServerId(conversationId, isGroup);
            if (currentMax > latestMessageId) {
                latestMessageId = currentMax;
            }
            if (!TextUtils.isEmpty(conversationId)) {
                // If nothing was loaded yet, the first page is loaded now and shown at the bottom.
                if (messages.isEmpty()) {
                    List<ChatMessage> cached = filterVisible(messageStore.loadMessages(conversationId, isGroup, 0L));
                    markStaleMessages(cached);
                    if (!cached.isEmpty()) {
                        messages.addAll(cached);
                        oldestMessageId = minMessageId(messages);
                        hasMoreHistory = messageStore.hasMessagesBefore(conversationId, isGroup, oldestMessageId);
                        adapter.setMessages(messages, hasMoreHistory);
                        scrollToBottom();
                        clearNewMessageCount();
                    }
                } else {
                    // Otherwise, rows with a local id above the largest one already loaded were
                    // stored while paused; they are appended through `appendIncomingMessages`.
                    // Non-positive ids are ignored when finding that largest id.
                    long maxId = 0;
                    for (ChatMessage msg : messages) {
                        if (msg == null || msg.id <= 0) {
                            continue;
                        }
                        if (maxId == 0 || msg.id > maxId) {
                            maxId = msg.id;
                        }
                    }
                    if (maxId > 0) {
                        ArrayList<ChatMessage> incoming = new ArrayList<>();
                        if (conversationId != null && conversationId.trim().length() != 0 && maxId > 0) {
                            Cursor cursor = ((DatabaseHelper) messageStore.dbHelper).getReadableDatabase()
                                    .query("messages", null, "conversation_id = ? AND is_group = ? AND id > ?",
                                            new String[]{messageStore.conversationKey(conversationId),
                                                    isGroup ? "1" : "0", String.valueOf(maxId)},
                                            null, null, "id ASC", null);
                            try {
                                while (cursor.moveToNext()) {
                                    incoming.add(messageStore.readMessage(cursor));
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        if (!incoming.isEmpty()) {
                            appendIncomingMessages(incoming, isAtBottom());
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(conversationId)) {
                // Every stored recall notice in the first page gets fresh recalled text, and that
                // text is copied into the loaded list and the adapter by server id.
                List<ChatMessage> all = messageStore.loadMessages(conversationId, isGroup, 0L);
                for (ChatMessage msg : all) {
                    if (isRevoked(msg)) {
                        msg.content = recalledText(msg);
                        syncRecalledMessage(msg);
                    }
                }
            }
        }
        // Registered here and removed in `onPause`.
        WsManager.instance.addListener(networkListener);
        pullNewMessages();
        updateUnreadTip();
        loadChatBackground();
        updateInputState();
    }

    /**
     * Shows the background whose file path is saved for this conversation. If the saved file no
     * longer exists, the saved setting is cleared and the view is emptied and hidden.
     */
    public final void loadChatBackground() {
        if (backgroundView == null || TextUtils.isEmpty(conversationId)) {
            return;
        }
        String path = "";
        if (!TextUtils.isEmpty(conversationId)) {
            path = getSharedPreferences("oldchat_chat_backgrounds", MODE_PRIVATE)
                    .getString(ApiClient.backgroundKey(this, conversationId, isGroup), "");
        }
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                backgroundView.setVisibility(View.VISIBLE);
                // Loads the image from the saved file's absolute path.
                ImageUtils.displayImage(backgroundView, file.getAbsolutePath());
                return;
            }
            ApiClient.clearChatBackground(this, conversationId, isGroup);
        }
        // The tag is cleared together with the image, so the view holds nothing from an earlier
        // background.
        backgroundView.setTag(null);
        backgroundView.setImageDrawable(null);
        backgroundView.setVisibility(View.GONE);
    }

    /**
     * Stops audio playback and removes every playback runnable still posted, then stops listening
     * to the socket. A recording in progress is stopped without sending, which deletes its file.
     */
    @Override
    public final void onPause() {
        super.onPause();
        MessageAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.stopPlayback();
            HashMap tasks = adapter.playbackTasks;
            if (!tasks.isEmpty()) {
                for (Runnable runnable : (Collection<Runnable>) tasks.values()) {
                    if (runnable != null) {
                        adapter.playbackHandler.removeCallbacks(runnable);
                    }
                }
                tasks.clear();
            }
        }
        WsManager.instance.listeners.remove(networkListener);
        if (isRecording) {
            stopVoiceRecording(false);
        }
    }

    /**
     * The notice conversation has no menu, and groups get the group menu. One-to-one chats hide
     * "delete friend" in the self-memo chat, and the mute item's title names the action a tap will
     * take.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (isServiceConversation) {
            return false;
        }
        if (isGroup) {
            getMenuInflater().inflate(R.menu.chat_group_menu, menu);
            return true;
        }
        getMenuInflater().inflate(R.menu.chat_single_menu, menu);
        if (currentUser != null && ApiClient.isSelfConversation(conversationId, currentUser.phone)) {
            MenuItem deleteItem = menu.findItem(R.id.menu_delete_friend);
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        if (menu != null && !TextUtils.isEmpty(conversationId) && !isGroup && !isServiceConversation) {
            MenuItem muteItem = menu.findItem(R.id.menu_mute_chat);
            if (muteItem != null) {
                boolean muted = ApiClient.isMuted(this, conversationId, false);
                muteItem.setTitle(muted ? R.string.chat_mute_off : R.string.chat_mute_on);
            }
        }
        return true;
    }

    /**
     * Cancels every pending send timeout and the highlight-clearing task, so none of them runs
     * after the screen is gone.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        for (Runnable timeout : pendingTimeouts.values()) {
            handler.removeCallbacks(timeout);
        }
        pendingTimeouts.clear();
        if (handler != null) {
            handler.removeCallbacks(clearHighlightTask);
        }
    }

    /**
     * Handles the toolbar menu; clear and delete only open a confirmation dialog, whose OK
     * listener does the work.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_group_manage) {
            Intent intent = new Intent(this, GroupManageActivity.class);
            intent.putExtra("group_id", conversationId);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.menu_clear_chat) {
            DialogWrapper dialog = new DialogWrapper(this);
            dialog.setMessage(R.string.chat_clear_confirm);
            dialog.setPositiveButton(android.R.string.ok, new ChatMenuListener(this, 1));
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
            return true;
        }
        if (item.getItemId() == R.id.menu_mute_chat) {
            if (!TextUtils.isEmpty(conversationId) && !isGroup && !isServiceConversation) {
                boolean muted = ApiClient.isMuted(this, conversationId, false);
                // Toggles muting: when not muted, `next` is true, so the title becomes
                // `chat_mute_off` for the next tap and the toast confirms `chat_mute_on`.
                boolean next = !muted;
                ApiClient.setMuted(this, conversationId, false, next);
                item.setTitle(next ? R.string.chat_mute_off : R.string.chat_mute_on);
                Toast.makeText(this, next ? R.string.chat_mute_on : R.string.chat_mute_off, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (item.getItemId() == R.id.menu_delete_friend) {
            DialogWrapper dialog = new DialogWrapper(this);
            dialog.setMessage(R.string.chat_delete_friend_confirm);
            dialog.setPositiveButton(android.R.string.ok, new ChatMenuListener(this, 2));
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
            return true;
        }
        if (item.getItemId() == R.id.menu_chat_background) {
            if (!TextUtils.isEmpty(conversationId) && !isServiceConversation) {
                // The clear option is listed only when a background is already set, so the list
                // has one or two entries.
                boolean hasBackground = ApiClient.hasChatBackground(this, conversationId, isGroup);
                String[] options = hasBackground
                        ? new String[]{getString(R.string.chat_background_set), getString(R.string.chat_background_clear)}
                        : new String[]{getString(R.string.chat_background_set)};
                DialogWrapper dialog = new DialogWrapper(this);
                dialog.setTitle(R.string.chat_background_title);
                dialog.setItems(options, new ChatMenuListener(this, 0));
                dialog.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each picker result is handled by the branch that matches its request code; results that are
     * not `RESULT_OK` or carry no data are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && currentUser != null && canSendMessage()) {
                if (currentUser == null) {
                    return;
                }
                if (!canSendMessage()) {
                    return;
                }
                String fallbackName = resolveFileName(uri, getString(R.string.chat_image));
                if (fileUploadBar != null) {
                    fileUploadBar.setVisibility(View.VISIBLE);
                    updateUploadProgress(0, fallbackName);
                }
                // Two compressed copies are made from the picked image, a larger one to send and a
                // smaller one for the thumbnail. If the larger copy cannot be made, the original
                // URI is sent as is.
                File imageTempFile = ApiClient.compressImage(this, uri, 1280, 80, false, 300 * 1024L);
                Uri imageUri = imageTempFile != null ? Uri.fromFile(imageTempFile) : uri;
                File thumbTempFile = ApiClient.compressImage(this, uri, 240, 60, false, 10 * 1024L);
                // Without a thumbnail copy the image is sent directly with no fallback URL.
                // Otherwise the thumbnail is uploaded first, and its callback carries the main
                // image's URI and name.
                if (thumbTempFile == null) {
                    sendImageFromUri(imageUri, null, fallbackName);
                } else {
                    TaskCallback callback = new TaskCallback(this, imageUri, fallbackName, 3);
                    ApiClient.uploadImage(this, Uri.fromFile(thumbTempFile), callback);
                }
            }
        }
        if (requestCode == REQUEST_PICK_RED_PACKET_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // The red-packet image is only remembered and previewed here; it is sent with the
                // packet later.
                pendingImageUri = uri;
                updateRedPacketImage();
            }
        }
        if (requestCode == REQUEST_PICK_EMOJI && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // The MIME type decides the extension. A GIF is copied as is; any other image is
                // compressed into a PNG, and if that fails the raw bytes are copied under the .png
                // name. The current time in milliseconds makes each file name unique.
                File emojiDir = ImageFiles.getEmojiDir(this);
                String mime = getContentResolver().getType(uri);
                String ext = "";
                if (mime != null) {
                    String guessed = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    if (guessed != null) {
                        ext = guessed;
                    }
                }
                boolean isGif = "gif".equalsIgnoreCase(ext);
                File target;
                if (isGif) {
                    target = new File(emojiDir, "emoji_custom_" + System.currentTimeMillis() + ".gif");
                } else {
                    target = new File(emojiDir, "emoji_custom_" + System.currentTimeMillis() + ".png");
                }
                boolean ok;
                if (isGif) {
                    ok = ImageFiles.copyUriToFile(this, uri, target);
                } else {
                    ok = ApiClient.compressToFile(this, uri, target, 256, 100, true, 300 * 1024L);
                    if (!ok) {
                        ok = ImageFiles.copyUriToFile(this, uri, target);
                    }
                }
                // Rebuilds the grid, so the new file appears after the emoji listed in the saved
                // order.
                if (ok) {
                    loadEmojiPanel();
                } else {
                    Toast.makeText(this, R.string.chat_emoji_add_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && currentUser != null && canSendMessage()) {
                FileInfo info = queryFileInfo(uri);
                // An unknown size (-1) or zero rejects the file, and so does anything over 200
                // MiB, which is 209,715,200 bytes.
                if (info.size <= 0) {
                    Toast.makeText(this, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                long maxSize = 200L * 1024L * 1024L;
                if (info.size > maxSize) {
                    Toast.makeText(this, R.string.chat_file_too_large, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The display name is stripped of line breaks and any leading path before it is
                // shown or sent.
                String fileName = fileNameOf((String) info.name);
                if (fileUploadBar != null) {
                    fileUploadBar.setVisibility(View.VISIBLE);
                    updateUploadProgress(0, fileName);
                }
                ChatMessageCallbacks callback = new ChatMessageCallbacks(this, fileName, 1);
                // `SendMediaTask` receives the URI, name and size, and reports to a callback that
                // carries the name.
                new SendMediaTask(this, uri, fileName, info.size, callback).execute(new Void[0]);
            }
        }
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null && currentUser != null && canSendMessage()) {
                // Picking a video closes both panels before the size checks.
                hideMorePanel();
                hideEmojiPanel();
                FileInfo info = queryFileInfo(uri);
                if (info.size <= 0) {
                    Toast.makeText(this, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                long maxSize = 200L * 1024L * 1024L;
                if (info.size > maxSize) {
                    Toast.makeText(this, R.string.chat_file_too_large, Toast.LENGTH_SHORT).show();
                    return;
                }
                String fileName = resolveFileName(uri, getString(R.string.chat_video));
                if (fileUploadBar != null) {
                    fileUploadBar.setVisibility(View.VISIBLE);
                    updateUploadProgress(0, fileName);
                }
                new MediaTask(this, uri, fileName).execute(new Void[0]);
            }
        }
        // REQUEST_PICK_BACKGROUND sets the chat background.
        if (requestCode == REQUEST_PICK_BACKGROUND && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // `loadChatBackground` is called again so the new image shows immediately.
                boolean ok = ApiClient.saveChatBackground(this, conversationId, isGroup, uri);
                if (ok) {
                    loadChatBackground();
                    Toast.makeText(this, R.string.chat_background_set_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.chat_background_set_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uploads an image. The callback receives the file name and the fallback URL, which is the
     * thumbnail URL or null. A null URI sends nothing and hides the upload bar.
     */
    public final void sendImageFromUri(Uri uri, String fallbackUrl, String fileName) {
        if (uri == null) {
            hideFileUploadBar();
            return;
        }
        TaskCallback callback = new TaskCallback(this, fileName, fallbackUrl, 4);
        new UploadMediaTask(this, uri, callback).execute(new Void[0]);
    }

    /**
     * Handles a server acknowledgement. It cancels the message's timeout and sets status 1,
     * recording the server's id when the response carries one. That id can also raise
     * `latestMessageId`, so the next pull skips the message.
     */
    public final void onMessageSent(ChatMessage message, ChatMessage response) {
        if (message == null) {
            return;
        }
        Runnable timeout = pendingTimeouts.remove(message.id);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        long serverId = response != null ? response.serverId : 0L;
        updateMessageStatus(message, 1, serverId);
        if (serverId > latestMessageId) {
            latestMessageId = serverId;
        }
    }

    /**
     * Posts a red packet. The JSON payload becomes the local message's text, and the image URL
     * becomes its media URL. Amount and count go to the server as strings, and the count is sent
     * only for groups.
     */
    public final void sendRedPacket(int amount, int count, String title, String imageUrl) {
        if (currentUser == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            if (!TextUtils.isEmpty(title)) {
                payload.put("title", title);
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                payload.put("image_url", imageUrl);
            }
            payload.put("total_amount", amount);
            payload.put("total_count", count);
        } catch (Exception ignored) {
        }
        ChatMessage message = buildOutgoingMessage("red_packet", payload.toString(), imageUrl);
        appendLocalMessage(message);
        hideMorePanel();
        boolean group = isGroup;
        MessageUpdateCallback callback = new MessageUpdateCallback(this, message, 1);
        HashMap params = ScreenHelpers.params("conversation_id", conversationId, "sender_tel", currentUser.phone);
        params.put("sender_name", currentUser.displayName());
        params.put("receiver_id", targetId);
        params.put("is_group", group ? "1" : "0");
        params.put("title", title == null ? "" : title);
        if (imageUrl != null) {
            params.put("image_url", imageUrl);
        }
        params.put("amount", String.valueOf(amount));
        if (group) {
            params.put("count", String.valueOf(count));
        }
        ApiClient.post("red_packet/send", params, new CompositeHelper(23), callback);
    }

    /**
     * Lists candidates as "name (id)" when the id is present and differs from the name; the
     * mention-all entry has an empty id, so it shows only its name. An empty list only shows a
     * toast.
     */
    public final void showMentionPicker(ArrayList<MentionCandidate> candidates) {
        if (candidates.isEmpty()) {
            Toast.makeText(this, R.string.chat_mention_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = new String[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            MentionCandidate candidate = candidates.get(i);
            String name = candidate.displayName;
            String id = candidate.id;
            if (!TextUtils.isEmpty(id) && !TextUtils.equals(name, id)) {
                items[i] = name + " (" + id + ")";
            } else {
                items[i] = name;
            }
        }
        isMentionPickerShown = true;
        DialogWrapper dialog = new DialogWrapper(this);
        dialog.setTitle(R.string.chat_mention_title);
        dialog.setItems(items, new ChatDialogClickListener(this, candidates, 0));
        dialog.setOnDismissListener(new ChatDismissListener(this, 0));
        dialog.show();
    }

    /**
     * Inserts the mention text, built by `ScreenHelpers.join` from "@", the name and a space, at
     * the cursor. With "hi @" and the cursor at 4, start becomes 3, so the typed '@' is replaced
     * rather than doubled; the cursor then lands at 3 plus the inserted length.
     */
    public final void insertMention(MentionCandidate candidate) {
        if (candidate == null || inputEdit == null) {
            return;
        }
        String name = candidate.displayName;
        if (TextUtils.isEmpty(name)) {
            name = candidate.id;
        }
        // A candidate with neither a display name nor an id inserts nothing.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        String insertText = ScreenHelpers.join("@", name, " ");
        android.text.Editable editable = inputEdit.getText();
        if (editable == null) {
            return;
        }
        int end = inputEdit.getSelectionStart();
        // With no cursor position, the mention is appended at the end of the text.
        if (end < 0) {
            end = editable.length();
        }
        int start = end;
        if (start > 0 && editable.charAt(start - 1) == '@') {
            start = start - 1;
        }
        isInsertingMention = true;
        editable.replace(start, end, insertText);
        inputEdit.setSelection(start + insertText.length());
    }

    /**
     * Appends `value` unless it is empty or already present; the check is a linear scan.
     */
    public final void addUnique(String value, ArrayList<String> target) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        for (String item : target) {
            if (value.equals(item)) {
                return;
            }
        }
        target.add(value);
    }

    /**
     * Lists the group members the user can mention. Mention-all comes first, only for users
     * `isAuthorized` accepts. The owner is placed first among the members if missing, the current
     * user is removed, and the ids are deduplicated in order. A group that cannot be found gives
     * an empty list.
     */
    public final ArrayList<MentionCandidate> buildMentionCandidates() {
        ArrayList<MentionCandidate> list = new ArrayList<>();
        GroupInfo group = findCurrentGroup();
        if (group == null) {
            return list;
        }
        boolean canMentionAll = currentUser != null && !TextUtils.isEmpty(currentUser.phone)
                && group.isAuthorized(currentUser.phone);
        if (canMentionAll) {
            String all = getString(R.string.chat_mention_all);
            if (!TextUtils.isEmpty(all)) {
                list.add(new MentionCandidate(all, ""));
            }
        }
        ArrayList<String> memberIds = new ArrayList<>();
        memberIds.addAll(group.getMemberList());
        if (!TextUtils.isEmpty(group.ownerId) && !memberIds.contains(group.ownerId)) {
            memberIds.add(0, group.ownerId);
        }
        if (currentUser != null && !TextUtils.isEmpty(currentUser.phone)) {
            memberIds.remove(currentUser.phone);
        }
        Set<String> unique = new java.util.LinkedHashSet<>();
        for (String id : memberIds) {
            if (!TextUtils.isEmpty(id)) {
                unique.add(id);
            }
        }
        HashMap<String, UserProfile> contactMap = buildContactMap();
        for (String id : unique) {
            UserProfile friend = contactMap.get(id);
            // A member missing from friends and contacts is shown by id.
            String display = friend != null ? friend.displayName() : id;
            list.add(new MentionCandidate(display, id));
        }
        return list;
    }

    /**
     * Tells the adapter whether the current user may recall other members' messages, redrawing
     * only when the flag changes.
     */
    public final void updateRecallPermission() {
        if (!isGroup) {
            return;
        }
        if (adapter == null) {
            return;
        }
        GroupInfo group = findCurrentGroup();
        // With no group record or no logged-in phone, recall stays disallowed.
        boolean canRecall = group != null && currentUser != null && !TextUtils.isEmpty(currentUser.phone)
                && group.isAuthorized(currentUser.phone);
        if (adapter.allowRecall != canRecall) {
            adapter.allowRecall = canRecall;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the group owner's id into the adapter, using "" when the group is unknown. The
     * adapter redraws only when the id actually changed.
     */
    public final void refreshGroupOwner() {
        if (!isGroup || adapter == null) {
            return;
        }
        GroupInfo group = findCurrentGroup();
        String ownerId = group != null ? group.ownerId : "";
        if (ownerId == null) {
            ownerId = "";
        }
        if (!ownerId.equals(adapter.groupOwnerId)) {
            adapter.groupOwnerId = ownerId;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Recolors the controls with the theme color. The send button gets a rounded drawable whose
     * pressed state is blended with black at 0.15. At density 3 the radius is 6 px and the stroke
     * 3 px, and the stroke never falls below 1 px.
     */
    public final void applyThemeColors() {
        int primary = ApiClient.getThemeColor(this);
        if (sendButton != null) {
            android.content.Context sendContext = sendButton.getContext();
            int buttonColor = ApiClient.getThemeColor(sendContext);
            int pressedColor = ApiClient.blendColor(0.15f, buttonColor, Color.BLACK);
            float radius = 2 * (sendContext != null
                    ? sendContext.getResources().getDisplayMetrics().density
                    : 1);
            int stroke = Math.max(1, Math.round(sendContext != null
                    ? (1 * sendContext.getResources().getDisplayMetrics().density)
                    : 1));
            android.graphics.drawable.StateListDrawable state = new android.graphics.drawable.StateListDrawable();
            android.graphics.drawable.GradientDrawable pressed = new android.graphics.drawable.GradientDrawable();
            pressed.setColor(pressedColor);
            pressed.setCornerRadius(radius);
            pressed.setStroke(stroke, pressedColor);
            state.addState(new int[] { android.R.attr.state_pressed }, pressed);
            android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
            normal.setColor(buttonColor);
            normal.setCornerRadius(radius);
            normal.setStroke(stroke, buttonColor);
            state.addState(new int[0], normal);
            sendButton.setBackgroundDrawable(state);
        }
        if (plusButton != null) {
            Drawable drawable = plusButton.getDrawable();
            if (drawable != null) {
                // `mutate` gives this view its own drawable state, so the tint does not spread to
                // other users of the same drawable.
                drawable = drawable.mutate();
                drawable.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                plusButton.setImageDrawable(drawable);
            } else {
                plusButton.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
            }
        }
        if (replyClose instanceof ImageView) {
            ImageView closeImage = (ImageView) replyClose;
            Drawable closeDrawable = closeImage.getDrawable();
            if (closeDrawable != null) {
                closeDrawable = closeDrawable.mutate();
                closeDrawable.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
                closeImage.setImageDrawable(closeDrawable);
            } else {
                closeImage.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
            }
        }
        if (voiceToggle != null) {
            voiceToggle.clearColorFilter();
            // The toggle shows the mode a tap switches to: the keyboard icon while in voice mode.
            if (isVoiceMode) {
                voiceToggle.setImageResource(R.drawable.chatting_setmode_keyboard_btn);
                voiceToggle.setContentDescription(getString(R.string.chat_keyboard));
            } else {
                voiceToggle.setImageResource(R.drawable.chatting_setmode_voice_btn);
                voiceToggle.setContentDescription(getString(R.string.chat_voice));
            }
        }
    }

    public final void updateReplyBar() {
        if (replyBar == null || replyText == null) {
            return;
        }
        ChatMessage target = replyTarget;
        if (target == null) {
            replyBar.setVisibility(View.GONE);
            return;
        }
        String preview = previewTextOf(target);
        if (!TextUtils.isEmpty(preview)) {
            if (preview.length() > 40) {
                preview = preview.substring(0, 40) + "...";
            }
        } else {
            preview = preview == null ? "" : preview;
        }
        String sender = target.senderName;
        if (TextUtils.isEmpty(sender)) {
            sender = target.senderTel;
        }
        if (sender == null) {
            sender = "";
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(preview)) {
            sb.append(preview);
        }
        if (!TextUtils.isEmpty(sender)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("@").append(sender);
        }
        String line = sb.toString();
        if (TextUtils.isEmpty(line)) {
            replyText.setText(R.string.chat_reply_preview_default);
        } else {
            replyText.setText(getString(R.string.chat_reply_preview_format, line));
        }
        replyBar.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the focused view's window token, or the input box when nothing has focus.
     */
    public final void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus == null) {
            focus = inputEdit;
        }
        if (focus == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Stores an outgoing message and shows it at the bottom. If the insert fails, the message gets
     * a negative id from the current time, so it still has a nonzero key for its timeout.
     * `updateMessageStatus` only writes rows with positive ids, so such a message changes in
     * memory only.
     */
    public final void appendLocalMessage(ChatMessage message) {
        long id = messageStore.insertMessage(message);
        if (id <= 0) {
            id = -System.currentTimeMillis();
        }
        message.id = id;
        messages.add(message);
        adapter.addMessage(message);
        scrollToBottom();
        clearNewMessageCount();
        scheduleTimeout(message);
    }

    /**
     * Posts a 12-second timeout for the message, keyed by its local id; id 0 gets none.
     */
    public final void scheduleTimeout(ChatMessage message) {
        long id = message.id;
        if (id == 0) {
            return;
        }
        Runnable timeout = new ResultPoster(this, message, 4);
        pendingTimeouts.put(id, timeout);
        handler.postDelayed(timeout, 12000);
    }

    public final void scrollToBottom() {
        if (adapter == null || messageList == null) {
            return;
        }
        // The item count is read now and the scroll is posted, so it runs after the pending layout
        // pass.
        final int count = adapter.getItemCount();
        if (count > 0) {
            messageList.post(new ChatItemRunnable(this, count, 0));
        }
    }

    /**
     * Counts as "at bottom" when the last visible row is one of the last two: with 30 rows,
     * position 28 is true and 27 is false. Before the first layout, `findLastVisibleItemPosition`
     * returns -1, which also counts as bottom.
     */
    public final boolean isAtBottom() {
        if (layoutManager == null || adapter == null) {
            return true;
        }
        int total = adapter.getItemCount();
        if (total == 0) {
            return true;
        }
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (lastVisible == -1) {
            return true;
        }
        return lastVisible >= total - 2;
    }

    /**
     * Adds to the new-message count and shows the tip; with a count of 3 it reads the base text
     * followed by " (3)".
     */
    public final void addNewMessageCount(int delta) {
        if (delta <= 0) {
            return;
        }
        newMessageCount += delta;
        if (newMessageTip == null) {
            return;
        }
        if (newMessageCount <= 0) {
            newMessageTip.setVisibility(View.GONE);
            return;
        }
        String text = getString(R.string.chat_new_message);
        if (newMessageCount > 1) {
            text = text + " (" + newMessageCount + ")";
        }
        newMessageTip.setText(text);
        newMessageTip.setVisibility(View.VISIBLE);
    }

    public final void clearNewMessageCount() {
        newMessageCount = 0;
        if (newMessageTip != null) {
            newMessageTip.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden unless there is both a positive count and a message to jump to; counts above 1 use
     * the numbered string.
     */
    public final void updateMentionTip() {
        if (mentionTip == null) {
            return;
        }
        if (mentionCount <= 0 || mentionMessage == null) {
            mentionTip.setVisibility(View.GONE);
            return;
        }
        String text = getString(R.string.chat_mention_tip);
        if (mentionCount > 1) {
            text = getString(R.string.chat_mention_tip_count, mentionCount);
        }
        mentionTip.setText(text);
        mentionTip.setVisibility(View.VISIBLE);
    }

    /**
     * Shown only when more than 8 messages are unread and at least one id of the first unread
     * message is known.
     */
    public final void updateUnreadTip() {
        if (unreadTip == null) {
            return;
        }
        if (unreadMessageCount <= 8 || (firstUnreadId <= 0 && firstUnreadServerId <= 0)) {
            unreadTip.setVisibility(View.GONE);
            return;
        }
        String text = getString(R.string.chat_unread_tip);
        if (unreadMessageCount > 1) {
            text = getString(R.string.chat_unread_tip_count, unreadMessageCount);
        }
        unreadTip.setText(text);
        unreadTip.setVisibility(View.VISIBLE);
    }

    /**
     * Jumps to the first unread message, matching by server id first and local id second. While a
     * page is loading it retries after 200 ms. If the message is not loaded, it loads another page
     * and posts itself again, up to 50 pages. Success or giving up clears all unread state and the
     * tip.
     */
    public final void scrollToFirstUnread() {
        if (adapter == null || messageList == null) {
            return;
        }
        if (isLoadingHistory) {
            handler.postDelayed(new ChatScrollRunnable(this, 0), 200);
            return;
        }
        int index = -1;
        if (firstUnreadServerId > 0) {
            index = adapter.positionOfServerId(firstUnreadServerId);
        }
        if (index < 0) {
            index = firstUnreadId > 0 ? adapter.positionOfLocalId(firstUnreadId) : -1;
        }
        if (index >= 0) {
            messageList.scrollToPosition(index);
            unreadMessageCount = 0;
            firstUnreadId = 0;
            firstUnreadServerId = 0;
            autoLoadAttempts = 0;
            if (unreadTip != null) {
                unreadTip.setVisibility(View.GONE);
            }
            return;
        }
        if (hasMoreHistory && autoLoadAttempts < 50) {
            autoLoadAttempts++;
            loadMoreHistory();
            handler.post(new ChatScrollRunnable(this, 1));
            return;
        }
        unreadMessageCount = 0;
        firstUnreadId = 0;
        firstUnreadServerId = 0;
        autoLoadAttempts = 0;
        if (unreadTip != null) {
            unreadTip.setVisibility(View.GONE);
        }
    }

    /**
     * Jumps to the message with server id `scrollTargetId`, paging in history up to 50 times the
     * same way. When found, the row is highlighted, the previous highlight is redrawn, and the
     * highlight is cleared after 800 ms.
     */
    public final void scrollToTarget() {
        if (adapter == null || messageList == null) {
            return;
        }
        if (isLoadingHistory) {
            handler.postDelayed(new ChatScrollRunnable(this, 2), 200);
            return;
        }
        int index = adapter.positionOfServerId(scrollTargetId);
        if (index >= 0) {
            messageList.scrollToPosition(index);
            long messageId = scrollTargetId;
            if (adapter != null && messageId > 0) {
                long previous = highlightedMessageId;
                highlightedMessageId = messageId;
                adapter.highlightMessageId = messageId;
                int pos = adapter.positionOfServerId(messageId);
                if (pos >= 0) {
                    adapter.notifyItemChanged(pos);
                }
                if (previous > 0 && previous != messageId) {
                    int prevPos = adapter.positionOfServerId(previous);
                    if (prevPos >= 0) {
                        adapter.notifyItemChanged(prevPos);
                    }
                }
                if (handler != null) {
                    handler.removeCallbacks(clearHighlightTask);
                    handler.postDelayed(clearHighlightTask, 800);
                }
            }
            scrollTargetId = 0;
            return;
        }
        if (hasMoreHistory && loadMoreAttempts < 50) {
            loadMoreAttempts++;
            loadMoreHistory();
            handler.post(new ChatScrollRunnable(this, 3));
            return;
        }
        scrollTargetId = 0;
    }

    /**
     * Prepends the next older page while keeping the view still. Before the load it records the
     * first visible position and its pixel offset; afterwards it scrolls to that position plus the
     * number of added rows. For example, first visible 0 at offset -12 with 20 rows added gives
     * `scrollToPositionWithOffset(20, -12)`.
     */
    public final void loadMoreHistory() {
        if (isLoadingHistory || !hasMoreHistory) {
            return;
        }
        isLoadingHistory = true;
        adapter.loadingMore = true;
        // When the adapter has a "more" row, it is row 0, and it is redrawn to show the loading
        // state.
        if (adapter.hasMore && !adapter.items.isEmpty()) {
            adapter.notifyItemChanged(0);
        }
        int beforeCount = adapter.getItemCount();
        int firstPos = -1;
        if (layoutManager != null) {
            firstPos = layoutManager.findFirstVisibleItemPosition();
        }
        int offset = 0;
        View first = messageList == null ? null : messageList.getChildAt(0);
        if (first != null) {
            offset = first.getTop();
        }
        List<ChatMessage> older = filterVisible(messageStore.loadMessages(conversationId, isGroup, oldestMessageId));
        markStaleMessages(older);
        if (!older.isEmpty()) {
            messages.addAll(0, older);
            oldestMessageId = minMessageId(messages);
        }
        // `hasMoreHistory` is recomputed even when the page was empty, so an exhausted history
        // stops further loads.
        hasMoreHistory = messageStore.hasMessagesBefore(conversationId, isGroup, oldestMessageId);
        adapter.setMessages(messages, hasMoreHistory);
        adapter.loadingMore = false;
        if (adapter.hasMore && !adapter.items.isEmpty()) {
            adapter.notifyItemChanged(0);
        }
        isLoadingHistory = false;
        int afterCount = adapter.getItemCount();
        int diff = afterCount - beforeCount;
        if (diff > 0 && layoutManager != null && firstPos >= 0) {
            layoutManager.scrollToPositionWithOffset(firstPos + diff, offset);
        }
    }

    /**
     * 80 dp in pixels, computed in `onCreate`.
     */
    public int swipeThresholdPx;

    /**
     * Smallest positive id in the list, or 0 when there is none; negative ids from failed inserts
     * are skipped. For [-5, 12, 9] it returns 9.
     */
    public static long minMessageId(ArrayList<ChatMessage> list) {
        long min = 0;
        if (list == null) {
            return min;
        }
        for (ChatMessage msg : list) {
            if (msg == null || msg.id <= 0) {
                continue;
            }
            if (min == 0 || msg.id < min) {
                min = msg.id;
            }
        }
        return min;
    }

    /**
     * Outgoing messages loaded from the store in status 0 have no timeout in this session, so they
     * are set to 2 in memory and, when stored, in the database.
     */
    public final void markStaleMessages(List<ChatMessage> list) {
        for (ChatMessage msg : list) {
            if (msg == null || !msg.self) {
                continue;
            }
            if (msg.status == 0) {
                msg.status = 2;
                if (msg.id > 0) {
                    messageStore.updateSendState(2, msg.id);
                }
            }
        }
    }

    /**
     * Decides whether a message belongs to this screen. Group messages must match the group id.
     * One-to-one messages with a receiver must rebuild to this conversation id; sender "222" and
     * receiver "111" give "111_222". Without a receiver, the sender must be self or the peer.
     */
    public final boolean belongsToConversation(ChatMessage message) {
        if (message == null) {
            return false;
        }
        if (isGroup) {
            return message.group && TextUtils.equals(conversationId, message.conversationId);
        }
        if (message.group) {
            return false;
        }
        String selfId = currentUser != null ? currentUser.phone : "";
        String peer = targetId;
        if (TextUtils.isEmpty(peer)) {
            peer = resolvePeerId(conversationId, selfId);
        }
        if (!TextUtils.isEmpty(message.receiverId)) {
            String expected = buildConversationId(message.senderTel, message.receiverId);
            return !TextUtils.isEmpty(expected) && expected.equals(conversationId);
        }
        return !TextUtils.isEmpty(peer)
                && !TextUtils.isEmpty(message.senderTel)
                && (message.senderTel.equals(selfId) || message.senderTel.equals(peer));
    }

    /**
     * Asks the server for messages newer than `latestMessageId`; `user_tel` is added only when the
     * profile has a non-blank phone.
     */
    public final void pullNewMessages() {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        String userTel = currentUser != null ? currentUser.phone : "";
        ChatCallbacks callback = new ChatCallbacks(this, 3);
        HashMap<String, String> params = new HashMap<>();
        params.put("conversation_id", conversationId);
        params.put("since_id", String.valueOf(latestMessageId));
        params.put("is_group", isGroup ? "1" : "0");
        if (userTel != null && userTel.trim().length() > 0) {
            params.put("user_tel", userTel);
        }
        ApiClient.get("message/pull", params, new CompositeHelper(28), callback);
    }

    /**
     * Groups are returned unfiltered. One-to-one chats get a new list holding only the messages
     * `belongsToConversation` accepts.
     */
    public final List<ChatMessage> filterVisible(ArrayList<ChatMessage> list) {
        if (isGroup) {
            return list;
        }
        ArrayList<ChatMessage> filtered = new ArrayList<>();
        for (ChatMessage msg : list) {
            if (belongsToConversation(msg)) {
                filtered.add(msg);
            }
        }
        return filtered;
    }

    /**
     * Appends messages that are not already loaded, and raises `latestMessageId` by their server
     * ids. Recall and group notices, like the user's own messages, do not count as new. Mentions
     * are counted only when not at the bottom; being at the bottom scrolls down and clears the
     * count instead.
     */
    public final void appendIncomingMessages(ArrayList<ChatMessage> list, boolean atBottom) {
        if (list.isEmpty()) {
            return;
        }
        int newUnread = 0;
        int newMentions = 0;
        ChatMessage newMention = null;
        for (ChatMessage msg : list) {
            if (msg == null) {
                continue;
            }
            if (containsMessage(msg)) {
                continue;
            }
            boolean systemNotice = isSystemNotice(msg);
            messages.add(msg);
            adapter.addMessage(msg);
            if (msg.serverId > latestMessageId) {
                latestMessageId = msg.serverId;
            }
            if (!systemNotice && !msg.self) {
                newUnread++;
            }
            if (!systemNotice && isMentionedMessage(msg)) {
                newMentions++;
                newMention = msg;
            }
        }
        if (!atBottom && newMentions > 0 && newMention != null) {
            mentionCount += newMentions;
            mentionMessage = newMention;
            updateMentionTip();
        }
        if (atBottom) {
            scrollToBottom();
            clearNewMessageCount();
        } else if (newUnread > 0) {
            addNewMessageCount(newUnread);
        }
    }

    /**
     * Joins two ids in ascending string order: ("b", "a") gives "a_b". Either id empty gives "".
     */
    public final String buildConversationId(String left, String right) {
        if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            return "";
        }
        if (left.compareTo(right) <= 0) {
            return left + "_" + right;
        }
        return right + "_" + left;
    }

    /**
     * Returns the other half of an "a_b" id. An id without '_' or with more than two parts is
     * returned unchanged, and an id that does not contain `self` gives "": "111_222" with self
     * "333" gives "".
     */
    public final String resolvePeerId(String conversation, String self) {
        if (TextUtils.isEmpty(conversation) || !conversation.contains("_")) {
            return conversation;
        }
        String[] parts = conversation.split("_");
        if (parts.length != 2) {
            return conversation;
        }
        if (parts[0].equals(self)) {
            return parts[1];
        }
        if (parts[1].equals(self)) {
            return parts[0];
        }
        return "";
    }

    /**
     * Recall and group notices are system entries: they do not count as unread and are never
     * checked for mentions.
     */
    public static boolean isSystemNotice(ChatMessage message) {
        if (message == null) {
            return false;
        }
        String type = message.messageType;
        return "revoke".equals(type) || "group_notice".equals(type);
    }

    public static boolean isRevoked(ChatMessage message) {
        return message != null && "revoke".equals(message.messageType);
    }

    /**
     * Chooses the recall text: the user's own message, a named group member (name, else phone), or
     * a generic other party.
     */
    public final String recalledText(ChatMessage message) {
        if (message == null) {
            return getString(R.string.message_recalled);
        }
        if (message.self) {
            return getString(R.string.message_recalled_self);
        }
        if (message.group) {
            String sender = message.senderName;
            if (TextUtils.isEmpty(sender)) {
                sender = message.senderTel;
            }
            if (!TextUtils.isEmpty(sender)) {
                return getString(R.string.message_recalled_member, sender);
            }
        }
        return getString(R.string.message_recalled_other);
    }

    /**
     * Copies a recall into the first loaded message and the first adapter message with the same
     * server id. The adapter is checked only if the loaded list had a match. A message with no
     * server id is ignored.
     */
    public final void syncRecalledMessage(ChatMessage target) {
        if (target.serverId <= 0) {
            return;
        }
        boolean updated = false;
        for (ChatMessage item : messages) {
            if (item == null || item.serverId != target.serverId) {
                continue;
            }
            item.messageType = target.messageType;
            item.content = target.content;
            item.mediaUrl = target.mediaUrl;
            updated = true;
            break;
        }
        if (updated && adapter != null && target.serverId > 0) {
            boolean adapterUpdated = false;
            for (ChatMessage item : (ArrayList<ChatMessage>) adapter.messages) {
                if (item == null || item.serverId != target.serverId) {
                    continue;
                }
                item.messageType = target.messageType;
                item.content = target.content;
                item.mediaUrl = target.mediaUrl;
                adapterUpdated = true;
                break;
            }
            if (adapterUpdated) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Matches by server id when the message has one; otherwise by a positive local id. A message
     * with server id 0 and id 15 matches a loaded item with id 15.
     */
    public final boolean containsMessage(ChatMessage message) {
        long serverId = message.serverId;
        long localId = message.id;
        for (ChatMessage item : messages) {
            if (item == null) {
                continue;
            }
            if (serverId > 0 && item.serverId == serverId) {
                return true;
            }
            if (serverId <= 0 && localId > 0 && item.id == localId) {
                return true;
            }
        }
        return false;
    }

    public final void hideMorePanel() {
        if (morePanel != null) {
            morePanel.setVisibility(View.GONE);
        }
    }

    public final void hideEmojiPanel() {
        if (emojiPanel != null) {
            emojiPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the emoji grid from the emoji directory, creating default PNGs from text first when
     * the directory is empty. Saved names come first in their saved order, and the other files
     * follow, sorted.
     */
    public final void loadEmojiPanel() {
        MultiTypeAdapter adapter = emojiAdapter;
        if (adapter == null) {
            return;
        }
        File emojiDir = ImageFiles.getEmojiDir(this);
        if (emojiDir.listFiles() == null || emojiDir.listFiles().length == 0) {
            // render the default emoji characters into png files on first use
            int size = (int) (48 * getResources().getDisplayMetrics().density);
            java.util.List<String> defaults = java.util.Arrays.asList(ImageFiles.emojiSequences);
            for (int i = 0; i < defaults.size(); i++) {
                String emoji = defaults.get(i);
                // Files are numbered from 1 with two digits, so index 9 becomes emoji_10.png.
                String fileName = String.format("emoji_%02d.png", i + 1);
                File target = new File(emojiDir, fileName);
                if (!target.exists()) {
                    Bitmap bitmap = null;
                    if (emoji != null && emoji.length() != 0) {
                        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setTextSize(size * 0.7f);
                        paint.setTypeface(Typeface.DEFAULT);
                        Paint.FontMetrics metrics = paint.getFontMetrics();
                        // Centers the glyph vertically. With a 96-pixel image, ascent -70 and
                        // descent 18, the baseline is 48 + 26 = 74.
                        float baseline = (size / 2.0f) - ((metrics.ascent + metrics.descent) / 2.0f);
                        canvas.drawText(emoji, size / 2.0f, baseline, paint);
                    }
                    if (bitmap != null) {
                        File parent = target.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        try (java.io.FileOutputStream out = new java.io.FileOutputStream(target)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        ArrayList<File> files = new ArrayList<>();
        File[] children = emojiDir.listFiles();
        if (children != null) {
            for (File file : children) {
                if (!file.isFile()) {
                    continue;
                }
                String name = file.getName();
                if (name != null) {
                    String lower = name.toLowerCase();
                    // Only these image extensions are listed, compared in lower case.
                    if (lower.endsWith(".png")
                            || lower.endsWith(".jpg")
                            || lower.endsWith(".jpeg")
                            || lower.endsWith(".webp")
                            || lower.endsWith(".gif")) {
                        files.add(file);
                    }
                }
            }
        }
        SharedPreferences prefs = getSharedPreferences("oldchat_emoji_prefs", MODE_PRIVATE);
        // The saved order is a newline-separated list of file names; blank entries are dropped.
        String saved = prefs.getString("emoji_order", "");
        List<String> order;
        if (TextUtils.isEmpty(saved)) {
            order = Collections.<String>emptyList();
        } else {
            ArrayList<String> names = new ArrayList<>();
            for (String part : saved.split("\n")) {
                String trimmed = part == null ? "" : part.trim();
                if (trimmed.length() > 0) {
                    names.add(trimmed);
                }
            }
            order = names;
        }
        if (order != null && !order.isEmpty()) {
            HashMap<String, File> map = new HashMap<>();
            for (File file : files) {
                if (file != null) {
                    map.put(file.getName(), file);
                }
            }
            ArrayList<File> ordered = new ArrayList<>();
            for (String name : order) {
                // `remove` means each file is placed once, and saved names whose files are gone
                // are skipped.
                File file = map.remove(name);
                if (file != null) {
                    ordered.add(file);
                }
            }
            // Files not in the saved order follow it, sorted by `SortComparator(4)`.
            ArrayList<File> remaining = new ArrayList<>(map.values());
            Collections.sort(remaining, new SortComparator(4));
            ordered.addAll(remaining);
            files = ordered;
        } else {
            Collections.sort(files, new SortComparator(5));
        }
        adapter.setItems(files);
    }

    /**
     * Finds the group record for this conversation by a linear search of `ApiClient.getGroups`; it
     * returns null if there is none.
     */
    public final GroupInfo findCurrentGroup() {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        ArrayList<GroupInfo> groups = ApiClient.getGroups(this);
        for (GroupInfo group : groups) {
            if (group == null) {
                continue;
            }
            if (conversationId.equals(group.groupId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Gives the adapter every name that can follow '@' in this group: mention-all, plus for each
     * member their display name, user name, chat id and phone. Unlike `buildMentionCandidates`,
     * the current user is included. One-to-one and notice chats get null.
     */
    public final void refreshMentionCandidates() {
        if (adapter == null) {
            return;
        }
        if (!isGroup || isServiceConversation) {
            adapter.setMentionNames(null);
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        String all = getString(R.string.chat_mention_all);
        if (!TextUtils.isEmpty(all)) {
            names.add(all);
        }
        GroupInfo group = findCurrentGroup();
        ArrayList<String> memberIds = new ArrayList<>();
        if (group != null) {
            memberIds.addAll(group.getMemberList());
            if (!TextUtils.isEmpty(group.ownerId) && !memberIds.contains(group.ownerId)) {
                memberIds.add(0, group.ownerId);
            }
        }
        if (currentUser != null && !TextUtils.isEmpty(currentUser.phone)
                && !memberIds.contains(currentUser.phone)) {
            memberIds.add(currentUser.phone);
        }
        HashMap<String, UserProfile> contactMap = buildContactMap();
        for (String id : memberIds) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            UserProfile contact = contactMap.get(id);
            String name = id;
            if (contact != null) {
                addUnique(contact.displayName(), names);
                addUnique(contact.userName, names);
                addUnique(contact.oldChatId, names);
                name = contact.phone;
            }
            addUnique(name, names);
        }
        adapter.setMentionNames(names);
    }

    /**
     * Maps phone to profile: friends first, then contacts and the current user. A later entry for
     * a phone already present only fills in the non-empty fields through `mergeContact`.
     */
    public final HashMap<String, UserProfile> buildContactMap() {
        HashMap<String, UserProfile> contactMap = new HashMap<>();
        ArrayList<UserProfile> friends = ApiClient.getFriends(this);
        for (UserProfile item : friends) {
            if (item == null || TextUtils.isEmpty(item.phone)) {
                continue;
            }
            contactMap.put(item.phone, item);
        }
        ArrayList<UserProfile> contacts = ApiClient.getContacts(this);
        for (UserProfile item : contacts) {
            if (item == null || TextUtils.isEmpty(item.phone)) {
                continue;
            }
            UserProfile existing = contactMap.get(item.phone);
            if (existing == null) {
                contactMap.put(item.phone, item);
            } else {
                mergeContact(existing, item);
            }
        }
        if (currentUser != null && !TextUtils.isEmpty(currentUser.phone)) {
            UserProfile existing = contactMap.get(currentUser.phone);
            if (existing == null) {
                contactMap.put(currentUser.phone, currentUser);
            } else {
                mergeContact(existing, currentUser);
            }
        }
        return contactMap;
    }

    /**
     * Copies only the non-empty name, chat id, avatar and signature from `source`; phone and other
     * fields of `target` stay as they were.
     */
    public final void mergeContact(UserProfile target, UserProfile source) {
        if (source == null) {
            return;
        }
        if (!TextUtils.isEmpty(source.userName)) {
            target.userName = source.userName;
        }
        if (!TextUtils.isEmpty(source.oldChatId)) {
            target.oldChatId = source.oldChatId;
        }
        if (!TextUtils.isEmpty(source.headUrl)) {
            target.headUrl = source.headUrl;
        }
        if (!TextUtils.isEmpty(source.signature)) {
            target.signature = source.signature;
        }
    }

    public final boolean isMentionedMessage(ChatMessage message) {
        if (message.self || !isGroup || isServiceConversation) {
            return false;
        }
        String text = ApiClient.extractText(message.content);
        if (TextUtils.isEmpty(text) || currentUser == null) {
            return false;
        }
        ArrayList<String> tokens = new ArrayList<>();
        if (currentUser != null) {
            addUnique(getString(R.string.chat_mention_all), tokens);
            addUnique(currentUser.displayName(), tokens);
            addUnique(currentUser.userName, tokens);
            addUnique(currentUser.oldChatId, tokens);
            addUnique(currentUser.phone, tokens);
        }
        for (String token : tokens) {
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(token)) {
                continue;
            }
            // a mention is "@token" followed by whitespace or the end of the text
            int length = text.length();
            int start = 0;
            while (start < length) {
                int index = text.indexOf('@', start);
                // An '@' in the last position cannot start a token, so the scan stops there.
                if (index < 0 || index >= length - 1) {
                    break;
                }
                start = index + 1;
                if (start + token.length() <= length
                        && text.startsWith(token, start)) {
                    int end = start + token.length();
                    if (end == length || Character.isWhitespace(text.charAt(end))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A user listed in the mute list is muted. When mute-all is on, the result is muted unless the
     * user has a phone, is not personally muted and is authorized. So an authorized member outside
     * the list can still speak under mute-all.
     */
    public final boolean isGroupMuted() {
        if (!isGroup || isServiceConversation) {
            return false;
        }
        GroupInfo info = findCurrentGroup();
        if (info == null) {
            return false;
        }
        String userTel = currentUser != null ? currentUser.phone : "";
        boolean muted = false;
        if (userTel != null && userTel.trim().length() != 0) {
            for (String memberId : info.getMuteMemberList()) {
                if (userTel.equals(memberId)) {
                    muted = true;
                    break;
                }
            }
        }
        if (info.isMuteAllEnabled()) {
            boolean muteAll = true;
            if (userTel != null && userTel.trim().length() != 0 && !muted) {
                muteAll = !info.isAuthorized(userTel);
            }
            muted = muteAll;
        }
        return muted;
    }

    /**
     * Notice conversations can never send, and one-to-one chats always can. In a muted group this
     * also shows a toast, so callers do not show their own.
     */
    public final boolean canSendMessage() {
        if (isServiceConversation) {
            return false;
        }
        if (!isGroup) {
            return true;
        }
        if (!isGroupMuted()) {
            return true;
        }
        Toast.makeText(this, R.string.chat_group_muted, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Leaves voice mode if the group mutes the user, then enables or disables every send control
     * and switches the hint to match. When muted, both panels are hidden. One-to-one and notice
     * chats are left alone.
     */
    public final void updateInputState() {
        if (!isGroup || isServiceConversation) {
            return;
        }
        boolean muted = isGroupMuted();
        if (muted && isVoiceMode) {
            isVoiceMode = false;
            updateInputMode();
        }
        if (inputEdit != null) {
            inputEdit.setEnabled(!muted);
            inputEdit.setHint(muted ? R.string.chat_input_muted : R.string.chat_input_hint);
        }
        if (sendButton != null) {
            sendButton.setEnabled(!muted);
        }
        if (voiceToggle != null) {
            voiceToggle.setEnabled(!muted);
        }
        if (plusButton != null) {
            plusButton.setEnabled(!muted);
        }
        if (voiceHoldButton != null) {
            voiceHoldButton.setEnabled(!muted);
        }
        if (actionImage != null) {
            actionImage.setEnabled(!muted);
        }
        if (actionEmoji != null) {
            actionEmoji.setEnabled(!muted);
        }
        if (actionFile != null) {
            actionFile.setEnabled(!muted);
        }
        if (actionRedPacket != null) {
            actionRedPacket.setEnabled(!muted);
        }
        if (actionVideo != null) {
            actionVideo.setEnabled(!muted);
        }
        if (muted) {
            hideMorePanel();
            hideEmojiPanel();
        }
    }

    /**
     * Builds an outgoing message in status 0, marked as read and as the user's own, with the
     * current time. It needs a non-null `currentUser`, which the send methods check first.
     */
    public final ChatMessage buildOutgoingMessage(String type, String content, String mediaUrl) {
        ChatMessage message = new ChatMessage();
        message.conversationId = conversationId;
        message.conversationName = conversationName;
        message.senderTel = currentUser.phone;
        // Falls back to the localized "me" label when the profile has no display name.
        message.senderName = TextUtils.isEmpty(currentUser.displayName()) ? getString(R.string.label_me_self) : currentUser.displayName();
        message.senderHeadUrl = currentUser.headUrl;
        message.receiverId = targetId;
        message.messageType = type;
        message.mediaUrl = mediaUrl;
        message.content = content;
        message.timestamp = System.currentTimeMillis();
        message.group = isGroup;
        message.self = true;
        message.isRead = true;
        message.status = 0;
        return message;
    }

    public final List<ChatMessage> unusedPlaceholder() {
        return null;
    }

    /**
     * Swaps the text box and send button for the hold-to-talk button, and the reverse. Voice mode
     * also hides the keyboard and both panels. The notice conversation is skipped, since its
     * controls stay hidden.
     */
    public final void updateInputMode() {
        if (isServiceConversation) {
            return;
        }
        if (isVoiceMode) {
            hideKeyboard();
            inputEdit.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            voiceHoldButton.setVisibility(View.VISIBLE);
            voiceToggle.setImageResource(R.drawable.chatting_setmode_keyboard_btn);
            voiceToggle.setContentDescription(getString(R.string.chat_keyboard));
            hideMorePanel();
            hideEmojiPanel();
        } else {
            inputEdit.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            voiceHoldButton.setVisibility(View.GONE);
            voiceToggle.setImageResource(R.drawable.chatting_setmode_voice_btn);
            voiceToggle.setContentDescription(getString(R.string.chat_voice));
        }
    }

    /**
     * Ends a recording, deleting the file when `send` is false or uploading it with the length
     * when true. The length is rounded to the nearest second, with a minimum of 1: 2,400 ms gives
     * 2, 2,600 ms gives 3, and 300 ms gives 1. With no start time the length is 0.
     */
    public final void stopVoiceRecording(boolean send) {
        int length = 0;
        if (recordStartTime > 0) {
            long elapsed = System.currentTimeMillis() - recordStartTime;
            length = (int) Math.max(1, (elapsed + 500) / 1000);
        }
        if (recorder == null) {
            isRecording = false;
            if (voiceHoldButton != null) {
                voiceHoldButton.setText(R.string.chat_hold_to_talk);
            }
            return;
        }
        try {
            // `MediaRecorder.stop` throws when nothing usable was recorded, so failures here and
            // in `release` are ignored and cleanup continues.
            recorder.stop();
        } catch (Exception ignored) {
        }
        try {
            recorder.release();
        } catch (Exception ignored) {
        }
        recorder = null;
        isRecording = false;
        if (voiceHandler != null && voiceTimerTask != null) {
            voiceHandler.removeCallbacks(voiceTimerTask);
        }
        if (voiceHoldButton != null) {
            voiceHoldButton.setText(R.string.chat_hold_to_talk);
        }
        if (!send) {
            if (voiceFile != null && voiceFile.exists()) {
                voiceFile.delete();
            }
            voiceFile = null;
            return;
        }
        File file = voiceFile;
        // The field is cleared before uploading, so a later stop cannot reuse or delete this file.
        voiceFile = null;
        if (file == null || !file.exists()) {
            return;
        }
        Uri uri = Uri.fromFile(file);
        // The recorded file goes through `ApiClient.uploadImage`, with the length carried by the
        // callback object.
        DialogWrapper callback = new DialogWrapper(this, length);
        ApiClient.uploadImage(this, uri, callback);
    }

    public float downY;
    public boolean isVoiceCancelled;

    /**
     * Shows the cancel text while `isVoiceCancelled` is set; otherwise it shows the release prompt
     * with the elapsed seconds.
     */
    public final void updateVoiceHint(int seconds) {
        if (voiceHoldButton == null) {
            return;
        }
        if (isVoiceCancelled) {
            voiceHoldButton.setText(R.string.chat_hold_cancel);
            return;
        }
        voiceHoldButton.setText(getString(R.string.chat_hold_release_format, seconds));
    }

    /**
     * Works out a display name and byte size for a picked URI. For content URIs it asks the
     * provider first. Otherwise the name comes from the last path segment, and the size from the
     * file length or the asset descriptor. The size stays -1 when nothing reports a positive
     * length.
     */
    public final FileInfo queryFileInfo(Uri uri) {
        String name = null;
        long size = -1;
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            String last = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(last)) {
                // Drops anything up to the last '/' or '\\', unless that separator is the final
                // character.
                int slash = Math.max(last.lastIndexOf('/'), last.lastIndexOf('\\'));
                name = slash >= 0 && slash < last.length() - 1 ? last.substring(slash + 1) : last;
            }
        }
        if (size <= 0) {
            if ("file".equals(scheme)) {
                String path = uri.getPath();
                File file = new File(path);
                if (file.exists()) {
                    size = file.length();
                }
            } else {
                AssetFileDescriptor afd = null;
                try {
                    afd = getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (afd != null) {
                        // `getLength` can report an unknown length, so only positive values are
                        // accepted.
                        long length = afd.getLength();
                        if (length > 0) {
                            size = length;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return new FileInfo(name, size);
    }

    /**
     * Turns a name into a single line and keeps the part after the last path separator: "
     * docs/report.pdf\n" gives "report.pdf". A name ending in a separator is kept whole; null
     * gives "".
     */
    public static String fileNameOf(String name) {
        if (name == null) {
            return "";
        }
        String cleaned = name.replace('\n', ' ').replace('\r', ' ').trim();
        int index = Math.max(cleaned.lastIndexOf('/'), cleaned.lastIndexOf('\\'));
        String base = cleaned;
        if (index >= 0 && index < cleaned.length() - 1) {
            base = cleaned.substring(index + 1);
        }
        return base.trim();
    }

    /**
     * Gives a one-line preview: the extracted text for text messages and the display name for
     * files. An empty value becomes the type's localized tag, or "" for other types.
     */
    public final String previewTextOf(ChatMessage message) {
        if (message == null) {
            return "";
        }
        String raw = message.content;
        String type = message.messageType != null ? message.messageType : "text";
        String value = raw;
        if ("text".equals(type)) {
            value = ApiClient.extractText(raw);
        } else if ("file".equals(type)) {
            value = ApiClient.getFileDisplayName(this, raw);
        }
        if (TextUtils.isEmpty(value)) {
            if ("image".equals(type)) {
                value = getString(R.string.message_image_tag);
            } else if ("video".equals(type)) {
                value = getString(R.string.message_video_tag);
            } else if ("voice".equals(type)) {
                value = getString(R.string.message_voice_tag);
            } else if ("emoji".equals(type)) {
                value = getString(R.string.message_emoji_tag);
            } else {
                value = "";
            }
        }
        if (value != null) {
            return value.replace('\n', ' ').replace('\r', ' ').trim();
        }
        return "";
    }

    /**
     * Shows the upload state. The bar's progress is clamped to 0–100, so -5 shows 0, while the
     * text gets the percent as passed. An empty name shows the "unknown file" text.
     */
    public final void updateUploadProgress(int percent, String name) {
        if (fileUploadBar == null) {
            return;
        }
        if (fileUploadProgress != null) {
            fileUploadProgress.setProgress(Math.max(0, Math.min(100, percent)));
        }
        if (fileUploadText != null) {
            String safeName = fileNameOf(name);
            if (TextUtils.isEmpty(safeName)) {
                safeName = getString(R.string.message_file_unknown);
            }
            fileUploadText.setText(getString(R.string.chat_file_uploading, safeName, percent));
        }
    }

    public final void hideFileUploadBar() {
        if (fileUploadBar != null) {
            fileUploadBar.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the provider's name after `fileNameOf`; otherwise it returns the fallback, or "" for
     * a null fallback.
     */
    public final String resolveFileName(Uri uri, String fallback) {
        String name = fallback == null ? "" : fallback;
        FileInfo info = queryFileInfo(uri);
        if (!TextUtils.isEmpty((String) info.name)) {
            String safe = fileNameOf((String) info.name);
            if (!TextUtils.isEmpty(safe)) {
                return safe;
            }
        }
        return name;
    }

    /**
     * Shows the picked red-packet image with the "change" hint, or hides it and shows the pick
     * hint; it does nothing until all three views are set.
     */
    public final void updateRedPacketImage() {
        ImageView imageView = redPacketImageView;
        if (imageView == null || redPacketImageHint == null || redPacketImageContainer == null) {
            return;
        }
        int visibility;
        if (pendingImageUri != null) {
            visibility = View.VISIBLE;
            imageView.setVisibility(View.VISIBLE);
            ImageUtils.displayImage(redPacketImageView, pendingImageUri.toString());
            redPacketImageHint.setText(R.string.red_packet_image_pick);
        } else {
            visibility = View.GONE;
            imageView.setVisibility(View.GONE);
            redPacketImageHint.setText(R.string.red_packet_image_hint);
        }
        redPacketImageContainer.setVisibility(visibility);
    }

    // Other names the listeners call these members by.

    public static void sendInputMessage(ChatActivity activity) {
        sendTextMessage(activity);
    }

    public static void compressAndSendImage(ChatActivity activity, FilePair files, String fileName, String thumbUrl) {
        uploadPairedFile(activity, files, fileName, thumbUrl);
    }

    public static void deleteTempFiles(ChatActivity activity, FilePair files) {
        deleteFilePair(activity, files);
    }

    public static void recallMessage(ChatActivity activity, ChatMessage message) {
        applyRevokedMessage(activity, message);
    }

    public final void startPicker(int requestCode) {
        pickImage(requestCode);
    }

    public final void openFilePicker(int requestCode) {
        pickImage(requestCode);
    }

    /**
     * Acknowledgements from this entry point update the message exactly as `onMessageSent` does.
     */
    public final void onMessageAcked(ChatMessage message, ChatMessage response) {
        onMessageSent(message, response);
    }

    public final void onScrolledToBottom() {
        clearNewMessageCount();
    }

    /** The socket is connected again: fetch what arrived meanwhile. */
    public final void onSocketConnected() {
        pullNewMessages();
    }

    public final void refreshMessages() {
        pullNewMessages();
    }

    /** A file message was appended: its upload bar goes away. */
    public final void onFileMessageAppended() {
        hideFileUploadBar();
    }

    /** A reply is typed, so the text box replaces the hold-to-talk button. */
    public final void prepareReplyInput() {
        if (isVoiceMode) {
            isVoiceMode = false;
            updateInputMode();
        }
    }

    public final void pickImage(int requestCode) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        intent.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(Intent.createChooser(intent,
                getString(requestCode == REQUEST_PICK_EMOJI ? R.string.chat_emoji_add : R.string.chat_image)),
                requestCode);
    }

    /**
     * Writes a send state in every place a message lives: the object itself, and for positive
     * local ids the stored send state and `server_id`. It then updates the adapter's copy with the
     * same local id, and the first matching row outside view types 2 and 3, which is redrawn. A
     * zero local id stops after the object and the store.
     */
    public final void updateMessageStatus(ChatMessage message, int state, long serverId) {
        if (message == null) {
            return;
        }
        message.status = state;
        if (serverId > 0) {
            message.serverId = serverId;
        }
        if (message.id > 0) {
            messageStore.updateSendState(state, message.id);
            if (serverId > 0) {
                long localId = message.id;
                if (localId > 0 && serverId > 0) {
                    SQLiteDatabase database = ((DatabaseHelper) messageStore.dbHelper).getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("server_id", Long.valueOf(serverId));
                    database.update("messages", values, "id = ?", new String[]{String.valueOf(localId)});
                }
            }
        }
        MessageAdapter adapter = this.adapter;
        long localId = message.id;
        if (localId == 0) {
            return;
        }
        // The adapter's list may hold a separate object for the same message, so its status and
        // server id are set as well.
        for (ChatMessage item : (ArrayList<ChatMessage>) adapter.messages) {
            if (item == null || item.id != localId) {
                continue;
            }
            item.status = state;
            if (serverId > 0) {
                item.serverId = serverId;
            }
            break;
        }
        ArrayList rows = adapter.items;
        for (int i = 0; i < rows.size(); i++) {
            ChatListItem row = (ChatListItem) rows.get(i);
            int viewType = row.type;
            if (viewType == 2 || viewType == 3) {
                continue;
            }
            ChatMessage rowMessage = row.message;
            if (rowMessage != null && rowMessage.id == localId) {
                rowMessage.status = state;
                if (serverId > 0) {
                    rowMessage.serverId = serverId;
                }
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }
}
