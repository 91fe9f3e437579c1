package app.actions;

import android.media.AudioTrack;

import com.lanvonia.oldchat.ui.CallActivity;

import app.client.ApiClient;
import app.client.ByteData;
import app.socket.SocketConnection;
import app.util.SendQueue;

/**
 * Each connection event is handed to the UI thread through runOnUiThread before the screen
 * changes.
 */
public final class CallSession extends ApiClient {
    public final CallActivity activity;
    public final String callId;
    public final String peerTel;
    public final AudioTrack audioTrack;
    /**
     * Stays null until it is assigned, and TaskRunnable drops recorded audio while it is null.
     */
    public SocketConnection audioSender;

    public CallSession(CallActivity activity, String callId, String peerTel, AudioTrack audioTrack) {
        this.activity = activity;
        this.callId = callId;
        this.peerTel = peerTel;
        this.audioTrack = audioTrack;
    }

    @Override
    public void onFailure(Throwable throwable) {
        // A failure and an error both end the call; only the kind passed differs.
        CallStateRunnable state = new CallStateRunnable(this, 2);
        activity.runOnUiThread(state);
    }

    @Override
    public void onError(int code, String msg) {
        CallStateRunnable state = new CallStateRunnable(this, 1);
        activity.runOnUiThread(state);
    }

    @Override
    public void onConnected() {
        CallStateRunnable state = new CallStateRunnable(this, 0);
        activity.runOnUiThread(state);
    }

    @Override
    public void onAudioReceived(ByteData audio) {
        // Received audio is dropped when there is no track, and empty chunks are skipped.
        if (audioTrack == null) {
            return;
        }
        byte[] data = audio.toByteArray();
        if (data.length > 0) {
            audioTrack.write(data, 0, data.length);
        }
    }

    public final SendQueue sendQueue = new SendQueue();
}
