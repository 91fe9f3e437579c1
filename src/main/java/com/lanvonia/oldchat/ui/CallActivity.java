/*
 * Runs one call screen from ring to hang-up. onCreate reads the extras, shows either accept and
 * decline or hang-up, registers the signal receiver and arms the no-answer timeout. startAudio
 * opens playback and the call socket, then startRecording starts the microphone thread. leave and
 * onSignal both end the call, and the finishing flag lets only the first of them act. onDestroy
 * tears everything down in a fixed order: receiver, handler tasks, socket, recording thread,
 * recorder, echo canceler, player, and finally the shared current call id.
 */
package com.lanvonia.oldchat.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import api.ApiClient;
import app.actions.CallButtonListener;
import app.actions.CallSession;
import app.actions.CallTimerRunnable;
import app.actions.MediaQueryHelper;
import app.actions.TaskRunnable;
import app.chat.model.UserProfile;
import app.net.ModelParser;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.lanvonia.oldchat.re.R;

/**
 * One-to-one audio call. Extras: "call_id", "peer_tel", "peer_name" (Strings) and "is_outgoing"
 * (boolean; true when this user called). The callee accepts (call/accept, then startAudio) or
 * declines; the caller starts its audio when the "accept" signal arrives. Audio is 16 kHz mono
 * PCM sent over the call socket ("call_ws") in chunks of 640 bytes by TaskRunnable 0.
 * The socket signals "accept", "reject" and "end" arrive as the local broadcast
 * "com.lanvonia.oldchat.CALL" (ApiClient.handleCall).
 */
public class CallActivity extends BaseActivity {
    /**
     * Action that SignalReceiver is registered for in onCreate; broadcasts must use the same
     * string to reach it.
     */
    public static final String ACTION_CALL_SIGNAL = "com.lanvonia.oldchat.CALL";
    /**
     * Used for both recording and playback. With 16-bit mono, a 640-byte chunk is 320 samples,
     * which is 20 ms at this rate.
     */
    public static final int SAMPLE_RATE = 16000;
    /** An unanswered call ends after this time. */
    public static final long NO_ANSWER_TIMEOUT = 60000L;
    /**
     * Request code of the microphone prompt; onRequestPermissionsResult acts only on this value.
     */
    public static final int REQUEST_RECORD_AUDIO = 8001;

    public UserProfile currentUser;
    public String callId;
    public String peerTel;
    public String peerName;
    public boolean outgoing;
    public TextView nameView;
    public TextView statusView;
    public TextView timerView;
    public View acceptButton;
    public View rejectButton;
    public View hangupButton;
    /**
     * Bound to the main looper, so both timer tasks run on the UI thread; onDestroy removes
     * everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The once-a-second timer. */
    public final CallTimerRunnable tickTask = new CallTimerRunnable(this, 1);
    /** The no-answer timeout. */
    public final CallTimerRunnable timeoutTask = new CallTimerRunnable(this, 0);
    public final SignalReceiver signalReceiver = new SignalReceiver(this);
    /**
     * Read by onBackPressed: when true, back sends call/end even for the callee.
     */
    public boolean callStarted;
    /**
     * Set by whichever of leave or onSignal ends the call first; after that both do nothing and
     * startAudio refuses to start.
     */
    public boolean finishing;
    /**
     * Volatile, so a change made on one thread, such as the reset in onDestroy, is seen at once by
     * other threads.
     */
    public volatile boolean audioRunning;
    public long callStartedAt;
    public AudioRecord audioRecord;
    public AcousticEchoCanceler echoCanceler;
    public AudioTrack audioTrack;
    public CallSession callSession;
    public Thread recordThread;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        Intent intent = getIntent();
        callId = intent.getStringExtra("call_id");
        peerTel = intent.getStringExtra("peer_tel");
        peerName = intent.getStringExtra("peer_name");
        outgoing = intent.getBooleanExtra("is_outgoing", false);
        currentUser = new ActionDispatcher(this).loadProfile();

        nameView = (TextView) findViewById(R.id.call_peer_name);
        statusView = (TextView) findViewById(R.id.call_status);
        timerView = (TextView) findViewById(R.id.call_timer);
        acceptButton = findViewById(R.id.call_accept);
        rejectButton = findViewById(R.id.call_reject);
        hangupButton = findViewById(R.id.call_hangup);
        nameView.setText(TextUtils.isEmpty(peerName) ? peerTel : peerName);
        statusView.setText(outgoing ? R.string.call_status_calling : R.string.call_status_incoming);
        timerView.setVisibility(View.GONE);
        // The caller can only hang up; the callee answers or declines first.
        acceptButton.setVisibility(outgoing ? View.GONE : View.VISIBLE);
        rejectButton.setVisibility(outgoing ? View.GONE : View.VISIBLE);
        hangupButton.setVisibility(outgoing ? View.VISIBLE : View.GONE);
        acceptButton.setOnClickListener(new CallButtonListener(this, 0));
        rejectButton.setOnClickListener(new CallButtonListener(this, 1));
        hangupButton.setOnClickListener(new CallButtonListener(this, 2));

