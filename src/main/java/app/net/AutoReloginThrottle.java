/*
 * Decides after a request error whether to log in again automatically, then starts the login with
 * the stored credentials. Attempts are limited to one at a time and to one per 30 seconds, through
 * the static inProgress and lastAttemptTime fields guarded by lock. A started attempt leaves
 * inProgress true until clearInProgress runs. Here that happens only when no usable credentials
 * are found.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import android.arch.lifecycle.AsyncTaskHandler;

import app.actions.TaskRunnable;
import app.emoji.images.LogHelper;
import app.oldchat.callbacks.TaskCallback;
import app.ui.ActionDispatcher;

import api.ApiClient;

public abstract class AutoReloginThrottle {
    /**
     * The gap is measured with elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private static final long COOLDOWN_MS = 30000L;
    public static final Object lock = new Object();
    public static long lastAttemptTime;
    public static boolean inProgress;

    public static void autoRelogin(final Context context, String message, final TaskRunnable callback) {
        boolean shouldRelogin = true;
        if (context == null) {
            return;
        }
        // While the WebSocket is connected, any message leads on to the throttle. Otherwise only
        // messages matching one of the login-failure phrases do, compared in lower case as
        // substrings.
        if (!WsManager.instance.connected) {
            boolean isLoginError = false;
            if (!TextUtils.isEmpty(message)) {
                String lower = message.toLowerCase();
                isLoginError =
                        lower.contains("login")
                        || lower.contains("invalid username")
                        || lower.contains("invalid password")
                        || lower.contains("user not found")
                        || lower.contains("missing user_tel")
                        || lower.contains("missing user_id")
                        || lower.contains("missing telphone")
                        || lower.contains("missing telephone");
            }
            if (!isLoginError) {
                return;
            }
        }
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            // Checking and claiming happen in one synchronized block, so two callers cannot both
            // start. Example: after an attempt at 100000 ms, a call at 120000 ms is refused (gap
            // 20000 < 30000), while one at 130000 ms may start once inProgress is cleared.
            if (inProgress || now - lastAttemptTime < COOLDOWN_MS) {
                shouldRelogin = false;
            } else {
                inProgress = true;
                lastAttemptTime = now;
            }
        }
        if (!shouldRelogin) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        ActionDispatcher session = new ActionDispatcher(appContext);
        SharedPreferences prefs = (SharedPreferences) session.target;
        // Falls back from login_tel to tel for the phone number.
        String tel = prefs.getString("login_tel", "");
        if (TextUtils.isEmpty(tel)) {
            tel = prefs.getString("tel", "");
        }
        String username = tel;
        String encPwd = prefs.getString("login_password", "");
        // The stored password is decrypted only when both phone and password are present;
        // otherwise decPwd is empty and no login starts.
        String decPwd = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(encPwd) ? ApiClient.decrypt(encPwd) : "";
        AsyncTaskHandler creds = TextUtils.isEmpty(decPwd) ? null : new AsyncTaskHandler(username, decPwd, 6, 0);
        if (creds == null || TextUtils.isEmpty((String) creds.payload)
                || TextUtils.isEmpty((String) creds.target)) {
            // The claim is released, but lastAttemptTime keeps its new value, so the next attempt
            // still waits out the cooldown.
            clearInProgress();
            return;
        }
        String snippet = message == null ? "" : message.trim();
        // The logged message is trimmed and cut to its first 120 characters.
        if (snippet.length() > 120) {
            snippet = snippet.substring(0, 120);
        }
        LogHelper.log(appContext, "AutoLogin", "relogin start: " + snippet);
        ApiClient.login(context, (String) creds.payload,
                (String) creds.target, new TaskCallback(session, appContext, callback, 2, 0));
    }

    public static void clearInProgress() {
        synchronized (lock) {
            inProgress = false;
        }
    }
}
