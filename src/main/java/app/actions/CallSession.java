/*
 * Listens to the call's WebSocket and turns its lifecycle events into UI updates. Open, closing
 * and failure events each post a CallStateRunnable with kind 0, 1 or 2 to the activity's main
 * thread. Incoming binary frames are written straight to the AudioTrack on the socket's own
 * thread.
 */
package app.actions;

import android.media.AudioTrack;

import com.lanvonia.oldchat.ui.CallActivity;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class CallSession extends WebSocketListener {
    public final CallActivity activity;
    public final String callId;
    public final String peerTel;
    public final AudioTrack audioTrack;
    /**
     * TaskRunnable's recording loop sends through this socket, and it sends nothing while the
     * field is null.
     */
    public WebSocket audioSender;

    public CallSession(CallActivity activity, String callId, String peerTel, AudioTrack audioTrack) {
        this.activity = activity;
        this.callId = callId;
        this.peerTel = peerTel;
        this.audioTrack = audioTrack;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        // The listener runs off the main thread, so view changes are posted through runOnUiThread.
        // A failure maps to kind 2.
        CallStateRunnable state = new CallStateRunnable(this, 2);
        activity.runOnUiThread(state);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String msg) {
        CallStateRunnable state = new CallStateRunnable(this, 1);
        activity.runOnUiThread(state);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        CallStateRunnable state = new CallStateRunnable(this, 0);
        activity.runOnUiThread(state);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString audio) {
        // With no audio track, incoming audio is dropped.
        if (audioTrack == null) {
            return;
        }
        byte[] data = audio.toByteArray();
        // Empty frames are skipped rather than written.
        if (data.length > 0) {
            audioTrack.write(data, 0, data.length);
        }
    }
}
