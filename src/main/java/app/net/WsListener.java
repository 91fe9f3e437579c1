/*
 * Receives OkHttp WebSocket callbacks for a WsManager and keeps its connection flags, timers and
 * listeners in step. On open it clears the retry count, starts the heartbeat and posts a connected
 * StateNotifier. On close or failure it stops the heartbeat, posts a disconnected StateNotifier
 * and asks WsManager to schedule a reconnect. Incoming frames are JSON envelopes with type, enc
 * and data fields. A kick forces logout, a call goes to ApiClient, and a chat message is filled
 * in, stored, possibly notified and posted to the main thread.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.chat.model.ChatMessage;
import app.message.MessageStore;
import app.emoji.images.LogHelper;
import com.lanvonia.oldchat.re.R;

import org.json.JSONObject;

import events.ResultPoster;
import api.ApiClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class WsListener extends WebSocketListener {
    /**
     * The shared manager that every callback writes to; OkHttp runs these callbacks off the main
     * thread, so UI work goes through mainHandler.
     */
    public final WsManager manager;

    public WsListener(WsManager wsManager) {
        this.manager = wsManager;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        WsManager manager = this.manager;
        manager.connected = true;
        manager.connecting = false;
        // Reset so that the backoff after the next drop starts again at 2 seconds.
        manager.reconnectAttempts = 0;
        Handler handler = manager.timerHandler;
        HeartbeatRunnable heartbeatRunnable = manager.heartbeatTask;
        // Removing first leaves only one pending heartbeat if the socket opens again before an
        // earlier one has run.
        handler.removeCallbacks(heartbeatRunnable);
        // Heartbeat every 25 seconds while the socket is open.
        handler.postDelayed(heartbeatRunnable, 25000L);
        Context context = manager.context;
        if (context != null) {
            LogHelper.log(context, "WsManager", "connected");
        }
        manager.mainHandler.post(new StateNotifier(manager, true));
    }

    @Override
    public final void onMessage(WebSocket webSocket, String data) {
        String text;
        ChatMessage message;
        WsManager manager = this.manager;
        // Empty frames are ignored, and any parse, decrypt or store exception below is caught and
        // logged, so a bad frame drops only itself.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject root = new JSONObject(data);
                String type = root.optString("type");
                String enc = root.optString("enc");
                String payload = root.optString("data");
                // Decryption happens only when enc is exactly "1"; otherwise data is used as sent,
                // and an empty result from either path skips the frame.
                if ("1".equals(enc)) {
                    payload = ApiClient.decrypt(payload);
                }
                if (!TextUtils.isEmpty(payload)) {
                    if ("kick".equals(type)) {
                        JSONObject kick = new JSONObject(payload);
                        manager.forceLogout(kick.optString("message"));
                    } else if ("call".equals(type)) {
                        JSONObject call = new JSONObject(payload);
                        ApiClient.handleCall(manager.context, call);
                    } else if ("message".equals(type) && (message = ChatMessage.fromJson(new JSONObject(payload))) != null) {
                        // A message is our own only when userTel is set and equals senderTel; own
                        // messages start out read, all others unread.
                        boolean isSelf = !TextUtils.isEmpty(manager.userTel) && manager.userTel.equals(message.senderTel);
                        message.self = isSelf;
                        message.isRead = isSelf;
                        if (!message.group) {
                            // In one-to-one chats a missing receiver is taken to be the current
                            // user, so the id pairs both phones, e.g. sender 200 and receiver 100
                            // give 100_200; an empty result keeps the id the message brought.
                            if (TextUtils.isEmpty(message.receiverId) && !TextUtils.isEmpty(manager.userTel)) {
                                message.receiverId = manager.userTel;
                            }
                            String conversationId = WsManager.buildConversationId(message.senderTel, message.receiverId);
                            if (!TextUtils.isEmpty(conversationId)) {
                                message.conversationId = conversationId;
                            }
                        }
                        if (TextUtils.isEmpty(message.senderName)) {
                            message.senderName = message.senderTel;
                        }
                        if (TextUtils.isEmpty(message.messageType)) {
                            message.messageType = "text";
                        }
                        // Service conversations take the notice_service_title string, or a literal
                        // title when there is no context, and an empty or admin sender is replaced
                        // by it too; other unnamed conversations fall back to their id.
                        if (ApiClient.isServiceConversation(message.conversationId)) {
                            message.conversationName = manager.context == null ? "\u901a\u77e5\u670d\u52a1" : manager.context.getString(R.string.notice_service_title);
                            if (TextUtils.isEmpty(message.senderName) || "admin".equals(message.senderName)) {
                                message.senderName = manager.context != null ? manager.context.getString(R.string.notice_service_title) : "\u901a\u77e5\u670d\u52a1";
                            }
                        } else if (TextUtils.isEmpty(message.conversationName)) {
                            message.conversationName = message.conversationId;
                        }
                        // A group name that is still empty or equal to the id is looked up in the
                        // cached group list.
                        if (message.group) {
                            message.conversationName = manager.resolveDisplayName(message.conversationId, message.conversationName);
                        }
                        // Media messages with no text get a tag string so that the stored row and
                        // the previews have readable content; unknown types stay empty.
                        if (TextUtils.isEmpty(message.content)) {
                            if ("image".equals(message.messageType)) {
                                text = manager.context.getString(R.string.message_image_tag);
                                message.content = text;
                            } else if ("voice".equals(message.messageType)) {
                                text = manager.context.getString(R.string.message_voice_tag);
                                message.content = text;
                            } else if ("emoji".equals(message.messageType)) {
                                text = manager.context.getString(R.string.message_emoji_tag);
                                message.content = text;
                            } else if ("red_packet".equals(message.messageType)) {
                                text = manager.context.getString(R.string.message_red_packet_tag);
                                message.content = text;
                            } else if ("call".equals(message.messageType)) {
                                text = manager.context.getString(R.string.message_call_tag);
                                message.content = text;
                            }
                        }
                        MessageStore store = new MessageStore(manager.context);
                        // A revoke turns the message into the recalled text with no media, marked
                        // read, and shows no notification.
                        if ("revoke".equals(message.messageType)) {
                            if (TextUtils.isEmpty(message.content)) {
                                message.content = manager.context.getString(R.string.message_recalled);
                            }
                            message.mediaUrl = "";
                            message.isRead = true;
                            // Update the stored message; store it if it is not there yet.
                            if (!store.updateMessageByServerId(message.serverId, message.content, message.messageType, "")) {
                                store.insertMessage(message);
                            }
                        } else {
                            // A result of zero or less ends handling here, so neither a
                            // notification nor a UI post follows; only a positive row id goes on.
                            long messageId = store.insertIfNew(message);
                            if (messageId <= 0) {
                                return;
                            }
                            LogHelper.log(manager.context, "WsManager", "message " + message.conversationId);
                            manager.showNotification(message);
                        }
                        // Revokes and newly stored messages both reach the main thread as a
                        // ResultPoster of kind 3.
                        manager.mainHandler.post(new ResultPoster(manager, message, 3));
                    }
                }
            } catch (Exception e) {
                LogHelper.log(manager.context, "WsManager", "message dropped", e);
            }
        }
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        WsManager manager = this.manager;
        // Clearing connecting as well as connected lets a later connect() get past its guard.
        manager.connected = false;
        manager.connecting = false;
        manager.timerHandler.removeCallbacks(manager.heartbeatTask);
        Context context = manager.context;
        if (context != null) {
            LogHelper.log(context, "WsManager", "closed " + code + " " + reason);
        }
        manager.mainHandler.post(new StateNotifier(manager, false));
        // This only reschedules while reconnectEnabled is true, so after forceLogout it does
        // nothing.
        WsManager.scheduleReconnect(manager);
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        WsManager manager = this.manager;
        // Same teardown as onClosed, except that the throwable is logged as an error.
        manager.connected = false;
        manager.connecting = false;
        manager.timerHandler.removeCallbacks(manager.heartbeatTask);
        Context context = manager.context;
        if (context != null) {
            LogHelper.logError(context, "WsManager", "failure", t);
        }
        manager.mainHandler.post(new StateNotifier(manager, false));
        WsManager.scheduleReconnect(manager);
    }
}
