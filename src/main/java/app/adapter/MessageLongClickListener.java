/*
 * Handles long presses on message rows. Every mode except 7 opens the adapter's action menu for
 * the message and consumes the press. Mode 7 instead inserts an @-mention of the sender into the
 * group chat input, through the activity held by the adapter's mention listener.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.View;

import chat.MentionCandidate;
import app.actions.RedPacketClickHandler;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;

import com.lanvonia.oldchat.ui.ChatActivity;

public final class MessageLongClickListener implements View.OnLongClickListener {
    public final int mode;

    public final MessageAdapter adapter;

    public final ChatMessage message;

    public MessageLongClickListener(MessageAdapter adapter, ChatMessage message, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public final boolean onLongClick(View view) {

        switch (mode) {
            case 0:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 1:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 2:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 3:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 4:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 5:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 6:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 7:
                boolean handled = false;
                // Mode 7 only acts in group chats, on messages from other people that carry a
                // sender phone. In any other case it returns false, so the long press stays
                // unhandled.
                if (adapter.mentionListener != null && adapter.isGroup && !message.self && !TextUtils.isEmpty(message.senderTel)) {
                    RedPacketClickHandler listener = adapter.mentionListener;
                    String senderTel = message.senderTel;
                    String senderName = message.senderName;
                    ChatActivity activity = listener.activity;
                    // handled becomes true even when this inner check fails, for example in a
                    // service conversation. The press is then consumed but nothing is inserted.
                    if (activity.isGroup && !activity.isServiceConversation && !TextUtils.isEmpty(senderTel)) {
                        String name = senderName;
                        // The sender name is used unless it is empty or equals the phone. In that
                        // case the contact map is tried, and the phone itself is the last
                        // fallback. For example, if name and phone are both "555" and no contact
                        // matches, the mention reads "555".
                        if (TextUtils.isEmpty(senderName) || senderTel.equals(senderName)) {
                            UserProfile user = (UserProfile) activity.buildContactMap().get(senderTel);
                            if (user != null) {
                                name = user.getDisplayName();
                            } else {
                                name = senderTel;
                            }
                        }

                        activity.insertMention(new MentionCandidate(name, senderTel));
                    }

                    handled = true;
                }

                return handled;
            case 8:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 9:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 10:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            case 11:
                adapter.showActionMenu(view.getContext(), message);
                return true;
            default:
                adapter.showActionMenu(view.getContext(), message);
                return true;
        }
    }
}
