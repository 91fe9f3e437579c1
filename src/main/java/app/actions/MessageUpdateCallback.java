/*
 * Applies the server's answer to a chat-message request back onto ChatActivity, with the type
 * number choosing the handling. Types 0 to 6 pass the returned ChatMessage to onMessageAcked
 * together with the local message. Type 1 also copies content, type and media URL into the local
 * message, its database row and the adapter's lists, then refetches the current user's profile.
 * Any other type is treated as a recall: the message is rewritten as a "revoke" entry, saved by
 * server id and synced. Errors for types 0 to 6 mark the local message timed out and show the send
 * error, while other types show a recall-failure toast.
 */
package app.actions;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import app.adapter.MessageAdapter;
import app.adapter.ChatListItem;
import api.ApiClient;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;
import app.net.Callback;
import app.message.DatabaseHelper;
import app.message.MessageStore;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;

public final class MessageUpdateCallback implements Callback {
    private final int type;

    private final ChatActivity activity;

    /**
     * The local message the request was made for; onMessageAcked and the error handlers receive
     * it, and type 1 also changes it in place.
     */
    private final ChatMessage message;


    public MessageUpdateCallback(ChatActivity activity, ChatMessage message, int type) {
        this.type = type;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onSuccess(Object result) {
        // A result that is not a ChatMessage throws ClassCastException; null is passed through to
        // the type's handler.
        applyMessageResult((ChatMessage) result);
    }

    public final void applyMessageResult(ChatMessage result) {
        switch (type) {
            case 0:
                activity.onMessageAcked(message, result);
                break;
            case 1:
                activity.onMessageAcked(message, result);
                // These fields are copied as they are, nulls included, while the database and list
                // updates below skip null values; serverId is not copied onto this object.
                if (message != null && result != null) {
                    message.messageType = result.messageType;
                    message.content = result.content;
                    message.mediaUrl = result.mediaUrl;
                    MessageStore store = activity.messageStore;
                    long rowId = message.id;
                    String content = result.content;
                    String messageType = result.messageType;
                    String mediaUrl = result.mediaUrl;
                    long messageId = result.serverId;
                    // 仅对已入库的本地消息更新数据库
                    if (rowId > 0L) {
                        SQLiteDatabase db = ((DatabaseHelper) store.dbHelper).getWritableDatabase();
                        ContentValues values = new ContentValues();
                        // Text columns go through store.encode before writing, while server_id is
                        // stored as a plain long and only when positive.
                        if (content != null) {
                            values.put("content", store.encode(content));
                        }
                        if (messageType != null) {
                            values.put("message_type", store.encode(messageType));
                        }
                        if (mediaUrl != null) {
                            values.put("media_url", store.encode(mediaUrl));
                        }
                        if (messageId > 0L) {
                            values.put("server_id", Long.valueOf(messageId));
                        }
                        // If every value was null and the server id was not positive, no column
                        // changed and the UPDATE is skipped.
                        if (values.size() != 0) {
                            db.update("messages", values, "id = ?", new String[]{String.valueOf(rowId)});
                        }
                    }
                    MessageAdapter adapter = activity.adapter;
                    // The in-memory copies are patched for any non-zero id, so a negative id such
                    // as -3 skips the database write above but still updates both lists.
                    if (rowId != 0L) {
                        // Only the first message with this id is patched; the loop stops there.
                        for (ChatMessage item : (ArrayList<ChatMessage>) adapter.messages) {
                            if (item == null || item.id != rowId) {
                                continue;
                            }
                            if (content != null) {
                                item.content = content;
                            }
                            if (messageType != null) {
                                item.messageType = messageType;
                            }
                            if (mediaUrl != null) {
                                item.mediaUrl = mediaUrl;
                            }
                            if (messageId > 0L) {
                                item.serverId = messageId;
                            }
                            break;
                        }
                        // items is walked by index because notifyItemChanged needs the position;
                        // only the first matching entry is patched and redrawn.
                        for (int i = 0; i < adapter.items.size(); i++) {
                            ChatListItem entry = (ChatListItem) adapter.items.get(i);
                            int entryType = entry.type;
                            // 类型 2 和 3 的条目不对应消息
                            if (entryType != 2 && entryType != 3) {
                                ChatMessage entryMessage = entry.message;
                                if (entryMessage != null && entryMessage.id == rowId) {
                                    if (content != null) {
                                        entryMessage.content = content;
                                    }
                                    if (messageType != null) {
                                        entryMessage.messageType = messageType;
                                    }
                                    if (mediaUrl != null) {
                                        entryMessage.mediaUrl = mediaUrl;
                                    }
                                    if (messageId > 0L) {
                                        entryMessage.serverId = messageId;
                                    }
                                    adapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Runs for type 1 whenever currentUser is set, even if message or result was null.
                UserProfile currentUser = activity.currentUser;
                if (currentUser != null) {
                    ApiClient.fetchUserProfile(currentUser.phone, new ChatCallbacks(activity, 2));
                }
                break;
            case 2:
                activity.onMessageAcked(message, result);
                break;
            case 3:
                activity.onMessageAcked(message, result);
                break;
            case 4:
                activity.onMessageAcked(message, result);
                break;
            case 5:
                activity.onMessageAcked(message, result);
                break;
            case 6:
                activity.onMessageAcked(message, result);
                break;
            default:
                // Any type other than 0 to 6 is a recall; with no result from the server, the
                // local message object itself is rewritten.
                if (result == null) {
                    result = message;
                }
                result.messageType = "revoke";
                result.mediaUrl = "";
                // The text comes from the activity's recall text for the original message, and the
                // stored row is found by the original message's serverId, not by the result's.
                result.content = activity.recalledText(message);
                activity.messageStore.updateMessageByServerId(message.serverId, result.content, result.messageType, result.mediaUrl);
                // The rewritten object may be the local message itself when the server returned
                // nothing.
                activity.syncRecalledMessage(result);
                break;

        }
    }

    @Override
    public void onError(String error) {
        switch (type) {
            // Types 0 to 6 handle errors in the same way: the local message is marked timed out
            // first, then the error text is shown.
            case 0:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            case 1:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            case 2:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            case 3:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            case 4:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            case 5:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            case 6:
                ChatActivity.onMessageTimeout(activity, message);
                ChatActivity.showSendError(activity, error);
                break;
            default:
                // A recall error mentioning timeout in any letter case, e.g. "Socket Timeout",
                // gives the timeout text; null or any other error gives the generic recall-failed
                // text.
                Toast.makeText(activity, error != null && error.toLowerCase().contains("timeout")
                                ? R.string.message_recall_timeout
                                : R.string.message_recall_failed,
                        Toast.LENGTH_SHORT).show();
                break;

        }
    }
}
