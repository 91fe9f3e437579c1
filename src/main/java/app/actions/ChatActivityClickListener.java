package app.actions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import api.ApiClient;
import app.adapter.ChatListItem;
import app.chat.model.ChatMessage;
import app.compat.CompositeHelper;
import app.font.request.DialogWrapper;

/**
 * ChatActivity 的各个点击动作，按 action 分派。
 */
public final class ChatActivityClickListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 13 have their own cases, and any other value clears the
     * reply target.
     */
    public final int action;
    public final ChatActivity activity;

    public ChatActivityClickListener(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        int i = this.action;
        ChatActivity chatActivity = this.activity;
        // Every case returns straight away, so exactly one action runs per click.
        switch (i) {            case 0:
                chatActivity.scrollToBottom();
                return;
            case 1:
                ChatActivity.sendInputMessage(chatActivity);
                return;
            case 2:
                chatActivity.isVoiceMode = !chatActivity.isVoiceMode;
                chatActivity.updateInputMode();
                return;
            case 3:
                // Nothing happens when the panel is not in the layout. The keyboard is hidden
                // first and the emoji panel last, so at most one panel stays open.
                android.view.View view2 = chatActivity.morePanel;
                if (view2 != null) {
                    chatActivity.hideKeyboard();
                    android.view.View morePanel;
                    int i2;
                    // Visibility 0 is VISIBLE and 8 is GONE, so each click flips the panel.
                    if (chatActivity.morePanel.getVisibility() == 0) {
                        morePanel = chatActivity.morePanel;
                        i2 = 8;
                    } else {
                        morePanel = chatActivity.morePanel;
                        i2 = 0;
                    }
                    morePanel.setVisibility(i2);
                    chatActivity.hideEmojiPanel();
                }
                return;
            case 4:
                chatActivity.startPicker(3001);
                return;
            case 5:
                android.view.View view3 = chatActivity.emojiPanel;
                if (view3 != null) {
                    chatActivity.hideKeyboard();
                    android.view.View emojiPanel;
                    int i2;
                    if (chatActivity.emojiPanel.getVisibility() == 0) {
                        emojiPanel = chatActivity.emojiPanel;
                        i2 = 8;
                    } else {
                        emojiPanel = chatActivity.emojiPanel;
                        i2 = 0;
                    }
                    emojiPanel.setVisibility(i2);
                    chatActivity.hideMorePanel();
                }
                return;
            case 6:
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("*/*");
                intent.addCategory("android.intent.category.OPENABLE");
                // If no app can handle the pick, a toast is shown instead of a crash. The result
                // returns under request code 3003.
                try {
                    chatActivity.startActivityForResult(Intent.createChooser(intent, chatActivity.getString(R.string.chat_file)), 3003);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(chatActivity, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            case 7:
                // Group and service conversations ignore the call button without any message. A
                // one-to-one chat shows the busy toast while a call id is already set.
                if (chatActivity.isGroup || chatActivity.isServiceConversation || !TextUtils.isEmpty(ApiClient.currentCallId)) {
                    if (!chatActivity.isGroup && !chatActivity.isServiceConversation) {
                        Toast.makeText(chatActivity, R.string.call_busy, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                } else if (chatActivity.currentUser == null || TextUtils.isEmpty(chatActivity.targetId)) {
                    return;
                } else {
                    ApiClient.post("call/start", android.support.v4.app.ScreenHelpers.params("caller_tel", chatActivity.currentUser.phone, "callee_tel", chatActivity.targetId), new CompositeHelper(26), new ChatCallbacks(chatActivity, 1));
                    return;
                }
            case 8:
                // Service conversations and chats where sending is not allowed silently ignore the
                // red-packet button.
                if (chatActivity.isServiceConversation || chatActivity.currentUser == null || !chatActivity.canSendMessage()) {
                    return;
                }
                chatActivity.hideMorePanel();
                chatActivity.hideEmojiPanel();
                android.view.View inflate = chatActivity.getLayoutInflater().inflate(R.layout.dialog_red_packet, (android.view.ViewGroup) null);
                android.widget.EditText editText = (android.widget.EditText) inflate.findViewById(R.id.red_packet_title);
                android.widget.EditText editText2 = (android.widget.EditText) inflate.findViewById(R.id.red_packet_amount);
                android.widget.EditText editText3 = (android.widget.EditText) inflate.findViewById(R.id.red_packet_count);
                android.view.View findViewById = inflate.findViewById(R.id.red_packet_count_row);
                // The image from the last dialog is cleared, so updateRedPacketImage below starts
                // from an empty preview.
                chatActivity.pendingImageUri = null;
                chatActivity.redPacketImageView = (android.widget.ImageView) inflate.findViewById(R.id.red_packet_image_preview);
                chatActivity.redPacketImageContainer = inflate.findViewById(R.id.red_packet_image_clear);
                chatActivity.redPacketImageHint = (android.widget.TextView) inflate.findViewById(R.id.red_packet_image_hint);
                android.view.View findViewById2 = inflate.findViewById(R.id.red_packet_image_pick);
                // The count field is hidden in one-to-one chats.
                if (!chatActivity.isGroup && findViewById != null) {
                    findViewById.setVisibility(8);
                }
                if (findViewById2 != null) {
                    findViewById2.setOnClickListener(new ChatClickListener(chatActivity, 0));
                }
                android.view.View view4 = chatActivity.redPacketImageContainer;
                if (view4 != null) {
                    view4.setOnClickListener(new ChatClickListener(chatActivity, 1));
                }
                chatActivity.updateRedPacketImage();
                android.app.Dialog dialog = new DialogWrapper(chatActivity).setMessageRes(R.string.red_packet_title).setCustomView(inflate).setPositiveButton(R.string.red_packet_send, new DialogConfirmListener(chatActivity, editText, editText2, editText3, 0)).setNegativeButton(R.string.action_cancel, (android.content.DialogInterface.OnClickListener) null).create();
                dialog.setOnDismissListener(new ChatDismissListener(chatActivity, 1));
                dialog.show();
                return;
            case 9:
                Intent intent2 = new Intent("android.intent.action.GET_CONTENT");
                intent2.setType("video/*");
                intent2.addCategory("android.intent.category.OPENABLE");
                try {
                    // Same chooser pattern as the file pick, but with the video type and request
                    // code 3006.
                    chatActivity.startActivityForResult(Intent.createChooser(intent2, chatActivity.getString(R.string.chat_video)), 3006);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(chatActivity, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            case 10:
                chatActivity.finish();
                return;
            case 11:
                chatActivity.scrollToBottom();
                chatActivity.onScrolledToBottom();
                return;
            case 12:
                // Jump to the pending mention. Nothing happens until the list and adapter exist.
                if (chatActivity.adapter == null || chatActivity.messageList == null) {
                    return;
                }
                ChatMessage chatMessage2 = chatActivity.mentionMessage;
                if (chatMessage2 != null) {
                    long j = chatMessage2.serverId;
                    int i3 = -1;
                    int i4 = 0;
                    while (true) {
                        if (i4 >= chatActivity.adapter.items.size()) {
                            break;
                        }
                        ChatListItem pendingMessage2 = (ChatListItem) chatActivity.adapter.items.get(i4);
                        int i5 = pendingMessage2.type;
                        ChatMessage chatMessage;
                        // Items of type 2 and 3 are skipped. A positive messageId matches by id.
                        // Otherwise only the same object matches, so with messageId 0 an equal
                        // copy is not found.
                        if (i5 != 2 && i5 != 3 && (chatMessage = pendingMessage2.message) != null && ((j > 0 && chatMessage.serverId == j) || chatMessage == chatMessage2)) {
                            i3 = i4;
                            break;
                        }
                        i4++;
                    }
                    // If the mentioned message is not loaded, the list falls back to the bottom.
                    if (i3 >= 0) {
                        chatActivity.messageList.scrollToPosition(i3);
                    } else {
                        chatActivity.scrollToBottom();
                    }
                    // The mention state and tip are cleared whether or not the message was found.
                    chatActivity.mentionCount = 0;
                    chatActivity.mentionMessage = null;
                    android.view.View view5 = chatActivity.mentionTip;
                    if (view5 != null) {
                        view5.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            case 13:
                if (chatActivity.adapter == null || chatActivity.messageList == null) {
                    return;
                }
                // The attempt counter is reset before each jump to the first unread message.
                chatActivity.autoLoadAttempts = 0;
                chatActivity.scrollToFirstUnread();
                return;
            default:
                // Any other action closes the reply bar.
                chatActivity.replyTarget = null;
                chatActivity.updateReplyBar();
                return;
        }
    }
}
