package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.net.WsManager;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.CallActivity;
import com.lanvonia.oldchat.ui.ChatActivity;

/**
 * Audio calls (job 30). Robolectric plays and records no real sound, so these tests follow the
 * signalling (the call/* requests and the call frames of the chat socket), the call-audio socket and
 * the call screen's states. Bob, the other party, is played by the server API and sockets of his own.
 */
public class CallTest extends AppTestBase {
    static final String ANN = "13800000001", BOB = "13800000002";
    /**
     * Controller of the call screen shown last, kept so the activity can be paused, stopped and
     * destroyed; the audio test checks that its echo canceller is released after this.
     */
    ActivityController<CallActivity> callScreen;
    Peer bob;

    /** Ann is logged in with her chat socket open; Bob is her friend and listens on his own socket. */
    void annAndBobOnline() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        registerUser(BOB, "Bob");
        makeFriends(ANN, BOB);
        // Ann starts with no call in progress; a non-null id is what the busy test shows blocking
        // a new call.
        ApiClient.currentCallId = null;
        // startCommand(0, 1) passes no flags and start id 1. The service opens Ann's chat socket,
        // which is then awaited through WsManager.instance.connected.
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("chat socket", () -> WsManager.instance.connected);
        // Bob's chat socket, on which the server sends him call frames such as invite, accept,
        // reject and end.
        bob = new Peer("ws?user_tel=" + BOB);
    }

    @After
    public void leaveCall() {
        // Tears down only a screen the test has not already destroyed through closed.
        if (callScreen != null && !callScreen.get().isDestroyed()) callScreen.pause().stop().destroy();
    }

    /**
     * Overrides the base version to also settle, so the chat screen's background work has landed
     * before its buttons are clicked.
     */
    public ChatActivity openChat(String id, String name, boolean group) throws Exception {
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("conversation_id", id)
                .putExtra("conversation_name", name).putExtra("is_group", group).putExtra("target_id", id);
        ChatActivity chat = start(ChatActivity.class, intent);
        settle();
        return chat;
    }

    /** Shows the call screen the app asked for, as the system would. */
    CallActivity callScreenOpens() throws Exception {
        // A one-element array, because the lambda can only assign through an effectively final
        // holder.
        Intent[] asked = new Intent[1];
        waitUntil("call screen", () -> (asked[0] = nextCallScreen()) != null);
        callScreen = Robolectric.buildActivity(CallActivity.class, asked[0]).setup();
        return callScreen.get();
    }

    /** The next call screen the app started, passing over other screens (such as the microphone permission request). */
    static Intent nextCallScreen() {
        // Drains the application's started intents until a CallActivity intent turns up, so any
        // intents queued before it are consumed and dropped.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && CallActivity.class.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    /** Bob calls Ann; returns the call id. */
    String bobCalls() throws Exception {
        return new JSONObject(call("call/start", "caller_tel", BOB, "callee_tel", ANN)).getString("call_id");
    }

    /** The system takes a finished call screen away. */
    void closed(CallActivity screen) {
        // The screen must already have called finish; the test then runs the rest of the lifecycle
        // as the system would.
        assertTrue(screen.isFinishing());
        callScreen.pause().stop().destroy();
    }

    static String shown(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void callFromChatRingsThePeerAndConnectsWhenAccepted() throws Exception {
        annAndBobOnline();
        click(openChat(BOB, "Bob", false).findViewById(R.id.chat_action_call));
        CallActivity call = callScreenOpens();
        assertEquals("Bob", shown(call.nameView));
        assertEquals(call.getString(R.string.call_status_calling), shown(call.statusView));
        assertEquals(View.VISIBLE, call.hangupButton.getVisibility());
        assertEquals(View.GONE, call.acceptButton.getVisibility());
        // Bob's invite frame names Ann as the caller, which shows the request went through the
        // server to his socket.
        assertEquals(ANN, bob.awaitCall("invite").getString("caller_tel"));

        call("call/accept", "call_id", call.callId, "caller_tel", ANN, "callee_tel", BOB);
        // Bob joins the call-audio socket for this call id; this test does not check what it
        // carries.
        Peer bobAudio = new Peer("call_ws?call_id=" + call.callId + "&user_tel=" + BOB);
        waitUntil("connected", () -> call.callStarted);
        assertEquals(call.getString(R.string.call_status_in_call), shown(call.statusView));
        assertEquals(View.VISIBLE, call.timerView.getVisibility());
        // Both real time and the looper clock move forward by about a second, so the timer should
        // read between 00:01 and 00:09 whichever clock it counts.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(call.timerView), shown(call.timerView).matches("00:0[1-9]"));

        click(call.hangupButton);
        bob.awaitCall("end");
        closed(call);
        // Hanging up clears the app's current call id, so a later call is not refused as busy.
        assertNull(ApiClient.currentCallId);
        bobAudio.close();
    }

    @Test
    public void incomingCallFromTheSocketIsAnsweredAndEndedByThePeer() throws Exception {
        annAndBobOnline();
        // Bob starts the call through the API, and Ann's screen opens from the invite that reaches
        // her chat socket.
        String callId = bobCalls();
        CallActivity call = callScreenOpens();
        assertEquals("Bob", shown(call.nameView));
        assertEquals(call.getString(R.string.call_status_incoming), shown(call.statusView));
        assertEquals(View.VISIBLE, call.acceptButton.getVisibility());
        assertEquals(View.VISIBLE, call.rejectButton.getVisibility());
        assertEquals(View.GONE, call.hangupButton.getVisibility());

        click(call.acceptButton);
        bob.awaitCall("accept");
        waitUntil("connected", () -> call.callStarted);
        assertEquals(View.GONE, call.acceptButton.getVisibility());
        assertEquals(View.VISIBLE, call.hangupButton.getVisibility());

        // Bob ends the call through the API, and Ann's screen learns of it only through her chat
        // socket.
        call("call/end", "call_id", callId, "user_tel", BOB);
        waitUntil("ended", () -> call.isFinishing());
        assertEquals(call.getString(R.string.call_status_ended), ShadowToast.getTextOfLatestToast());
        closed(call);
    }

    @Test
    public void declineIncomingCall() throws Exception {
        annAndBobOnline();
        String callId = bobCalls();
        CallActivity call = callScreenOpens();
        click(call.rejectButton);
        assertEquals(callId, bob.awaitCall("reject").getString("call_id"));
        closed(call);
        assertNull(ApiClient.currentCallId);
    }

    @Test
    public void audioIsRelayedOverTheCallSocket() throws Exception {
        annAndBobOnline();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read returns the full requested size filled with byte 7, paced by a 20 ms sleep per
        // read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        // Registers an acoustic echo canceller effect on the device so that the call screen can
        // create and enable one.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "echo canceller", "device"));
        String callId = bobCalls();
        CallActivity call = callScreenOpens();
        click(call.acceptButton);
        Peer bobAudio = new Peer("call_ws?call_id=" + callId + "&user_tel=" + BOB);
        waitUntil("connected", () -> call.callStarted);
        // The device's echo canceller runs while the microphone records.
        assertTrue(call.echoCanceler.getEnabled());

        // At least three chunks must arrive, each non-empty, at most 640 bytes long and starting
        // with the recorded byte 7.
        waitUntil("recorded audio", () -> bobAudio.audio.size() >= 3);
        for (ByteString chunk : bobAudio.audio) {
            assertTrue(chunk.size() > 0 && chunk.size() <= 640);
            assertEquals(7, chunk.getByte(0));
        }
        // Four bytes sent by Bob must reach the AudioTrack whole and unchanged.
        bobAudio.socket.send(ByteString.of((byte) 1, (byte) 2, (byte) 3, (byte) 4));
        waitUntil("played", () -> played.size() == 4);
        assertTrue(Arrays.equals(new byte[] {1, 2, 3, 4}, played.toByteArray()));

        // Closing Bob's audio socket alone ends Ann's call, without any call/end request.
        bobAudio.close();
        waitUntil("ended with the audio socket", () -> call.isFinishing());
        closed(call);
        // After the screen is destroyed the effect has been released, so reading its state throws
        // IllegalStateException.
        assertThrows("released", IllegalStateException.class, call.echoCanceler::getEnabled);
    }

    // ---- rules and error paths

    @Test
    public void busyWhileACallIsInProgress() throws Exception {
        annAndBobOnline();
        String callId = bobCalls();
        CallActivity call = callScreenOpens();
        ChatActivity chat = openChat(BOB, "Bob", false);
        // With an incoming call pending, calling from the chat only shows the call_busy toast.
        click(chat.findViewById(R.id.chat_action_call));
        assertEquals(chat.getString(R.string.call_busy), ShadowToast.getTextOfLatestToast());
        // A second incoming call while busy opens no screen and leaves the first call's id in
        // place.
        bobCalls();
        settle();
        assertNull(nextCallScreen());
        assertEquals(callId, ApiClient.currentCallId);

        // Once the first call is rejected and its screen closed, calling from the chat works
        // again.
        click(call.rejectButton);
        closed(call);
        click(chat.findViewById(R.id.chat_action_call));
        callScreenOpens();
        assertEquals(ANN, bob.awaitCall("invite").getString("caller_tel"));
    }

    @Test
    public void unansweredCallsEndAfterAMinute() throws Exception {
        annAndBobOnline();
        click(openChat(BOB, "Bob", false).findViewById(R.id.chat_action_call));
        CallActivity outgoing = callScreenOpens();
        // The looper clock moves 59 s and the outgoing call must still be ringing; one more second
        // ends it with the no-answer toast and an end frame to Bob.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(outgoing.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(outgoing.getString(R.string.call_no_answer), ShadowToast.getTextOfLatestToast());
        bob.awaitCall("end");
        closed(outgoing);

        bobCalls();
        CallActivity incoming = callScreenOpens();
        // An unanswered incoming call also gives up after 60 s, but it answers Bob with reject
        // rather than end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        bob.awaitCall("reject");
        closed(incoming);
    }

    @Test
    public void callEndsWhenThePeerDeclinesOrIsGone() throws Exception {
        annAndBobOnline();
        click(openChat(BOB, "Bob", false).findViewById(R.id.chat_action_call));
        CallActivity outgoing = callScreenOpens();
        // Bob declining through the API ends Ann's outgoing call with the ended toast.
        call("call/reject", "call_id", outgoing.callId, "user_tel", BOB);
        waitUntil("declined", () -> outgoing.isFinishing());
        assertEquals(outgoing.getString(R.string.call_status_ended), ShadowToast.getTextOfLatestToast());
        closed(outgoing);

        // Bob gives up while Ann's chat socket is down, so only the accept request tells her.
        String callId = bobCalls();
        CallActivity incoming = callScreenOpens();
        WsManager.instance.reconnectEnabled = false;
        WsManager.instance.disconnect();
        // Waiting until the server sees Ann offline makes sure the end frame cannot reach her
        // screen.
        waitUntil("offline", () -> !server.online(ANN));
        call("call/end", "call_id", callId, "user_tel", BOB);
        // The accept request for an already ended call is refused, and the screen finishes with
        // the request-failed toast.
        click(incoming.acceptButton);
        waitUntil("refused", () -> incoming.isFinishing());
        assertEquals(incoming.getString(R.string.call_request_failed), ShadowToast.getTextOfLatestToast());
        closed(incoming);
    }

    @Test
    public void callButtonOnlyInOneToOneChatsWithOthers() throws Exception {
        annAndBobOnline();
        assertEquals(View.VISIBLE, openChat(BOB, "Bob", false).findViewById(R.id.chat_action_call).getVisibility());
        // A chat with Ann's own number hides the call button, and so does a group chat.
        assertEquals(View.GONE, openChat(ANN, "", false).findViewById(R.id.chat_action_call).getVisibility());
        // Creates group g1 owned by Ann with Bob as a member, so the group chat below is a real
        // one.
        call("group/add_group", "group_id", "g1", "group_name", "Hikers", "owner_id", ANN, "members", BOB);
        assertEquals(View.GONE, openChat("g1", "Hikers", true).findViewById(R.id.chat_action_call).getVisibility());
    }

    /** A socket of the server as Bob's phone holds it: call frames of the chat socket, or call audio. */
    final class Peer extends WebSocketListener {
        /**
         * Data objects of call frames, in arrival order. Copy-on-write lists are used because
         * OkHttp's reader thread appends while the test thread reads.
         */
        final List<JSONObject> calls = new CopyOnWriteArrayList<>();
        final List<ByteString> audio = new CopyOnWriteArrayList<>();
        final WebSocket socket;
        /**
         * Set on OkHttp's thread and read by the waiting test thread, hence volatile.
         */
        volatile boolean open;

        Peer(String path) throws Exception {
            // Uses the same host and port as HTTP, with the ws scheme.
            String url = server.baseUrl().replace("http://", "ws://") + path;
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), this);
            waitUntil("socket " + path, () -> open);
        }

        @Override
        public void onOpen(WebSocket webSocket, okhttp3.Response response) {
            open = true;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                // Only text frames of type call are kept; other frame types on Bob's chat socket
                // are dropped.
                if ("call".equals(frame.optString("type"))) calls.add(frame.getJSONObject("data"));
            } catch (org.json.JSONException e) {
                // Malformed JSON is rethrown as an AssertionError on OkHttp's thread.
                throw new AssertionError(text, e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            audio.add(bytes);
        }

        JSONObject awaitCall(String action) throws Exception {
            waitUntil("call frame " + action, () -> calls.stream().anyMatch(f -> action.equals(f.optString("action"))));
            // Returns the first frame with that action, even when several have arrived.
            return calls.stream().filter(f -> action.equals(f.optString("action"))).findFirst().get();
        }

        void close() {
            // 1000 is the WebSocket normal-closure code.
            socket.close(1000, "bye");
        }
    }
}