        LocalBroadcastManager.getInstance(this).registerReceiver(signalReceiver, new IntentFilter(ACTION_CALL_SIGNAL));
        // Armed for both sides as soon as the screen opens; cancelTimeout removes it when the call
        // ends here, and onDestroy clears it too.
        handler.postDelayed(timeoutTask, NO_ANSWER_TIMEOUT);
        // The call goes on while the prompt is open; if permission never comes, startRecording
        // returns at once and only the peer's audio plays.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Audio that already runs without the microphone starts recording once it is allowed.
        if (requestCode == REQUEST_RECORD_AUDIO && audioRunning && audioRecord == null) {
            // grantResults is not read; startRecording checks the permission again, so a refusal
            // still records nothing.
            startRecording();
        }
    }

    /**
     * Removes only the no-answer task; the once-a-second tick stays posted.
     */
    public final void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /** Opens the call socket, plays what arrives and sends what the microphone records. */
    public final void startAudio() {
        // Returns when the call is ending, audio already runs, no user is stored or there is no
        // call id. audioRunning is set first, so a repeated accept signal cannot open a second
        // player or socket.
        if (finishing || audioRunning || currentUser == null || TextUtils.isEmpty(callId)) {
            return;
        }
        audioRunning = true;
        // The player buffer is at least 640 * 4 = 2560 bytes, four chunks or 80 ms, even when the
        // platform minimum is smaller.
        int outSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 640 * 4);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, outSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        callSession = new CallSession(this, callId, peerTel, audioTrack);
        String url = ApiClient.getServerAddress(ApiClient.SERVER_URL).replace("http://", "ws://").replace("https://", "wss://")
                + "call_ws?call_id=" + callId + "&user_tel=" + currentUser.phone;
        // CallSession is the socket's listener and holds the player; the returned socket is stored
        // on it as audioSender, which onDestroy closes.
        callSession.audioSender = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), callSession);
        startRecording();
    }

    public final void startRecording() {
        // Called from startAudio and again after the permission prompt. Without the permission
        // nothing is created and audioRecord stays null, which is the condition
        // onRequestPermissionsResult checks to try again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Same 2560-byte floor as the player buffer.
        int inSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 640 * 4);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, inSize);
        // The canceler is tied to this recorder's audio session; when none is available or create
        // returns null, recording runs without it.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (echoCanceler != null) {
                MediaQueryHelper.enableEchoCanceler(echoCanceler);
            }
        }
        // Kept in recordThread so onDestroy can interrupt it and wait for it.
        recordThread = new Thread(new TaskRunnable(0, this));
        recordThread.start();
    }

    /** The callee turns the call down. */
    public final void declineCall() {
        leave("call/reject");
    }

    /** Either side hangs up. */
    public final void endCall() {
        leave("call/end");
    }

    /**
     * Shared ending path. The finishing guard makes it run once, the server is told through path
     * only when a call id and a user exist, and the screen closes without waiting for the reply.
     */
    public final void leave(String path) {
        if (finishing) {
            return;
        }
        finishing = true;
        cancelTimeout();
        if (!TextUtils.isEmpty(callId) && currentUser != null) {
            HashMap map = android.support.v4.app.ScreenHelpers.params("call_id", callId, "user_tel", currentUser.phone);
            ApiClient.post(path, map, new ModelParser());
        }
        finish();
    }

    /** A signal of the call socket: the peer accepted, declined or hung up. */
    public final void onSignal(String signalCallId, String action) {
        // Signals for any other call, or any signal while callId is null, are ignored.
        if (callId == null || !callId.equals(signalCallId)) {
            return;
        }
        if ("accept".equals(action)) {
            // Only the caller reacts to accept; on the callee's side the signal changes nothing.
            if (outgoing) {
                startAudio();
            }
            return;
        }
        // Every other action, including an unknown or missing one, ends the screen. finishing is
        // set directly instead of calling leave, so nothing is posted to the server for a call the
        // peer already ended.
        if (!finishing) {
            finishing = true;
            cancelTimeout();
            Toast.makeText(this, R.string.call_status_ended, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // Leaving the screen ends the call for both sides.
        if (outgoing || callStarted) {
            // The caller always hangs up with call/end, as does a callee whose call has started; a
            // callee still ringing declines with call/reject.
            endCall();
        } else {
            declineCall();
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistered first, so no signal reaches onSignal during teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signalReceiver);
        handler.removeCallbacksAndMessages(null);
        audioRunning = false;
        if (callSession != null && callSession.audioSender != null) {
            // 1000 is the WebSocket normal-closure code.
            callSession.audioSender.close(1000, "bye");
        }
        if (recordThread != null) {
            recordThread.interrupt();
            try {
                // Waits at most 500 ms, so a stuck thread cannot hold up onDestroy; the recorder
                // is stopped and released only after this wait.
                recordThread.join(500L);
            } catch (InterruptedException ignored) {
            }
        }
        if (audioRecord != null) {
            try {
                // stop can throw when the recorder never started; release still runs afterwards.
                audioRecord.stop();
            } catch (Exception ignored) {
            }
            audioRecord.release();
        }
        if (echoCanceler != null) {
            echoCanceler.release();
        }
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception ignored) {
            }
            audioTrack.release();
        }
        // A new call can be made or received once this one is gone.
        if (callId != null && callId.equals(ApiClient.currentCallId)) {
            // Cleared only while it still names this call, so the id of a newer call is left in
            // place.
            ApiClient.currentCallId = null;
        }
        super.onDestroy();
    }

    /** Hands the call signals of ApiClient.handleCall to the activity. */
    public static final class SignalReceiver extends BroadcastReceiver {
        public final CallActivity activity;

        public SignalReceiver(CallActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing call_id makes onSignal ignore the signal; a missing action with a matching
            // id ends the call.
            activity.onSignal(intent.getStringExtra("call_id"), intent.getStringExtra("action"));
        }
    }
}
