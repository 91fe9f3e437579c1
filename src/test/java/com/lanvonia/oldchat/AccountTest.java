/*
 * Runs end-to-end account flows through real activities and a ChatServer: registration with a
 * captcha, login, logout, kicks, silent relogin after a lost session, and message notifications.
 * Screens are driven by typing into fields and clicking views. Results are read from toasts, the
 * saved profile, started intents and the notification manager. Several tests use two fixed
 * accounts, one writing to the other through the server, and check what the receiving app stores
 * or shows.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.message.DatabaseHelper;
import app.message.MessageStore;
import app.net.ApiResponse;
import app.net.AutoReloginThrottle;
import app.net.WsManager;
import app.ui.ActionDispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.LoginActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.RegisterActivity;

public class AccountTest extends AppTestBase {

    /** A device has an ANDROID_ID; without one the app's fallback id is made by whichever thread needs it first. */
    @Before
    public void deviceId() {
        // Any fixed value works; it only has to exist before a test starts.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee00001");
    }

    private RegisterActivity openRegister() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login.findViewById(R.id.login_register));
        RegisterActivity register = startNext(RegisterActivity.class);
        // The register screen fetches a captcha when it opens; fields are filled only after its
        // token has arrived, because server.captchaCode needs it.
        waitUntil("captcha", () -> register.captchaToken != null);
        return register;
    }

    private void fillRegister(RegisterActivity register, String phone, String password, String confirm, String code) {
        type(register, R.id.register_phone, phone);
        type(register, R.id.register_password, password);
        type(register, R.id.register_password_confirm, confirm);
        type(register, R.id.register_captcha, code);
    }

    private static void connect() {
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
    }

    /** The server's error text for a request that must fail. */
    static String callError(String path, String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Arguments are read as key, value pairs; the i + 1 bound skips a trailing key that has no
        // value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        ApiResponse response = ApiResponse.parse(ApiClient.request(path, params));
        // Status "1" marks success, so a request that must fail has to return anything else.
        assertNotEquals("1", response.status);
        return response.info;
    }

    /** Bob writes to Ann; the text reaches the server, not yet Ann's app. */
    private static void bobWrites(String text) throws Exception {
        // The conversation id is given explicitly, with the two phones in text order.
        call("message/send", "sender_tel", "13800000002", "sender_name", "Bob", "receiver_id", "13800000001",
                "conversation_id", "13800000001_13800000002", "message_type", "text", "content", text);
    }

    /** Unread messages from Bob in Ann's message store. */
    static int unread() {
        // Each call opens its own store and closes its helper in finally, because waitUntil may
        // call this many times.
        MessageStore store = new MessageStore(app());
        try {
            return store.getUnreadCount("13800000001_13800000002", false);
        } finally {
            ((DatabaseHelper) store.dbHelper).close();
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerWithCaptchaOpensTheMainScreen() throws Exception {
        RegisterActivity register = openRegister();
        fillRegister(register, "13800000001", PASSWORD, PASSWORD, server.captchaCode(register.captchaToken));
        click(register.findViewById(R.id.register_submit));
        waitUntil("main screen", register::isFinishing);
        startNext(MainActivity.class);
        assertEquals("13800000001", new ActionDispatcher(app()).loadProfile().phone);
        assertEquals("13800000001", new JSONObject(call("user/get_user_info", "user_tel", "13800000001")).getString("telephone"));
    }

    @Test
    public void captchaImageShowsAndRefreshesOnTap() throws Exception {
        RegisterActivity register = openRegister();
        ImageView image = register.findViewById(R.id.register_captcha_image);
        waitUntil("captcha image", () -> image.getDrawable() instanceof BitmapDrawable);
        String first = register.captchaToken;
        // Moving the last request time back five seconds lets the tap pass the refresh limit
        // without waiting.
        register.lastCaptchaTime -= 5000; // five seconds pass
        click(image);
        waitUntil("new captcha", () -> register.captchaToken != null && !register.captchaToken.equals(first));
        // The image now shown and the server's latest code belong to the same new token.
        assertEquals(server.lastCaptchaCode(), server.captchaCode(register.captchaToken));
    }

    @Test
    public void registerRefusesBadInput() throws Exception {
        registerUser("13800000009", "Taken");
        RegisterActivity register = openRegister();
        String code = server.captchaCode(register.captchaToken);
        // Each row holds a phone, a password, its confirmation, a captcha code and the expected
        // toast; the first five are refused in the app, the last two by the server with its own
        // text.
        String[][] cases = {
            {"", PASSWORD, PASSWORD, code, register.getString(R.string.error_input)},
            {"1234", PASSWORD, PASSWORD, code, register.getString(R.string.error_invalid_phone)},
            {"12a45", PASSWORD, PASSWORD, code, register.getString(R.string.error_invalid_phone)},
            {"13800000002", PASSWORD, "other", code, register.getString(R.string.error_password_mismatch)},
            {"13800000002", PASSWORD, PASSWORD, "", register.getString(R.string.captcha_required)},
            {"13800000009", PASSWORD, PASSWORD, code, "user already exists"},
            {"13800000002", PASSWORD, PASSWORD, "x" + code, "invalid captcha"},
        };
        for (String[] c : cases) {
            fillRegister(register, c[0], c[1], c[2], c[3]);
            click(register.findViewById(R.id.register_submit));
            waitUntil(c[4], () -> c[4].equals(toast()));
            // Resetting the toast keeps the next wait from matching a stale one, since some rows
            // expect the same text.
            ShadowToast.reset();
        }
        // A second captcha request within five seconds is refused.
        click(register.findViewById(R.id.register_captcha_refresh));
        // The refusal toast is read without waiting, so it is shown before any server reply.
        assertEquals(register.getString(R.string.captcha_too_fast), toast());
        assertFalse(register.isFinishing());
        // None of the attempts created an account, so the server still has no user 13800000002.
        assertEquals("user not found", callError("user/get_user_info", "user_tel", "13800000002"));
    }

    @Test
    public void loginOpensTheMainScreen() throws Exception {
        registerUser("13800000001", "Ann");
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phone, "13800000001");
        type(login, R.id.login_password, PASSWORD);
        click(login.findViewById(R.id.login_submit));
        waitUntil("main screen", login::isFinishing);
        startNext(MainActivity.class);
        UserProfile stored = new ActionDispatcher(app()).loadProfile();
        assertEquals("Ann", stored.getDisplayName());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        registerUser("13800000001", "Ann");
        LoginActivity login = start(LoginActivity.class);
        // Only the phone is typed, so the empty password is caught in the app before any request.
        type(login, R.id.login_phone, "13800000001");
        click(login.findViewById(R.id.login_submit));
        assertEquals(login.getString(R.string.error_input), toast());
        type(login, R.id.login_password, "wrong");
        click(login.findViewById(R.id.login_submit));
        // The server's error text is shown unchanged, and no profile gets saved.
        waitUntil("error toast", () -> "invalid password".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(new ActionDispatcher(app()).loadProfile());
    }

    @Test
    public void registerLinkAndBack() throws Exception {
        RegisterActivity register = openRegister();
        click(register.findViewById(R.id.register_to_login));
        assertTrue(register.isFinishing());
    }

    /** Ann is logged in and her chat with Bob is on the chat list. */
    private void annChatsWithBob() throws Exception {
        // The session is saved first so MainActivity opens logged in.
        storeSession(registerUser("13800000001", "Ann"));
        registerUser("13800000002", "Bob");
        makeFriends("13800000001", "13800000002");
        start(MainActivity.class);
        connect();
        waitUntil("socket", () -> WsManager.instance.connected);
        // settle lets the server register the socket before the first message is sent.
        settle();
        bobWrites("first");
        assertTrue(reopenShows("first"));
        // Moves the throttle's last attempt 30 s into the past, so the first silent relogin in the
        // test is allowed at once.
        AutoReloginThrottle.lastAttemptTime = SystemClock.elapsedRealtime() - 30000; // no relogin yet in this process
    }

    /**
     * While Ann is offline, the server ends her login and Bob writes the text, which her other
     * device takes; then she is online again, and only a pull brings the text.
     */
    private void loginExpiresWhileOffline(String text) throws Exception {
        // Reconnects are switched off so the app stays offline until connect() is called again.
        WsManager.instance.reconnectEnabled = false;
        WsManager.instance.disconnect();
        waitUntil("offline", () -> !server.online("13800000001"));
        server.expireLogin("13800000001");
        bobWrites(text);
        CountDownLatch taken = new CountDownLatch(1);
        // A second socket opened with the same user_tel takes the message, so the app cannot
        // receive it by push when it reconnects.
        WebSocket otherDevice = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(server.baseUrl().replace("http://", "ws://") + "ws?user_tel=13800000001").build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String frame) {
                        if (frame.contains(text)) taken.countDown();
                    }
                });
        // Waits up to ten real seconds; the close uses the normal closure code 1000.
        assertTrue("taken by the other device", taken.await(10, TimeUnit.SECONDS));
        otherDevice.close(1000, null);
        connect();
        waitUntil("socket", () -> WsManager.instance.connected);
        settle();
    }

    /** Opens the main screen again and tells whether its chat list comes to show the text. */
    private boolean reopenShows(String text) throws Exception {
        MainActivity main = start(MainActivity.class);
        // Polls at most 20 times, 100 ms of looper time each, and lets background work finish
        // between checks.
        for (int i = 0; i < 20 && !texts(main.findViewById(R.id.chat_list)).contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
        return texts(main.findViewById(R.id.chat_list)).contains(text);
    }

    @Test
    public void failedSyncLogsInSilentlyWithTheStoredPassword() throws Exception {
        annChatsWithBob();
        loginExpiresWhileOffline("second");
        // The reopened list shows the pulled text, which needed a relogin with the stored
        // password.
        assertTrue(reopenShows("second"));
        String stored = app().getSharedPreferences("oldchat_session", 0).getString("login_password", "");
        // The password is kept in encrypted form and decrypts to the one used at registration.
        assertNotEquals(PASSWORD, stored);
        assertEquals(PASSWORD, ApiClient.decrypt(stored));
    }

    @Test
    public void silentLoginRunsAtMostOnceIn30Seconds() throws Exception {
        annChatsWithBob();
        loginExpiresWhileOffline("second");
        assertTrue(reopenShows("second"));
        loginExpiresWhileOffline("third");
        // The second expiry falls within 30 s of the first relogin, so no relogin runs and the
        // text stays missing.
        assertFalse(reopenShows("third"));
        // Once 30 s of looper time pass, the throttle allows the next relogin and the text
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(reopenShows("third"));
    }

    @Test
    public void logoutFromProfileTabReturnsToLogin() throws Exception {
        storeSession(registerUser("13800000001", "Ann"));
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.menu_profile));
        click(main.findViewById(R.id.profile_logout));
        // Logout asks for confirmation, and the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        assertNull(new ActionDispatcher(app()).loadProfile());
        LoginActivity login = startNext(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.login_phone));
    }

    @Test
    public void kickFromServerLogsOut() throws Exception {
        storeSession(registerUser("13800000001", "Ann"));
        start(MainActivity.class);
        connect();
        waitUntil("socket", () -> WsManager.instance.connected);
        settle(); // the server registers the socket
        server.kick("13800000001", "logged in on another device");
        // A kick with a reason shows that reason as the toast.
        waitUntil("kick", () -> "logged in on another device".equals(toast()));
        assertNull(new ActionDispatcher(app()).loadProfile());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void incomingMessageNotifiesInBackgroundAndOpeningTheChatClearsIt() throws Exception {
        UserProfile ann = registerUser("13800000001", "Ann");
        registerUser("13800000002", "Bob");
        makeFriends("13800000001", "13800000002");
        storeSession(ann);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping the main screen puts the app in the background, where incoming
        // messages are notified.
        main.pause().stop();
        connect();
        waitUntil("socket", () -> WsManager.instance.connected);
        settle();
        bobWrites("hello Ann");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification title is the sender's name, and its text is the message content.
        assertEquals("Bob", shadowOf(notification).getContentTitle().toString());
        assertEquals("hello Ann", shadowOf(notification).getContentText().toString());
        // The intent saved in the notification's pending intent is started directly, as a tap
        // would start it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ChatActivity chat = start(ChatActivity.class, open);
        settle();
        // Opening the chat removes the notification and titles the screen with the peer's name.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals("Bob", chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void noNotificationWhileTheAppIsOpenOrTheChatIsMuted() throws Exception {
        UserProfile ann = registerUser("13800000001", "Ann");
        registerUser("13800000002", "Bob");
        makeFriends("13800000001", "13800000002");
        storeSession(ann);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        connect();
        waitUntil("socket", () -> WsManager.instance.connected);
        settle();
        bobWrites("while open");
        // While the main screen is in front, the message is stored but not notified.
        waitUntil("stored", () -> unread() == 1);
        main.pause().stop();
        // Mutes the private chat with the peer: the next message is still stored and counted
        // unread, but not notified.
        ApiClient.setChatMuted(app(), "13800000001_13800000002", false, true);
        bobWrites("while muted");
        waitUntil("stored", () -> unread() == 2);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // Unmuting brings notifications back for the next message.
        ApiClient.setChatMuted(app(), "13800000001_13800000002", false, false);
        bobWrites("now");
        waitUntil("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
    }
}
