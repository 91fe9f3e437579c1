/*
 * Handles taps on chat message rows, with the int mode choosing what happens: confirm and download
 * an attached file, open a red packet, play a video, or resend one of the user's own failed
 * messages. Each instance is tied to one adapter and one message. Red packet and resend work goes
 * through listeners held by the adapter. Resend drives the chat activity directly, updating the
 * message status, scheduling a timeout and then sending.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.actions.DialogConfirmListener;
import app.actions.MessageUpdateCallback;
import app.actions.RedPacketClickHandler;
import api.ApiClient;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;
import app.font.request.DialogWrapper;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

public final class MessageClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 is file download, 1 and 2 open a red packet, 3 and 4 play
     * video, and any other value is resend.
     */
    public final int mode;

    public final MessageAdapter adapter;

    public final ChatMessage message;

    public MessageClickListener(MessageAdapter adapter, ChatMessage message, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {

        switch (mode) {
            case 0:
                // Throws a NullPointerException at once if adapter is null.
                adapter.getClass();
                Context context = view.getContext();
                if (context != null && message != null) {
                    String url = message.mediaUrl;
                    // A null or empty media URL only shows a failure toast, and no dialog opens.
                    if (TextUtils.isEmpty(url)) {
                        Toast.makeText(context.getApplicationContext(), R.string.message_file_download_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        // When no file name can be taken from the content, the dialog shows the
                        // unknown-file string instead.
                        String fileName = ApiClient.extractFileName(message.content, context.getString(R.string.message_file_tag));
                        String displayName = TextUtils.isEmpty(fileName) ? context.getString(R.string.message_file_unknown) : fileName;
                        DialogWrapper builder = new DialogWrapper(context);
                        builder.setTitle(R.string.message_file_download_title);
                        String string = context.getString(R.string.message_file_download_confirm, new Object[]{displayName});
                        builder.setMessage(string);
                        // Only the positive button starts work, through a mode 3
                        // DialogConfirmListener that carries the URL and display name. Cancel just
                        // closes the dialog.
                        builder.setPositiveButton(R.string.message_file_download_ok, new DialogConfirmListener(adapter, context, url, displayName, 3));
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.show();
                    }
                }

                return;
            case 1:
                // A red packet opens only while the message status is 1. Taps on packets in any
                // other status are ignored.
                if (adapter.redPacketListener != null && message.status == 1) {
                    RedPacketClickHandler listener = adapter.redPacketListener;
                    listener.openRedPacket(message);
                }

                return;
            case 2:
                if (adapter.redPacketListener != null && message.status == 1) {
                    RedPacketClickHandler listener = adapter.redPacketListener;
                    listener.openRedPacket(message);
                }

                return;
            case 3:
                adapter.getClass();
                // The stored media URL is resolved through ApiClient before it is handed to the
                // player.
                MessageAdapter.playVideo(view.getContext(), ApiClient.resolveMediaUrl(message.mediaUrl));
                return;
            case 4:
                adapter.getClass();
                MessageAdapter.playVideo(view.getContext(), ApiClient.resolveMediaUrl(message.mediaUrl));
                return;
            default:
                // Resend goes ahead only if every guard below passes: the message is the user's
                // own, the conversation is not a service one, the status is 2, a user is signed
                // in, a conversation id exists and the activity allows sending. Otherwise the tap
                // is dropped without a message.
                if (adapter.resendListener != null) {
                    RedPacketClickHandler listener = adapter.resendListener;
                    ChatMessage msg = message;
                    ChatActivity activity = listener.activity;
                    activity.getClass();
                    if (msg == null) return;
                    if (!msg.self) return;
                    if (activity.isServiceConversation) return;
                    if (msg.status != 2) return;
                    if (activity.currentUser == null) return;
                    if (TextUtils.isEmpty(activity.conversationId)) return;
                    if (!activity.canSendMessage()) return;
                    // The status is set to 0 and a timeout is scheduled before the type is
                    // checked. A red packet therefore moves to 0 and then straight back to 2.
                    activity.updateMessageStatus(msg, 0, 0L);
                    activity.scheduleTimeout(msg);
                    // A message with no type is sent as text.
                    String messageType = TextUtils.isEmpty(msg.messageType) ? "text" : msg.messageType;
                    if ("red_packet".equals(messageType)) {
                        activity.updateMessageStatus(msg, 2, 0L);
                        Toast.makeText(activity, R.string.red_packet_resend_not_allowed, Toast.LENGTH_SHORT).show();
                    } else {
                        String conversationId = activity.conversationId;
                        UserProfile currentUser = activity.currentUser;
                        // The send result goes to a mode 6 MessageUpdateCallback that holds the
                        // activity and this message.
                        ApiClient.sendMessage(conversationId, currentUser.phone, currentUser.getDisplayName(), activity.targetId, activity.isGroup, messageType, msg.content, msg.mediaUrl, new MessageUpdateCallback(activity, msg, 6));
                    }
                }

                return;
        }
    }
}
