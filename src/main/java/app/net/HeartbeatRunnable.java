/*
 * Timer task for WsManager. Mode 0 sends a ping and reposts itself every 25 seconds. Other modes
 * call connect when reconnect is enabled and no connection is open or underway.
 */
package app.net;

import okhttp3.WebSocket;

public final class HeartbeatRunnable implements Runnable {
    public final WsManager owner;
    public final int mode;

    public HeartbeatRunnable(WsManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebSocket socket = owner.socket;
                // The ping loop stops on its own once the socket is gone or connected turns false,
                // because it reposts only while both hold.
                if (socket != null && owner.connected) {
                    socket.send("{\"type\":\"ping\"}");
                    owner.timerHandler.postDelayed(this, 25000L);
                }
                return;
            }
            default:
                if (owner.reconnectEnabled && !owner.connected && !owner.connecting) {
                    owner.connect();
                }
                return;
        }
    }
}
