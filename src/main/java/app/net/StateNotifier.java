/*
 * Delivers one connection state change to every SocketListener registered on a WsManager;
 * WsListener posts it to the main thread with true on open and false on close or failure.
 */
package app.net;

import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;

import app.actions.ChatListFragment;
import app.actions.SocketListener;

public final class StateNotifier implements Runnable {
    public final boolean connected;
    public final WsManager manager;

    public StateNotifier(WsManager wsManager, boolean connected) {
        this.manager = wsManager;
        this.connected = connected;
    }

    @Override
    public final void run() {
        // Iterating a copy means a listener added to the manager during a callback cannot break
        // this loop.
        for (Object item : new ArrayList(this.manager.listeners)) {
            SocketListener listener = (SocketListener) item;
            Object target = listener.value;
            // type decides how value is cast: type 0 is told only about connects, type 1 is
            // updated for both states, and any other type is skipped.
            switch (listener.type) {
                case 0: {
                    ChatActivity activity = (ChatActivity) target;
                    if (this.connected) {
                        activity.onSocketConnected();
                    }
                    break;
                }
                case 1: {
                    ChatListFragment fragment = (ChatListFragment) target;
                    fragment.online = this.connected;
                    fragment.setOfflineTipVisible(this.connected);
                    if (this.connected) {
                        fragment.fetchMessageStatus();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
