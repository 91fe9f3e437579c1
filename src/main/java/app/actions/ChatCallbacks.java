/*
 * Callback that handles server replies for a chat screen, and the int mode chosen at construction
 * decides what each reply means. Mode 0 stores a fetched group in the cached group list, then
 * opens the mention picker. Mode 1 opens an outgoing call screen, and mode 2 replaces the current
 * user's profile. Mode 3 merges fetched messages into the conversation, and any other mode
 * finishes a friend removal. Both onSuccess and onError switch on the same mode, so the creator
 * must pair the mode with a request whose result type matches the cast in that branch.
 */
package app.actions;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.CallActivity;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import api.ApiClient;
import app.chat.model.ChatMessage;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import app.net.AutoReloginThrottle;
import app.net.Callback;
import app.net.StringWrapper;
import app.ui.ActionDispatcher;

/**
 * The two fields are set once and read by both callbacks; mode picks the branch and activity
 * supplies all state and UI.
 */
public final class ChatCallbacks implements Callback {
    public final ChatActivity activity;
    public final int mode;

    public ChatCallbacks(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        ChatActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // A null or id-less group skips the cache update, but the mention picker is still
                // built from whatever the activity already holds.
                GroupInfo info = (GroupInfo) result;
                if (info != null) {
                    if (!TextUtils.isEmpty(info.groupId)) {
                        ArrayList groups = ApiClient.loadGroups(activity);
                        boolean replaced = false;
                        // Replaces the cached entry with the same groupId, or appends if none
                        // matches. For example, with cache [A, B], a reply for B overwrites index
                        // 1 and the size stays 2, while a reply for C makes it 3.
                        for (int index = 0; index < groups.size(); index++) {
                            GroupInfo item = (GroupInfo) groups.get(index);
                            if (item != null && info.groupId.equals(item.groupId)) {
                                groups.set(index, info);
                                replaced = true;
                                break;
                            }
                        }
                        if (!replaced) {
                            groups.add(info);
                        }
                        // The list is saved before the activity refresh calls so that they work
                        // from the updated group.
                        ApiClient.saveGroups(activity, groups);
                        activity.refreshGroupOwner();
                        activity.updateRecallPermission();
                        activity.refreshMentionCandidates();
                        activity.updateInputState();
                    }
                }
                // Candidates are rebuilt after the refresh, so a newly fetched member list is
                // offered at once; an empty result only shows a toast.
                ArrayList candidates = activity.buildMentionCandidates();
                if (!candidates.isEmpty()) {
                    activity.showMentionPicker(candidates);
                } else {
                    Toast.makeText(activity, R.string.chat_mention_empty, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                StringWrapper wrapper = (StringWrapper) result;
                if (wrapper != null) {
                    String callId = wrapper.value;
                    // Only a non-empty call id reaches the call screen; a null wrapper or empty id
                    // falls through to the failure toast below.
                    if (!TextUtils.isEmpty(callId)) {
                        if (!TextUtils.isEmpty(callId)) {
                            ApiClient.currentCallId = callId;
                        }
                        Intent intent = new Intent(activity, CallActivity.class);
                        intent.putExtra("call_id", callId);
                        intent.putExtra("peer_tel", activity.targetId);
                        intent.putExtra("peer_name", activity.conversationName);
                        intent.putExtra("is_outgoing", true);
                        // This break skips the failure toast, which is reached only when no usable
                        // call id came back.
                        activity.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(activity, R.string.call_request_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                UserProfile profile = (UserProfile) result;
                if (profile != null) {
                    // currentUser and profile are the same object, so the clamp below also applies
                    // to the activity's copy; for example, a coins value of -5 becomes 0 before it
                    // is saved.
                    activity.currentUser = profile;
                    profile.coins = Math.max(0, profile.coins);
                    ActionDispatcher session = activity.userSession;
                    if (session != null) {
                        session.saveProfile(activity.currentUser);
                    }
                }
                break;
            }
            case 3: {
                List messages = (List) result;
                // Null or empty lists change nothing; otherwise each message is checked against
                // this conversation before use.
                if (messages != null && !messages.isEmpty()) {
                    ArrayList list = new ArrayList();
                    Iterator iter = messages.iterator();
                    while (iter.hasNext()) {
                        ChatMessage msg = (ChatMessage) iter.next();
                        if (msg != null) {
                            // Messages for other conversations are skipped entirely; kept ones are
                            // stamped with this conversation's id, name and group flag and marked
                            // read.
                            if (activity.belongsToConversation(msg)) {
                                msg.conversationId = activity.conversationId;
                                msg.conversationName = activity.conversationName;
                                msg.group = activity.isGroup;
                                // A message is flagged as self only when the sender phone equals
                                // the current user's phone; a missing user or phone leaves the
                                // flag unchanged.
                                if (activity.currentUser != null && activity.currentUser.phone != null && activity.currentUser.phone.equals(msg.senderTel)) {
                                    msg.self = true;
                                }
                                msg.isRead = true;
                                if (TextUtils.isEmpty(msg.senderName)) {
                                    msg.senderName = msg.senderTel;
                                }
                                if (TextUtils.isEmpty(msg.senderHeadUrl)) {
                                    msg.senderHeadUrl = "";
                                }
                                if (TextUtils.isEmpty(msg.messageType)) {
                                    msg.messageType = "text";
                                }
                                // Blank content gets a tag string for image, video, voice and
                                // emoji types; other types keep their empty content.
                                if (TextUtils.isEmpty(msg.content)) {
                                    if ("image".equals(msg.messageType)) {
                                        msg.content = activity.getString(R.string.message_image_tag);
                                    } else if ("video".equals(msg.messageType)) {
                                        msg.content = activity.getString(R.string.message_video_tag);
                                    } else if ("voice".equals(msg.messageType)) {
                                        msg.content = activity.getString(R.string.message_voice_tag);
                                    } else if ("emoji".equals(msg.messageType)) {
                                        msg.content = activity.getString(R.string.message_emoji_tag);
                                    }
                                }
                                // Revoked messages go through the recall path with replacement
                                // text and are never added to the list shown below.
                                if (ChatActivity.isRevoked(msg)) {
                                    msg.content = activity.recalledText(msg);
                                    ChatActivity.recallMessage(activity, msg);
                                } else if (activity.messageStore.insertMessage(msg) > 0L) {
                                    list.add(msg);
                                }
                            }
                        }
                    }
                    if (!list.isEmpty()) {
                        // isAtBottom is read once after the loop, and the whole batch is appended
                        // in one call.
                        activity.appendIncomingMessages(list, activity.isAtBottom());
                    }
                }
                break;
            }
            default: {
                Void deleted = (Void) result;
                // The local conversation is deleted up to latestMessageId before the cached friend
                // data is touched.
                activity.messageStore.deleteConversation(activity.conversationId, activity.isGroup, activity.latestMessageId);
                String targetId = activity.targetId;
                if (!TextUtils.isEmpty(targetId)) {
                    ArrayList contacts = ApiClient.loadFriends(activity);
                    ArrayList filtered = new ArrayList();
                    Iterator iter = contacts.iterator();
                    // Builds a new friend list without the removed contact; null entries are
                    // dropped too. For example, [A, null, T] with target T becomes [A].
                    while (iter.hasNext()) {
                        UserProfile friend = (UserProfile) iter.next();
                        if (friend != null && !targetId.equals(friend.phone)) {
                            filtered.add(friend);
                        }
                    }
                    ApiClient.saveFriends(activity, filtered);
                    HashMap map = ApiClient.loadContactMap(activity);
                    // The contact map is saved only when it really held an entry for the target.
                    if (map.remove(targetId) != null) {
                        ApiClient.saveContactMap(activity, map);
                    }
                }
                Toast.makeText(activity, R.string.chat_delete_friend_done, Toast.LENGTH_SHORT).show();
                // The screen closes after a successful removal, since the conversation no longer
                // exists.
                activity.finish();
            }
        }
    }

    @Override
    public void onError(String error) {
        ChatActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // A failed group fetch shows the same empty-mention toast as having no candidates.
                Toast.makeText(activity, R.string.chat_mention_empty, Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                Toast.makeText(activity, R.string.call_request_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                // A profile failure is handed to the auto-relogin throttle with a TaskRunnable in
                // mode 1 built around this callback.
                TaskRunnable callback = new TaskRunnable(1, this);
                AutoReloginThrottle.autoRelogin(activity, error, callback);
                break;
            }
            case 3: {
                // Message fetch errors are ignored, so the existing message list stays as it is.
                break;
            }
            default: {
                // Uses the server's error text when present, otherwise the generic network error
                // string.
                Toast.makeText(activity, TextUtils.isEmpty(error) ? activity.getString(R.string.error_network) : error, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
