/*
 * Holds the shared WebSocket session for the logged-in user. start() records the application
 * context and phone, enables reconnects and calls connect(), which opens an OkHttp socket served
 * by a WsListener. Connection state lives in the connected and connecting flags. Two
 * HeartbeatRunnable tasks on timerHandler carry the heartbeat and the backoff reconnect. Incoming
 * messages return here for notifications and group name lookup, and a kick runs forceLogout, which
 * stops reconnects and returns to the login screen.
 */
package app.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanvonia.oldchat.OldChatApp;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.LoginActivity;

import java.util.ArrayList;

import app.actions.SocketListener;
import app.chat.model.ChatMessage;
import app.chat.model.GroupInfo;
import api.ApiClient;
import events.ResultPoster;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public final class WsManager {
    public static final WsManager instance = new WsManager();
    public boolean connected;
    public final HeartbeatRunnable heartbeatTask;
    public final HeartbeatRunnable reconnectTask;
    public Context context = null;
    public OkHttpClient httpClient = null;
    public WebSocket socket = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw list of SocketListener objects; addListener skips null and duplicates, and StateNotifier
     * copies it before notifying.
     */
    public final ArrayList listeners = new ArrayList();
    public String userTel = null;
    public boolean connecting = false;
    /**
     * Gates scheduleReconnect; start() sets it and forceLogout clears it.
     */
    public boolean reconnectEnabled = false;
    /**
     * Makes forceLogout run only once until the next start() resets it.
     */
    public boolean kicked = false;
    /**
     * Counts retries since the last open; onOpen sets it to 0, and scheduleReconnect increments it
     * before computing the delay.
     */
    public int reconnectAttempts = 0;

    public WsManager() {
        this.heartbeatTask = new HeartbeatRunnable(this, 0);
        this.reconnectTask = new HeartbeatRunnable(this, 1);
    }

    /**
     * Orders the two ids with String.compareTo so both sides get the same id: ("200", "100") and
     * ("100", "200") both give "100_200". The order is lexicographic, so "9" sorts after "10".
     * Returns empty when either id is null or empty.
     */
    public static String buildConversationId(String userA, String userB) {
        if (!TextUtils.isEmpty(userA) && !TextUtils.isEmpty(userB)) {
            return userA.compareTo(userB) <= 0 ? userA + "_" + userB : userB + "_" + userA;
        }
        return "";
    }

    public static void scheduleReconnect(WsManager wsManager) {
        if (wsManager.reconnectEnabled) {
            // Delay grows by 2 seconds per attempt, capped at 30 seconds.
            long delay = ++wsManager.reconnectAttempts * 2000L;
            // Example: attempt 3 waits 6 seconds, attempt 15 reaches 30 seconds, and every later
            // attempt stays at 30.
            if (delay > 30000) {
                delay = 30000;
            }
            // Removing first keeps a single pending reconnect when this is called again before the
            // task runs.
            wsManager.timerHandler.removeCallbacks(wsManager.reconnectTask);
            wsManager.timerHandler.postDelayed(wsManager.reconnectTask, delay);
        }
    }

    public final void addListener(SocketListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Does nothing without a user phone or while a connection is open or pending; connecting is
     * set before the asynchronous open so repeated calls do not start a second socket. The
     * OkHttpClient is created once and reused.
     */
    public final void connect() {
        if (!TextUtils.isEmpty(this.userTel) && !this.connecting && !this.connected) {
            this.connecting = true;
            if (this.httpClient == null) {
                this.httpClient = new OkHttpClient();
            }
            // http becomes ws and https becomes wss, then the ws path and user_tel query are
            // appended directly, so the path joins cleanly only if the address ends with a slash.
            String wsUrl = ApiClient.getServerAddress(ApiClient.SERVER_URL).replace("http://", "ws://").replace("https://", "wss://") + "ws?user_tel=" + this.userTel;
            Request request = new Request.Builder().url(wsUrl).build();
            this.socket = this.httpClient.newWebSocket(request, new WsListener(this));
        }
    }

    /**
     * Cancels both timers, closes with the normal code 1000 and clears the flags so connect() may
     * run again; reconnectEnabled is left for callers to set.
     */
    public final void disconnect() {
        this.timerHandler.removeCallbacks(this.heartbeatTask);
        WebSocket webSocket = this.socket;
        if (webSocket != null) {
            webSocket.close(1000, "bye");
            this.socket = null;
        }
        this.connected = false;
        this.connecting = false;
        this.timerHandler.removeCallbacks(this.reconnectTask);
    }

    /**
     * Runs once per session. It clears the saved session preferences, stops WsService and posts
     * the message, or account_banned when it is empty, as a ResultPoster of kind 2. It then opens
     * LoginActivity as a new, cleared task. With no context it only disconnects.
     */
    public final void forceLogout(String message) {
        String logoutMessage;
        if (this.kicked) {
            return;
        }
        this.kicked = true;
        this.reconnectEnabled = false;
        disconnect();
        final Context context = this.context;
        if (context == null) {
            return;
        }
        context.getSharedPreferences("oldchat_session", Context.MODE_PRIVATE).edit().clear().apply();
        this.context.stopService(new Intent(this.context, WsService.class));
        if (TextUtils.isEmpty(message)) {
            logoutMessage = this.context.getString(R.string.account_banned);
        } else {
            logoutMessage = message;
        }
        this.mainHandler.post(new ResultPoster(this, logoutMessage, 2));
        Intent loginIntent = new Intent(this.context, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(loginIntent);
    }

    public final void showNotification(ChatMessage message) {
        CharSequence title;
        Notification notification;
        Context context;
        int resId;
        // Nothing is shown for own messages, when notifications are off in settings (default on),
        // for muted conversations, or while the app is in the foreground.
        if (message.self || !this.context.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).getBoolean("notify_enabled", true)) {
            return;
        }
        boolean isMuted = ApiClient.isConversationMuted(this.context, message.conversationId, message.group);
        if (isMuted || OldChatApp.inForeground) {
            return;
        }
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        final boolean sound = this.context.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).getBoolean("notify_sound", true);
        // The sound setting picks one of two channels, because a channel's sound is fixed once it
        // is created on Android O and later; each channel is created on first use.
        String channelId = sound ? "oldchat_messages" : "oldchat_messages_silent";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            int importance = sound ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, this.context.getString(R.string.notification_channel_messages), importance);
            if (!sound) {
                channel.setSound(null, null);
                channel.enableVibration(false);
            }
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(this.context, ChatActivity.class);
        intent.putExtra("conversation_id", message.conversationId);
        intent.putExtra("conversation_name", message.conversationName);
        intent.putExtra("is_group", message.group);
        if (message.group) {
            intent.putExtra("target_id", message.conversationId);
        } else {
            intent.putExtra("target_id", message.senderTel);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String cid = message.conversationId;
        // The same conversation id always gives the same code, so FLAG_UPDATE_CURRENT refreshes
        // the extras and notify() replaces that conversation's earlier notification; a null id
        // uses 2000.
        int requestCode = Math.abs(cid == null ? 0 : cid.hashCode()) + 2000;
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, requestCode, intent, flags);
        // The title is the sender for one-to-one chats and the conversation for groups, falling
        // back to the phone or id and then to empty.
        if (!message.group) {
            title = message.senderName;
            if (TextUtils.isEmpty(title)) {
                title = message.senderTel;
                if (title == null) {
                    title = "";
                }
            }
        } else {
            title = message.conversationName;
            if (TextUtils.isEmpty(title)) {
                title = message.conversationId;
                if (title == null) {
                    title = "";
                }
            }
        }
        String messageType = message.messageType;
        if (messageType == null) {
            messageType = "text";
        }
        // The body starts as the preview of content. Files get a summary and red packets always
        // show their tag; other types show a tag only when the preview is empty.
        String body = ApiClient.toPreview(message.content);
        if ("file".equals(messageType)) {
            body = ApiClient.fileSummary(this.context, body);
        } else if ("red_packet".equals(messageType)) {
            context = this.context;
            resId = R.string.message_red_packet_tag;
            body = context.getString(resId);
        } else if ("call".equals(messageType)) {
            if (TextUtils.isEmpty(body)) {
                context = this.context;
                resId = R.string.message_call_tag;
                body = context.getString(resId);
            }
        } else {
            if (TextUtils.isEmpty(body)) {
                if ("image".equals(messageType)) {
                    context = this.context;
                    resId = R.string.message_image_tag;
                    body = context.getString(resId);
                } else if ("voice".equals(messageType)) {
                    context = this.context;
                    resId = R.string.message_voice_tag;
                    body = context.getString(resId);
                } else if ("emoji".equals(messageType)) {
                    context = this.context;
                    resId = R.string.message_emoji_tag;
                    body = context.getString(resId);
                }
            }
            if (body == null) {
                body = "";
            }
        }
        String baseText = (body == null ? "" : body);
        CharSequence contentText = baseText;
        // Group bodies carry the sender as a prefix, e.g. sender 200 with text hi gives "200: hi".
        if (message.group) {
            String sender = message.senderName;
            if (TextUtils.isEmpty(sender)) {
                sender = message.senderTel;
                if (sender == null) {
                    sender = "";
                }
            }
            contentText = sender + ": " + (!TextUtils.isEmpty(baseText) ? baseText : "");
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);
        builder.setSmallIcon(R.drawable.icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon));
        if (title != null) {
            // Title and text are each cut to 5120 characters before they are set.
            if (title.length() > 5120) {
                title = title.subSequence(0, 5120);
            }
            builder.setContentTitle(title);
        }
        if (contentText != null) {
            if (contentText.length() > 5120) {
                contentText = contentText.subSequence(0, 5120);
            }
            builder.setContentText(contentText);
        }
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Before O there are no channels, so sound is set on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && sound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        manager.notify(requestCode, builder.build());
    }

    /**
     * Returns displayName unless it is empty or merely repeats the id. In that case it scans the
     * cached groups for a matching id with a non-empty name. With no match, the original
     * displayName, possibly empty, is returned.
     */
    public final String resolveDisplayName(String conversationId, String displayName) {
        if (TextUtils.isEmpty(conversationId)) {
            return displayName;
        }
        if (!TextUtils.isEmpty(displayName) && !TextUtils.equals(displayName, conversationId)) {
            return displayName;
        }
        ArrayList<GroupInfo> groups = ApiClient.getGroups(this.context);
        for (GroupInfo group : groups) {
            if (group != null && conversationId.equals(group.groupId) && !TextUtils.isEmpty(group.groupName)) {
                return group.groupName;
            }
        }
        return displayName;
    }

    /**
     * Calling again for the same user while connected or connecting only re-enables reconnects.
     * Otherwise it tears down and starts over, keeping the application context because it outlives
     * any activity passed in.
     */
    public final void start(Context context, String userTel) {
        if (TextUtils.isEmpty(userTel)) {
            return;
        }
        if (userTel.equals(this.userTel) && (this.connected || this.connecting)) {
            this.reconnectEnabled = true;
            return;
        }
        disconnect();
        this.context = context.getApplicationContext();
        this.userTel = userTel;
        this.kicked = false;
        this.reconnectEnabled = true;
        connect();
    }
}
