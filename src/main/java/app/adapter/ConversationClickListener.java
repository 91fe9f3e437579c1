/*
 * Handles taps on a conversation row, with the action chosen by the mode given at construction.
 * Mode 0, set on the avatar, opens UserDetailActivity for the other party of a one-to-one
 * conversation. Any other mode opens ChatActivity with the conversation's id, title and group flag
 * as extras. The adapter's ChatHolder is read at click time, and a null holder makes the tap do
 * nothing.
 */
package app.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import app.actions.ChatHolder;
import app.actions.ChatListFragment;
import app.chat.model.ConversationSummary;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

public final class ConversationClickListener implements View.OnClickListener {
    public final ConversationAdapter adapter;
    public final ConversationSummary conversation;
    public final int mode;

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        ConversationAdapter adapter = this.adapter;
        switch (mode) {
            case 0: {
                ChatHolder holder = adapter.avatarClickHolder;
                if (holder != null) {
                    ChatListFragment fragment = holder.chat;
                    ConversationSummary contactInfo = conversation;
                    // Group conversations and a null summary ignore avatar taps, since there is no
                    // single other party to show.
                    if (contactInfo != null && !contactInfo.group) {
                        ActionDispatcher actionDispatcher = fragment.userSession;
                        // selfId stays empty when the fragment has no session or the session has
                        // no profile, and extractOtherParty receives that empty string.
                        String selfId = "";
                        if (actionDispatcher != null && actionDispatcher.loadProfile() != null) {
                            selfId = fragment.userSession.loadProfile().phone;
                        }
                        String otherId = fragment.extractOtherParty(contactInfo.conversationId, selfId);
                        UserDetailActivity.launch(fragment.getContext(), otherId);
                    }
                }
                break;
            }
            default: {
                ChatHolder holder = adapter.chatOpenHolder;
                if (holder != null) {
                    android.support.v4.app.Fragment fragment = holder.chat;
                    Intent intent = new Intent(fragment.getContext(), ChatActivity.class);
                    // These extra keys must match the keys the receiving activity reads; renaming
                    // one here alone breaks opening the chat.
                    intent.putExtra("conversation_id", conversation.conversationId);
                    intent.putExtra("conversation_name", conversation.title);
                    intent.putExtra("is_group", conversation.group);
                    fragment.startActivity(intent);
                }
                break;
            }
        }
    }

    public ConversationClickListener(ConversationAdapter adapter, ConversationSummary conversation, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.conversation = conversation;
    }
}
