/*
 * Dispatches clicks on ChatActivity controls: each listener instance carries a fixed action code,
 * and onClick switches on it to call back into the activity's fields and methods. Most branches
 * read and write the activity's shared state directly, such as the panel views, isVoiceMode,
 * mentionMessage and replyTarget, so the activity must have set these up before the matching view
 * can be clicked. The picker branches hand off to other activities with request codes, the call
 * branch posts to the server, and the red packet branch builds a dialog whose confirm and dismiss
 * listeners take over from there.
 */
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
     * Chooses the switch branch. Any value not handled by cases 0 to 13, including negative ones,
     * falls to the default branch, which clears the reply target.
     */
    public final int action;
    public final ChatActivity activity;

    public ChatActivityClickListener(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        int action = this.action;
        ChatActivity chatActivity = this.activity;
        switch (action) {            case 0:
                chatActivity.scrollToBottom();
                return;
            case 1:
                ChatActivity.sendInputMessage(chatActivity);
                return;
            case 2:
                // Toggles between voice and text input. updateInputMode runs after the flag flips,
                // so it redraws from the new value.
                chatActivity.isVoiceMode = !chatActivity.isVoiceMode;
                chatActivity.updateInputMode();
                return;
            case 3:
                android.view.View morePanelView = chatActivity.morePanel;
                if (morePanelView != null) {
                    // Nothing happens when the activity has no more panel. The keyboard is hidden
                    // on every toggle, whether the panel opens or closes.
                    chatActivity.hideKeyboard();
                    android.view.View morePanel;
                    int visibility;
                    // Each click flips the panel between VISIBLE and GONE.
                    if (chatActivity.morePanel.getVisibility() == View.VISIBLE) {
                        morePanel = chatActivity.morePanel;
                        visibility = View.GONE;
                    } else {
                        morePanel = chatActivity.morePanel;
                        visibility = View.VISIBLE;
                    }
                    morePanel.setVisibility(visibility);
                    // The emoji panel is hidden after each toggle, so this branch never leaves
                    // both panels visible.
                    chatActivity.hideEmojiPanel();
                }
                return;
            case 4:
                chatActivity.startPicker(3001);
                return;
            case 5:
                android.view.View emojiPanelView = chatActivity.emojiPanel;
                if (emojiPanelView != null) {
                    chatActivity.hideKeyboard();
                    android.view.View emojiPanel;
                    int visibility;
                    if (chatActivity.emojiPanel.getVisibility() == View.VISIBLE) {
                        emojiPanel = chatActivity.emojiPanel;
                        visibility = View.GONE;
                    } else {
                        emojiPanel = chatActivity.emojiPanel;
                        visibility = View.VISIBLE;
                    }
                    emojiPanel.setVisibility(visibility);
                    // Mirrors the more panel branch: the other panel is hidden afterwards, so the
                    // two panels are not left open together.
                    chatActivity.hideMorePanel();
                }
                return;
            case 6:
                // Asks any app that can open a document of any MIME type for a file. The result
                // returns to onActivityResult with request code 3003.
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("*/*");
                intent.addCategory("android.intent.category.OPENABLE");
                try {
                    // createChooser wraps the intent in a system chooser titled with the chat_file
                    // string. If no activity can handle it, a short toast is shown instead.
                    chatActivity.startActivityForResult(Intent.createChooser(intent, chatActivity.getString(R.string.chat_file)), 3003);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(chatActivity, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            case 7:
                // A call starts only in a one-to-one, non-service chat while
                // ApiClient.currentCallId is empty. Group and service chats return silently, and a
                // non-empty call id shows the call_busy toast.
                if (chatActivity.isGroup || chatActivity.isServiceConversation || !TextUtils.isEmpty(ApiClient.currentCallId)) {
                    if (!chatActivity.isGroup && !chatActivity.isServiceConversation) {
                        Toast.makeText(chatActivity, R.string.call_busy, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                } else if (chatActivity.currentUser == null || TextUtils.isEmpty(chatActivity.targetId)) {
                    return;
                } else {
                    // Posts the user's phone as caller_tel and targetId as callee_tel to
                    // call/start. The response goes to a ChatCallbacks instance created with code
                    // 1.
                    ApiClient.post("call/start", android.support.v4.app.ScreenHelpers.params("caller_tel", chatActivity.currentUser.phone, "callee_tel", chatActivity.targetId), new CompositeHelper(26), new ChatCallbacks(chatActivity, 1));
                    return;
                }
            case 8:
                // No red packet dialog is opened in a service chat, when there is no user, or when
                // canSendMessage returns false.
                if (chatActivity.isServiceConversation || chatActivity.currentUser == null || !chatActivity.canSendMessage()) {
                    return;
                }
                chatActivity.hideMorePanel();
                chatActivity.hideEmojiPanel();
                android.view.View dialogView = chatActivity.getLayoutInflater().inflate(R.layout.dialog_red_packet, (android.view.ViewGroup) null);
                android.widget.EditText titleInput = (android.widget.EditText) dialogView.findViewById(R.id.red_packet_title);
                android.widget.EditText amountInput = (android.widget.EditText) dialogView.findViewById(R.id.red_packet_amount);
                android.widget.EditText countInput = (android.widget.EditText) dialogView.findViewById(R.id.red_packet_count);
                android.view.View countRow = dialogView.findViewById(R.id.red_packet_count_row);
                // Clears any image left from an earlier dialog and points the activity at this
                // dialog's image views, so updateRedPacketImage, called below, draws into the new
                // dialog.
                chatActivity.pendingImageUri = null;
                chatActivity.redPacketImageView = (android.widget.ImageView) dialogView.findViewById(R.id.red_packet_image_preview);
                chatActivity.redPacketImageContainer = dialogView.findViewById(R.id.red_packet_image_clear);
                chatActivity.redPacketImageHint = (android.widget.TextView) dialogView.findViewById(R.id.red_packet_image_hint);
                android.view.View imagePickButton = dialogView.findViewById(R.id.red_packet_image_pick);
                // The count row is shown only in group chats. countInput is passed to the confirm
                // listener in both cases.
                if (!chatActivity.isGroup && countRow != null) {
                    countRow.setVisibility(View.GONE);
                }
                // The pick and clear buttons are wired only when the inflated layout contains
                // them.
                if (imagePickButton != null) {
                    imagePickButton.setOnClickListener(new ChatClickListener(chatActivity, 0));
                }
                android.view.View imageClearButton = chatActivity.redPacketImageContainer;
                if (imageClearButton != null) {
                    imageClearButton.setOnClickListener(new ChatClickListener(chatActivity, 1));
                }
                chatActivity.updateRedPacketImage();
                // The positive button gives the three inputs to DialogConfirmListener with code 0.
                // The negative button has a null listener, so it only closes the dialog.
                android.app.Dialog dialog = new DialogWrapper(chatActivity).setTitle(R.string.red_packet_title).setView(dialogView).setPositiveButton(R.string.red_packet_send, new DialogConfirmListener(chatActivity, titleInput, amountInput, countInput, 0)).setNegativeButton(R.string.action_cancel, (android.content.DialogInterface.OnClickListener) null).create();
                // The dismiss listener runs however the dialog closes: send, cancel or back.
                dialog.setOnDismissListener(new ChatDismissListener(chatActivity, 1));
                dialog.show();
                return;
            case 9:
                Intent videoIntent = new Intent("android.intent.action.GET_CONTENT");
                videoIntent.setType("video/*");
                videoIntent.addCategory("android.intent.category.OPENABLE");
                try {
                    chatActivity.startActivityForResult(Intent.createChooser(videoIntent, chatActivity.getString(R.string.chat_video)), 3006);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(chatActivity, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            case 10:
                chatActivity.finish();
                return;
            case 11:
                chatActivity.scrollToBottom();
                // scrollToBottom runs first, so onScrolledToBottom follows the completed scroll
                // request.
                chatActivity.onScrolledToBottom();
                return;
            case 12:
                // Needs both the adapter and the list. Without a pending mention message, nothing
                // scrolls and the mention state is left unchanged.
                if (chatActivity.adapter == null || chatActivity.messageList == null) {
                    return;
                }
                ChatMessage mentionMessage = chatActivity.mentionMessage;
                if (mentionMessage != null) {
                    long mentionServerId = mentionMessage.serverId;
                    // Linear search of the adapter items, where -1 means not found. For example,
                    // with items [type 2, message A, message B] and B as the mention, the loop
                    // skips index 0, checks A and stops at index 2.
                    int foundPosition = -1;
                    int position = 0;
                    while (true) {
                        if (position >= chatActivity.adapter.items.size()) {
                            break;
                        }
                        ChatListItem item = (ChatListItem) chatActivity.adapter.items.get(position);
                        int itemType = item.type;
                        ChatMessage chatMessage;
                        // Items of type 2 and 3 are skipped. A message matches if its serverId
                        // equals the mention's positive serverId, or if it is the same object. A
                        // mention whose serverId is 0 or less can only match by reference.
                        if (itemType != 2 && itemType != 3 && (chatMessage = item.message) != null && ((mentionServerId > 0 && chatMessage.serverId == mentionServerId) || chatMessage == mentionMessage)) {
                            foundPosition = position;
                            break;
                        }
                        position++;
                    }
                    // If the mentioned message is no longer in the list, the view falls back to
                    // the bottom.
                    if (foundPosition >= 0) {
                        chatActivity.messageList.scrollToPosition(foundPosition);
                    } else {
                        chatActivity.scrollToBottom();
                    }
                    // The mention count and message are reset whether or not the message was
                    // found. The tip view is then hidden if it exists.
                    chatActivity.mentionCount = 0;
                    chatActivity.mentionMessage = null;
                    android.view.View mentionTip = chatActivity.mentionTip;
                    if (mentionTip != null) {
                        mentionTip.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            case 13:
                if (chatActivity.adapter == null || chatActivity.messageList == null) {
                    return;
                }
                // Resets autoLoadAttempts before the jump, so scrollToFirstUnread starts this
                // click with the counter at zero.
                chatActivity.autoLoadAttempts = 0;
                chatActivity.scrollToFirstUnread();
                return;
            default:
                // Cancels the reply. The target is cleared before updateReplyBar, so the bar
                // redraws without it.
                chatActivity.replyTarget = null;
                chatActivity.updateReplyBar();
                return;
        }
    }
}
