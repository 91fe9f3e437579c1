/*
 * A Runnable that carries an owner, a value and a kind, and acts on them when run. The casts it
 * applies depend on the kind, so each kind must be built with matching types: kind 2 needs a
 * WsManager and a String, kind 3 a WsManager and a ChatMessage, and any other kind a ChatActivity
 * and a ChatMessage.
 */
package events;

import android.widget.Toast;

import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;

import app.actions.ChatListFragment;
import app.actions.SocketListener;
import app.chat.model.ChatMessage;
import app.net.WsManager;

/**
 * Runs a result on the main thread. Kind 2 shows the forced-logout text, kind 3 hands a message
 * that arrived over the socket to the listening screens (tag 0 ChatActivity, tag 1
 * ChatListFragment), and any other kind marks a send as timed out.
 */
public final class ResultPoster implements Runnable {
    public final Object owner;
    public final Object value;
    public final int kind;

    public ResultPoster(Object owner, Object value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                WsManager manager = (WsManager) owner;
                if (manager.context != null) {
                    // With no context the text is dropped without a toast.
                    Toast.makeText(manager.context, (String) value, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 3: {
                ChatMessage message = (ChatMessage) value;
                // Iterating over a copy keeps the loop valid if a screen registers or unregisters
                // a listener while a message is being handled.
                for (Object item : new ArrayList(((WsManager) owner).listeners)) {
                    SocketListener listener = (SocketListener) item;
                    switch (listener.type) {
                        case 0: {
                            ChatActivity activity = (ChatActivity) listener.value;
                            // The break below leaves only the inner switch, so a message for
                            // another conversation skips this screen but still reaches the
                            // remaining listeners.
                            if (!activity.belongsToConversation(message)) {
                                break;
                            }
                            // The open conversation shows the message, so it counts as read.
                            activity.messageStore.markConversationRead(activity.conversationId, activity.isGroup);
                            if (ChatActivity.isRevoked(message)) {
                                // A recalled message gets the recall text as content and updates
                                // the entry already shown, instead of being appended.
                                message.content = activity.recalledText(message);
                                activity.syncRecalledMessage(message);
                            } else {
                                ArrayList<ChatMessage> list = new ArrayList<>();
                                list.add(message);
                                // The single message goes in as a one-item list, together with
                                // whether the list is scrolled to the bottom at that moment.
                                activity.appendIncomingMessages(list, activity.isAtBottom());
                            }
                            break;
                        }
                        case 1:
                            ((ChatListFragment) listener.value).scheduleRefresh();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            default:
                // Any kind other than 2 or 3 casts the owner to ChatActivity and the value to
                // ChatMessage, so a mismatch throws ClassCastException here.
                ChatActivity.onMessageTimeout((ChatActivity) owner, (ChatMessage) value);
        }
    }
}
