/*
 * Shared fixture for the app's Robolectric tests. Before each test it resets the app's static
 * networking and image state, starts a fresh ChatServer and points ApiClient.SERVER_URL at it;
 * after each test it shuts the chat socket and stops the server. Helpers create users and
 * friendships through the same ApiClient.request path the app uses, store a logged-in session,
 * start activities from intents the app fired, and pump the main looper while background threads
 * finish. texts and collect flatten a view tree into the visible strings that assertions compare
 * against.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.emoji.images.ImageFiles;
import app.emoji.images.ImageUtils;
import app.net.ApiResponse;
import app.net.AutoReloginThrottle;
import app.net.WsManager;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.stub.ChatServer;
import com.lanvonia.oldchat.ui.ChatActivity;

/**
 * Runs the chat server replacement (stubs/) for each test, points the app at it, and drives the
 * app's screens: users and their relations are made through the server's HTTP API, screens are
 * started as the app starts them, and the main looper is idled until background work has landed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Every user made by registerUser gets this password, and storeSession saves it as the login
     * password.
     */
    public static final String PASSWORD = "secret1";
    public ChatServer server;
    /**
     * The activity last started through start; startNext and currentActivity also read the intents
     * it started.
     */
    public Activity current;

    @Before
    public void startServer() throws Exception {
        // The app's process-wide state outlives a test in Robolectric's shared class loader.
        AutoReloginThrottle.inProgress = false;
        // Half of Long.MIN_VALUE rather than MIN_VALUE itself: subtracting MIN_VALUE from a
        // positive time overflows to a negative value, while subtracting half of it stays a large
        // positive gap.
        AutoReloginThrottle.lastAttemptTime = Long.MIN_VALUE / 2;
        ApiClient.currentCallId = null;
        ApiClient.versionProbed = false;
        WsManager.instance.kicked = false;
        WsManager.instance.listeners.clear();
        WsManager.instance.reconnectAttempts = 0;
        ImageUtils.memoryCache.evictAll();
        ImageUtils.clearCache();
        ImageFiles.activeDownloads.clear();
        server = new ChatServer();
        server.start();
        // Set after start, once the server has an address; every ApiClient request from here on
        // goes to this server.
        ApiClient.SERVER_URL = server.baseUrl();
    }

    @After
    public void stopServer() {
        // Reconnecting is switched off before disconnecting so the socket manager is not allowed
        // to reconnect to a server that is about to stop.
        WsManager.instance.reconnectEnabled = false;
        WsManager.instance.disconnect();
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** POSTs to the server as the app does; returns the envelope's data, failing on an error status. */
    public static String call(String path, String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Arguments are read as key, value pairs. A trailing key without a value is ignored and a
        // repeated key keeps its last value, so ("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        ApiResponse response = ApiResponse.parse(ApiClient.request(path, params));
        // Only status "1" counts as success; any other status fails the test with the path and the
        // server's info text.
        assertEquals(path + ": " + response.info, "1", response.status);
        return response.data;
    }

    /** Registers a user with the given display name (password PASSWORD). */
    public UserProfile registerUser(String phone, String name) throws Exception {
        // Registration needs a captcha, and the test reads its code straight from the server by
        // captcha id.
        String captchaId = new JSONObject(call("captcha/register")).getString("captcha_id");
        call("user/regigter", "username", phone, "password", PASSWORD,
                "captcha_id", captchaId, "captcha_code", server.captchaCode(captchaId));
        // The display name is set in a second request, and the profile that request returns is
        // what this helper returns.
        return UserProfile.fromJson(new JSONObject(call("user/update_profile", "user_tel", phone, "userName", name)));
    }

    /** Stores the user as the logged-in session, as a login does. */
    public static void storeSession(UserProfile user) {
        ActionDispatcher session = new ActionDispatcher(app());
        session.saveProfile(user);
        session.saveLogin(user.phone, PASSWORD);
    }

    /** a asks b, b accepts. */
    public static void makeFriends(String a, String b) throws Exception {
        call("user/add_friend", "user_tel", a, "friend_tel", b);
        String requests = call("user/friend_requests", "user_tel", b);
        // Takes the first pending request of b, so it relies on b having no earlier request from
        // someone else.
        String id = new org.json.JSONArray(requests).getJSONObject(0).getString("request_id");
        call("user/handle_friend_request", "request_id", id, "accept", "1");
    }

    /** Idles the main looper until the condition holds, letting background threads run (10 s at most). */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Real time bounds the wait because background threads run on real time. Each round idles
        // the main looper so that results they posted are handled before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            // The short sleep gives background threads time to post before the next idle.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending background work land (about half a second of idling). */
    public static void settle() throws InterruptedException {
        // 25 rounds of idling plus a 20 ms sleep add up to about 500 ms. The last idle handles
        // anything posted during the final sleep.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible, so the
        // returned activity is showing.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        return controller.get();
    }

    public <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    /** Starts the activity that the app last asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T startNext(Class<T> expected) throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // A started intent may be recorded on the application or on the current activity, so both
        // are asked in that order.
        if (next == null && current != null) next = shadowOf(current).getNextStartedActivity();
        if (next == null) fail("no activity was started");
        // Fails when the app's next screen is a different activity from the expected one.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return start(expected, next);
    }

    /** The activity the app shows now: the launched one, or the one it went on to. */
    public Activity currentActivity() throws Exception {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null && current != null) next = shadowOf(current).getNextStartedActivity();
        // An intent without a component has been taken from the queue but is not followed, and
        // current stays as it was.
        if (next != null && next.getComponent() != null) {
            start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            // Only one hop is followed per call; an activity that the new one starts stays queued
            // for the next call.
            settle();
        }
        return current;
    }

    /** Opens a chat the way a conversation row does. */
    public ChatActivity openChat(String id, String name, boolean group) throws Exception {
        return start(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("conversation_id", id)
                .putExtra("conversation_name", name).putExtra("is_group", group).putExtra("target_id", id));
    }

    public static String shown(ChatActivity chat) {
        return texts(chat.messageList);
    }

    /** The newest message row showing the text. */
    public static View row(ChatActivity chat, String text) {
        // Walks from the last child backwards so the newest matching row wins. Only children
        // currently attached to the list are searched.
        for (int i = chat.messageList.getChildCount() - 1; i >= 0; i--) {
            if (texts(chat.messageList.getChildAt(i)).contains(text)) return chat.messageList.getChildAt(i);
        }
        fail("no row shows " + text + " in:\n" + shown(chat));
        // Unreachable because fail throws; the return only satisfies the compiler.
        return null;
    }

    public static void click(View view) throws InterruptedException {
        view.performClick();
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** All texts the view tree shows, one per line; an empty input shows its hint in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The bracketed hint is used only for an empty EditText, and an empty plain TextView
            // adds no line. For example, an empty input with the hint Phone gives the line
            // [Phone].
            CharSequence shown = text.getText().length() == 0 && text.getHint() != null && view instanceof android.widget.EditText
                    ? "[" + text.getHint() + "]" : text.getText();
            if (shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
