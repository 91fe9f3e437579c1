/*
 * Drives ApiClient requests and the shared WsManager socket against a ChatServer, stepping
 * Robolectric's main-looper clock with idleFor to check reconnect back-off, heartbeat timing,
 * frame storage and kicks. HTTP calls are checked through a Result callback that resultOf waits
 * on. Socket tests start WsService and wait until the socket is connected and its heartbeat
 * scheduled. All tests go through WsManager.instance, so fields such as reconnectAttempts and
 * reconnectEnabled are set and read on that one object.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.chat.model.ChatMessage;
import app.chat.model.UserProfile;
import app.message.MessageStore;
import app.ui.ActionDispatcher;
import okhttp3.WebSocket;

import com.lanvonia.oldchat.AppTestBase;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.stub.ChatServer;
import com.lanvonia.oldchat.ui.LoginActivity;

public class NetworkTest extends AppTestBase {
    /**
     * The singleton socket manager; tests read and set its fields directly to observe and steer
     * reconnects.
     */
    private final WsManager ws = WsManager.instance;

    /** What a request handed to its callback. */
    static final class Result implements Callback {
        boolean done;
        boolean succeeded;
        String error;

        @Override
        public void onSuccess(Object value) {
            done = true;
            succeeded = true;
        }

        @Override
        public void onError(String error) {
            done = true;
            this.error = error;
        }
    }

    /**
     * Lets each test pass a lambda that starts a request with the Result it will report to.
     */
    interface Request {
        void send(Result result);
    }

    /** Sends the request and waits for its callback. */
    private static Result resultOf(Request request) throws Exception {
        Result result = new Result();
        request.send(result);
        waitUntil("callback", () -> result.done);
        return result;
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock by the given time, running timer tasks that fall
        // due, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private UserProfile connectAs(String phone, String name) throws Exception {
        UserProfile user = registerUser(phone, name);
        storeSession(user);
        startSocket();
        return user;
    }

    private void startSocket() throws Exception {
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        // Waits for both the connection and a pending heartbeat task, so later timings start from
        // an already scheduled heartbeat.
        waitUntil("socket", () -> ws.connected && ws.timerHandler.hasCallbacks(ws.heartbeatTask));
    }

    @Test
    public void errorStatusMalformedBodyAndUnreachableServerEndInOnError() throws Exception {
        registerUser("10000", "Ann");
        Result refused = resultOf(r -> ApiClient.login(app(), "10000", "wrong", r));
        assertFalse(refused.succeeded);
        assertEquals("invalid password", refused.error);

        // The server answers a missing file with a plain-text 404 body.
        Result malformed = resultOf(r -> ApiClient.get("files/missing", new HashMap(), new ModelParser(5), r));
        assertFalse(malformed.succeeded);
        assertNotNull(malformed.error);

        Uri missing = Uri.fromFile(new File(app().getCacheDir(), "gone.png"));
        // The file behind the uri was never created, so the upload must still end in onError.
        Result upload = resultOf(r -> ApiClient.uploadImage(app(), missing, r));
        assertFalse(upload.succeeded);
        assertNotNull(upload.error);

        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket at once leaves a port that
        // nothing listens on, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiClient.SERVER_URL = "http://127.0.0.1:" + closedPort + "/";
        Result unreachable = resultOf(r -> ApiClient.fetchUserProfile("10000", r));
        assertFalse(unreachable.succeeded);
        // The error text names the port, which shows it comes from the failed connection.
        assertTrue(unreachable.error, unreachable.error.contains(String.valueOf(closedPort)));
    }

    @Test
    public void lostSocketRetriesAfterTwoThenFourSecondsAndNeverWaitsOverThirty() throws Exception {
        connectAs("10000", "Ann");
        int port = server.getListeningPort();
        server.stop();
        waitUntil("lost", () -> !ws.connected && ws.reconnectAttempts == 1);
        // The first retry waits two seconds: at 1900 ms nothing is connecting yet, and the next
        // 100 ms reaches the retry.
        idleFor(1900);
        assertFalse(ws.connecting);
        idleFor(100);
        waitUntil("second failure", () -> ws.reconnectAttempts == 2 && !ws.connecting);
        // After the second failure the wait doubles to four seconds: there are still two attempts
        // at 3900 ms, and the third failure follows at 4000 ms.
        idleFor(3900);
        assertEquals(2, ws.reconnectAttempts);
        idleFor(100);
        waitUntil("third failure", () -> ws.reconnectAttempts == 3 && !ws.connecting);

        // After many failures the delay stays at thirty seconds.
        ws.reconnectAttempts = 20;
        // With 20 attempts a doubled delay would be far beyond thirty seconds; scheduling now
        // shows that it is capped at thirty.
        WsManager.scheduleReconnect(ws);
        // Restarting on the old port lets the capped retry succeed.
        server = new ChatServer(port);
        server.start();
        idleFor(29900);
        assertFalse(ws.connecting || ws.connected);
        idleFor(100);
        waitUntil("reconnected", () -> ws.connected);
        // A successful connection resets the attempt count to 0.
        assertEquals(0, ws.reconnectAttempts);
    }

    @Test
    public void heartbeatPingsEvery25SecondsOnlyWhileConnected() throws Exception {
        connectAs("10000", "Ann");
        List<String> sent = new ArrayList<>();
        WebSocket real = ws.socket;
        // The proxy records every text passed to send and then forwards the call to the real
        // socket, so the connection keeps working.
        ws.socket = (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(), new Class[]{WebSocket.class},
                (proxy, method, args) -> {
                    if ("send".equals(method.getName())) sent.add(String.valueOf(args[0]));
                    return method.invoke(real, args);
                });
        // No ping is sent in the first 24.9 s; the first arrives at exactly 25 s and the next 25 s
        // later.
        idleFor(24900);
        assertTrue(sent.isEmpty());
        idleFor(100);
        assertEquals("ping", new JSONObject(sent.get(0)).getString("type"));
        idleFor(25000);
        assertEquals(2, sent.size());
        assertTrue(ws.connected);

        server.stop();
        waitUntil("lost", () -> !ws.connected);
        // With reconnects off the socket stays down, so the following minute shows that pings stop
        // once the connection is lost.
        ws.reconnectEnabled = false;
        idleFor(60000);
        assertEquals(2, sent.size());
    }

    @Test
    public void framesAreStoredUnderTheTextSortedIdAndNoticeAndRecallReplaceText() throws Exception {
        UserProfile me = connectAs("100000", "Ann");
        UserProfile peer = registerUser("20000", "Bob");
        // Friendship is added in both directions before the peer sends.
        call("user/add_friend", "user_tel", me.phone, "friend_tel", peer.phone);
        call("user/add_friend", "user_tel", peer.phone, "friend_tel", me.phone);
        MessageStore store = new MessageStore(app());

        // The server-side message id is kept to wait for the stored row and later to recall it.
        long id = new JSONObject(call("message/send", "sender_tel", peer.phone, "sender_name", "Bob",
                "receiver_id", me.phone, "message_type", "text", "content", "hello")).getLong("id");
        waitUntil("stored", () -> store.getIdByServerId(id) > 0);
        // The id sorts the two phones as text: "100000" comes before "20000" because '1' sorts
        // before '2', even though 20000 is the smaller number.
        ChatMessage hello = (ChatMessage) store.loadMessages("100000_20000", false, 0).get(0);
        assertEquals("hello", hello.content);
        assertFalse(hello.self);
        assertEquals(1, store.getUnreadCount("100000_20000", false));

        server.notice(me.phone, "maintenance tonight");
        // Notices land in the group conversation system_notice, with the notice service title as
        // both sender and conversation name.
        waitUntil("notice", () -> !store.loadMessages("system_notice", true, 0).isEmpty());
        ChatMessage notice = (ChatMessage) store.loadMessages("system_notice", true, 0).get(0);
        String title = app().getString(R.string.notice_service_title);
        assertEquals(title, notice.senderName);
        assertEquals(title, notice.conversationName);

        call("message/revoke", "message_id", String.valueOf(id), "user_tel", peer.phone);
        // The recall updates the stored row in place: there is still one message, now of type
        // revoke with the recalled text, and it is no longer unread.
        waitUntil("recalled", () -> "revoke".equals(((ChatMessage) store.loadMessages("100000_20000", false, 0).get(0)).messageType));
        List<?> chat = store.loadMessages("100000_20000", false, 0);
        assertEquals(1, chat.size());
        assertEquals(app().getString(R.string.message_recalled), ((ChatMessage) chat.get(0)).content);
        assertEquals(0, store.getUnreadCount("100000_20000", false));

        // A frame that cannot be read is logged, not dropped unseen.
        new WsListener(ws).onMessage(null, "{\"type\":\"message\",\"data\":\"{\"");
        // The app's log file must record the drop together with the exception name.
        String log = new String(Files.readAllBytes(new File(app().getFilesDir(), "logs/oldchat.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("[WsManager] message dropped") && log.contains("JSONException"));
    }

    @Test
    public void kickWithoutTextShowsTheBanNoticeAndTheSocketStaysClosedUntilTheNextLogin() throws Exception {
        UserProfile ann = connectAs("10000", "Ann");
        // A kick with an empty reason shows the ban notice instead of a reason text.
        server.kick(ann.phone, "");
        waitUntil("ban notice", () -> app().getString(R.string.account_banned).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(new ActionDispatcher(app()).loadProfile());
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login starts with CLEAR_TASK, so no earlier screen stays below it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // A minute of looper time passes without a reconnect after the kick.
        idleFor(60000);
        settle();
        assertFalse(ws.connected || ws.connecting);
        storeSession(ann);
        startSocket();
        // A fresh session and a new service start clear the kicked flag.
        assertFalse(ws.kicked);
    }
}
