/*
 * Handles choices from the chat screen's dialogs, choosing by kind. Kind 2, and any unknown kind,
 * removes the friend through the server. Kind 1 clears the local conversation history and resets
 * the screen's paging state. Kind 0 is the background menu: its first item opens an image chooser,
 * and any other item clears the conversation's background.
 */
package app.actions;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;

import api.ApiClient;
import app.net.ForwardingCallback;

public final class ChatMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity activity;

    public ChatMenuListener(ChatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            default:
            case 2:
                // No request is sent without a signed-in user and a target.
                if (activity.currentUser == null || TextUtils.isEmpty(activity.targetId)) {
                    return;
                }
                ApiClient.post(
                        "user/delete_friend",
                        android.support.v4.app.ScreenHelpers.params("user_tel", activity.currentUser.phone, "friend_tel", activity.targetId),
                        new ForwardingCallback(new ChatCallbacks(activity, 6), 10)
                );
                return;
            case 1:
                // latestMessageId is passed along so the store knows how far the conversation is
                // cleared.
                activity.messageStore.clearConversation(
                        activity.conversationId,
                        activity.isGroup,
                        activity.latestMessageId
                );
                // The in-memory list, the oldest-message cursor and the adapter are reset together
                // with the store, so the screen shows an empty chat at once.
                activity.messages.clear();
                activity.oldestMessageId = 0L;
                activity.hasMoreHistory = false;
                activity.adapter.setMessages(
                        new ArrayList<>(),
                        false
                );
                Toast.makeText(activity, R.string.chat_clear_done, Toast.LENGTH_SHORT).show();
                return;
            case 0:
                // which is the tapped item's index, and only index 0 picks an image.
                if (which == 0) {
                    Intent picker = new Intent("android.intent.action.GET_CONTENT");
                    picker.setType("image/*");
                    picker.addCategory("android.intent.category.OPENABLE");

                    try {
                        // The chosen image comes back to the activity's result handler under
                        // request code 3004, which must match that handler's check.
                        activity.startActivityForResult(
                                Intent.createChooser(
                                        picker,
                                        activity.getString(R.string.chat_background_set)
                                ),
                                3004
                        );
                        return;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, R.string.chat_file_pick_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The stored background for this conversation is cleared first, then reloaded, so
                // the view shows the cleared state.
                ApiClient.clearForChat(
                        activity,
                        activity.conversationId,
                        activity.isGroup
                );
                activity.loadChatBackground();
                Toast.makeText(activity, R.string.chat_background_clear_success, Toast.LENGTH_SHORT).show();
        }
    }
}
