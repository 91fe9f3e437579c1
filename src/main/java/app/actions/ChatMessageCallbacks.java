/*
 * Callback for a chat screen that finishes sending media or file messages once an upload has
 * returned. Mode 0 receives a media URL and passes it with the stored text to
 * ChatActivity.sendMediaMessage. Every other mode receives a file name and URL pair, shows a local
 * file message, and then sends it to the server. On error, both paths show a toast, and the file
 * path also hides the upload bar.
 */
package app.actions;

import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import api.ApiClient;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;
import app.net.Callback;
import app.net.NameValuePair;

public final class ChatMessageCallbacks implements Callback {
    public final int mode;
    public final ChatActivity activity;
    /**
     * text is used only by mode 0, as the body that goes with the media URL.
     */
    public final String text;

    public ChatMessageCallbacks(ChatActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onSuccess(Object result) {
        ChatActivity activity = this.activity;
        switch (this.mode) {
            default: {
                NameValuePair uploaded = (NameValuePair) result;
                // The upload bar is hidden first, so it disappears even when one of the guards
                // below stops the send.
                activity.hideFileUploadBar();
                String fileName = uploaded.key;
                String url = uploaded.value;
                // No user, a service conversation, a blocked send or an empty URL each stop
                // silently after the upload, with no message built.
                if (activity.currentUser == null) break;
                if (activity.isServiceConversation) break;
                if (!activity.canSendMessage()) break;
                if (TextUtils.isEmpty(url)) break;
                // A blank derived name falls back to the unknown-file string, so the message
                // always has a display name.
                String messageName = ChatActivity.fileNameOf(fileName);
                if (TextUtils.isEmpty(messageName)) {
                    messageName = activity.getString(R.string.message_file_unknown);
                }
                ChatMessage message = activity.buildOutgoingMessage("file", messageName, url);
                // The message is shown locally before the network send; MessageUpdateCallback in
                // mode 5 receives the same object to update it afterwards.
                activity.appendLocalMessage(message);
                activity.onFileMessageAppended();
                String conversationId = activity.conversationId;
                UserProfile user = activity.currentUser;
                String userTel = user.phone;
                String nickname = user.getDisplayName();
                String targetId = activity.targetId;
                boolean group = activity.isGroup;
                MessageUpdateCallback sendCallback = new MessageUpdateCallback(activity, message, 5);
                ApiClient.sendMessage(conversationId, userTel, nickname, targetId, group, "file", messageName, url, sendCallback);
                break;
            }
            case 0: {
                String url = (String)result;
                ChatActivity.sendMediaMessage(activity, this.text, url, 0);
                break;
            }
        }
    }

    @Override
    public void onError(String msg) {
        ChatActivity activity = this.activity;
        switch (this.mode) {
            default: {
                activity.hideFileUploadBar();
                Toast.makeText(activity, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            case 0: {
                int messageRes = R.string.message_send_failed;
                // The exact server error "not friends" gets its own hint; any other error shows
                // the generic send failure.
                if ("not friends".equals(msg)) {
                    messageRes = R.string.message_need_friend;
                }
                Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
