/*
 * Exercises the profile tab and every settings screen against the test server and Robolectric:
 * profile and avatar edits, wallet, downloads, notifications, privacy, account changes, theme,
 * updates, chat backup, storage and feedback. Most tests log Ann in with storeSession, start a
 * screen, drive its views with click and type, and wait for toasts or started activities. Private
 * helpers supply shared fixtures: a picked PNG, a file in Downloads, a live socket with one stored
 * message from Bob, and ways to turn FileProvider uris back into files. Results are checked
 * through server state (user/get_user_info, recorded reports), shared preferences, the app's
 * MessageStore and the intents Robolectric recorded.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import app.chat.model.ConversationSummary;
import app.message.DatabaseHelper;
import app.message.MessageStore;
import app.net.WsManager;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.BugReportActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.ProfileEditActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;
import com.lanvonia.oldchat.ui.SettingsAccountActivity;
import com.lanvonia.oldchat.ui.SettingsActivity;
import com.lanvonia.oldchat.ui.SettingsDownloadActivity;
import com.lanvonia.oldchat.ui.SettingsFeedbackActivity;
import com.lanvonia.oldchat.ui.SettingsNotifyActivity;
import com.lanvonia.oldchat.ui.SettingsPrivacyActivity;
import com.lanvonia.oldchat.ui.SettingsStorageActivity;
import com.lanvonia.oldchat.ui.SettingsToolsActivity;
import com.lanvonia.oldchat.ui.WalletActivity;

/**
 * Every test starts from a fresh server and app provided by AppTestBase. ANN is the phone of the
 * user most tests log in as.
 */
public class SettingsTest extends AppTestBase {
    static final String ANN = "13800000001";

    /** A device has an ANDROID_ID; without one the app's fallback id is made by whichever thread needs it first. */
    @Before
    public void deviceId() {
        // Runs before each test, so every test sees the same device id whichever thread reads it
        // first.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee00001");
    }

    /** Ann is logged in and the main screen shows her profile tab. */
    private MainActivity profileTab() throws Exception {
        // Registering and storing the session comes before MainActivity starts, so the screen
        // starts already logged in.
        storeSession(registerUser(ANN, "Ann"));
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.menu_profile));
        return main;
    }

    private static JSONObject serverUser(String tel) throws Exception {
        return new JSONObject(call("user/get_user_info", "user_tel", tel));
    }

    /** The conversations in the app's message store. */
    static int conversations() {
        // A new store is opened on each call and its helper is closed in finally, so polling this
        // from waitUntil leaves no open database behind.
        MessageStore store = new MessageStore(app());
        try {
            return store.getConversations().size();
        } finally {
            ((DatabaseHelper) store.dbHelper).close();
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A small PNG in the app's cache dir, as a picker would hand it over. */
    private static Uri picture() throws Exception {
        // A 40x40 solid blue bitmap; its colour is what the avatar test looks for in pixel (0,0)
        // of the shown avatar.
        File file = new File(app().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * As on a device, public folders lie in external storage; and FileProvider forgets the roots it
     * cached from an earlier test's dirs.
     */
    static void deviceStorage() throws Exception {
        // Public directories are set under the external storage directory, so Downloads and the
        // app's shared files sit where they would on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // sCache is a private static map of FileProvider, so it is read reflectively with
        // get(null) and emptied.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void bobWrites(String text) throws Exception {
        // Posted on the server as Bob into Ann's one-to-one conversation, so it reaches Ann
        // through her socket.
        call("message/send", "sender_tel", "13800000002", "sender_name", "Bob", "receiver_id", ANN,
                "conversation_id", ANN + "_13800000002", "message_type", "text", "content", text);
    }

    /** Ann is logged in and has Bob's message "first" in her chat history. */
    private void annHasAMessage() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        registerUser("13800000002", "Bob");
        makeFriends(ANN, "13800000002");
        // Starting the service opens the socket. The test waits for the connection before Bob
        // writes, so the message is delivered live and stored.
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("socket", () -> WsManager.instance.connected);
        settle();
        bobWrites("first");
        waitUntil("message stored", () -> conversations() > 0);
    }

    /** The file the app offered to share through the chooser it started. */
    private static File sharedFile(Activity activity) {
        // The app starts a chooser, and the real ACTION_SEND intent rides inside it as
        // EXTRA_INTENT, with the file uri as EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return providerFile(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The file behind a uri of the app's FileProvider (the host JVM cannot close a provider stream). */
    private static File providerFile(Uri uri) {
        // The first path segment names the provider root: "cache" maps to the cache dir and
        // "external_files" to getExternalFilesDir(null). Any other root fails the assert.
        String root = uri.getPathSegments().get(0);
        File base = "cache".equals(root) ? app().getCacheDir() : app().getExternalFilesDir(null);
        assertTrue(uri.toString(), "cache".equals(root) || "external_files".equals(root));
        // The substring drops the leading slash, the root and the next slash. For example, path
        // "/cache/x/a.txt" with root "cache" gives substring(7), which is "x/a.txt".
        return new File(base, uri.getPath().substring(root.length() + 2));
    }

    /** The number of messages the storage screen says are stored. */
    private String storedMessages() {
        SettingsStorageActivity storage = start(SettingsStorageActivity.class);
        // The info text begins with the message count followed by a space, so the first word is
        // the count.
        return ((TextView) storage.findViewById(R.id.settings_cache_info)).getText().toString().split(" ")[0];
    }

    private void importFile(SettingsToolsActivity tools, Uri file) throws Exception {
        // Import asks for confirmation first. Only the positive button starts the picker for a
        // result, and the uri is then delivered as that result.
        click(tools.findViewById(R.id.settings_import_chat));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent picker = shadowOf(tools).getNextStartedActivityForResult().intent;
        shadowOf(tools).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileTabShowsTheUserAndUploadsANewAvatar() throws Exception {
        MainActivity main = profileTab();
        waitUntil("profile", () -> texts(main.findViewById(R.id.main_container)).contains(main.getString(R.string.profile_username_display, "Ann")));
        String shown = texts(main.findViewById(R.id.main_container));
        // The profile shows the phone and the wallet balance, which starts at 1000 coins for a new
        // user.
        assertTrue(shown, shown.contains(ANN) && shown.contains(main.getString(R.string.profile_wallet_amount_format, 1000)));
        click(main.findViewById(R.id.profile_set_avatar));
        // The avatar button starts a picker for a result. The picture is returned through it, and
        // the upload is confirmed by the tip toast and by a non-empty headUrl on the server.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture()));
        waitUntil("avatar set", () -> main.getString(R.string.setting_avatar_tip).equals(toast()));
        assertFalse(serverUser(ANN).getString("headUrl").isEmpty());
        ImageView avatar = main.findViewById(R.id.profile_avatar);
        // The placeholder is a BitmapDrawable too: the uploaded picture is the blue one.
        waitUntil("avatar shown", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLUE);
    }

    @Test
    public void editProfileSavesNameIdAndSignature() throws Exception {
        MainActivity main = profileTab();
        click(main.findViewById(R.id.profile_edit));
        // The edit screen opens prefilled with the current name. Saving finishes the activity only
        // after the server accepted the change.
        ProfileEditActivity edit = startNext(ProfileEditActivity.class);
        assertEquals("Ann", ((TextView) edit.findViewById(R.id.profile_edit_name)).getText().toString());
        type(edit, R.id.profile_edit_name, "Annie");
        type(edit, R.id.profile_edit_oldchat_id, "annie01");
        type(edit, R.id.profile_edit_signature, "hello");
        click(edit.findViewById(R.id.profile_edit_save));
        waitUntil("saved", edit::isFinishing);
        JSONObject user = serverUser(ANN);
        assertEquals("Annie", user.getString("userName"));
        assertEquals("annie01", user.getString("oldChatId"));
        assertEquals("hello", user.getString("signature"));
        // The new name is stored locally as well, not only on the server.
        assertEquals("Annie", new ActionDispatcher(app()).loadProfile().userName);
    }

    @Test
    public void editProfileRefusesABadIdOrNothingToSave() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        ProfileEditActivity edit = start(ProfileEditActivity.class);
        // An id with a space and a punctuation mark is refused by the client with the invalid-id
        // toast.
        type(edit, R.id.profile_edit_oldchat_id, "bad id!");
        click(edit.findViewById(R.id.profile_edit_save));
        assertEquals(edit.getString(R.string.error_invalid_id), toast());
        // With both name and id blank there is nothing to save. The screen stays open and the
        // server's oldChatId is still empty.
        type(edit, R.id.profile_edit_name, "");
        type(edit, R.id.profile_edit_oldchat_id, "");
        click(edit.findViewById(R.id.profile_edit_save));
        assertEquals(edit.getString(R.string.error_input), toast());
        assertFalse(edit.isFinishing());
        assertEquals("", serverUser(ANN).getString("oldChatId"));
    }

    @Test
    public void walletShowsTheBalanceFromTheServer() throws Exception {
        MainActivity main = profileTab();
        registerUser("13800000002", "Bob");
        makeFriends(ANN, "13800000002");
        // Sending 100 coins to Bob outside any conversation leaves Ann 900 on the server. The
        // wallet must show that, not the 1000 cached at login.
        call("red_packet/send", "sender_tel", ANN, "receiver_id", "13800000002", "amount", "100");
        click(main.findViewById(R.id.profile_wallet));
        WalletActivity wallet = startNext(WalletActivity.class);
        TextView balance = wallet.findViewById(R.id.wallet_balance_value);
        waitUntil("balance", () -> "900".equals(balance.getText().toString()));
        // Opening the wallet also refreshes the locally stored profile's coin count.
        assertEquals(900, new ActionDispatcher(app()).loadProfile().coins);
    }

    /** notes.txt in the app's folder of Downloads. */
    static File downloadedNote() throws Exception {
        // deviceStorage runs first, so the Downloads directory used here is the one the app reads.
        deviceStorage();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "oldchat");
        dir.mkdirs();
        File file = new File(dir, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes());
        }
        return file;
    }

    @Test
    public void downloadsListsOpensAndDeletesFiles() throws Exception {
        File file = downloadedNote();
        MainActivity main = profileTab();
        // Granting media read access lets the downloads screen list files as soon as it opens.
        shadowOf(app()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        click(main.findViewById(R.id.profile_download));
        SettingsDownloadActivity downloads = startNext(SettingsDownloadActivity.class);
        ListView list = downloads.findViewById(R.id.settings_download_list);
        assertTrue(texts(list).contains("notes.txt"));
        // Tapping a file shows a list dialog, where item 0 opens the file with ACTION_VIEW and its
        // MIME type.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        dialog().getListView().performItemClick(null, 0, 0);
        settle();
        Intent view = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        // Item 1 deletes the file, but only after the confirm dialog's positive button. The list
        // then falls back to its empty text.
        dialog().getListView().performItemClick(null, 1, 1);
        settle();
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(file.exists());
        assertEquals(downloads.getString(R.string.settings_download_delete_done), toast());
        assertTrue(texts(downloads.getWindow().getDecorView()).contains(downloads.getString(R.string.settings_download_empty)));
    }

    @Test
    public void downloadsWithoutMediaPermissionAskAndListOnceAllowed() throws Exception {
        downloadedNote();
        // Only create has run so far, so the permission request made while creating is captured
        // before the later lifecycle steps.
        ActivityController<SettingsDownloadActivity> screen = Robolectric.buildActivity(SettingsDownloadActivity.class).create();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        SettingsDownloadActivity downloads = screen.start().postCreate(null).resume().visible().get();
        // Without the permission the list shows the empty text even though notes.txt exists.
        assertTrue(texts(downloads.getWindow().getDecorView()).contains(downloads.getString(R.string.settings_download_empty)));
        String[] asked = request.requestedPermissions;
        // Asked once: neither the first resume nor a refusal and the resume after it ask again.
        downloads.onRequestPermissionsResult(6201, asked, new int[] {-1, -1, -1});
        screen.pause().resume();
        // The same request object means no new permission request was made after the refusal or on
        // the resume.
        assertTrue(request == shadowOf(downloads).getLastRequestedPermission());
        // Only the first requested permission is granted, and that is enough for the list to show
        // the file.
        shadowOf(app()).grantPermissions(asked[0]);
        downloads.onRequestPermissionsResult(6201, asked, new int[] {0, -1, -1});
        settle();
        assertTrue(texts(downloads.findViewById(R.id.settings_download_list)).contains("notes.txt"));
    }

    @Test
    public void settingsHubOpensEachScreenAndShowsTheVersion() throws Exception {
        MainActivity main = profileTab();
        click(main.findViewById(R.id.profile_settings));
        SettingsActivity settings = startNext(SettingsActivity.class);
        // The version row uses the format string with "1.0".
        assertEquals(settings.getString(R.string.settings_version_format, "1.0"),
                ((TextView) settings.findViewById(R.id.settings_version)).getText().toString());
        // entries and screens are parallel arrays: entry i must start screen i.
        int[] entries = {R.id.settings_entry_notify, R.id.settings_entry_privacy, R.id.settings_entry_account,
            R.id.settings_entry_tools, R.id.settings_entry_feedback, R.id.settings_entry_storage};
        Class<?>[] screens = {SettingsNotifyActivity.class, SettingsPrivacyActivity.class, SettingsAccountActivity.class,
            SettingsToolsActivity.class, SettingsFeedbackActivity.class, SettingsStorageActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(settings.findViewById(entries[i]));
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void notificationSwitchStopsMessageNotifications() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        registerUser("13800000002", "Bob");
        makeFriends(ANN, "13800000002");
        // setup() runs the full lifecycle. The switch starts checked, and turning it off also
        // disables the sound option.
        ActivityController<SettingsNotifyActivity> screen = Robolectric.buildActivity(SettingsNotifyActivity.class).setup();
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        SwitchCompat notify = screen.get().findViewById(R.id.settings_notify_switch);
        assertTrue(notify.isChecked());
        click(notify);
        assertFalse(screen.get().findViewById(R.id.settings_notify_sound).isEnabled());
        // Pausing and stopping leaves the app in the background, where an incoming message would
        // otherwise notify.
        screen.pause().stop();
        Robolectric.buildService(WsService.class).create().startCommand(0, 1);
        waitUntil("socket", () -> WsManager.instance.connected);
        settle();
        bobWrites("hello");
        waitUntil("message stored", () -> conversations() > 0);
        settle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the switch off, Bob's message is stored but no notification is posted.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void refusedNotificationPermissionTurnsNotificationsOff() throws Exception {
        // The preference is stored as off first, so the click turns notifications on and makes the
        // screen ask for the permission with code 5001.
        app().getSharedPreferences("oldchat_settings", 0).edit().putBoolean("notify_enabled", false).commit();
        SettingsNotifyActivity screen = start(SettingsNotifyActivity.class);
        SwitchCompat notify = screen.findViewById(R.id.settings_notify_switch);
        click(notify);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(5001, request.requestCode);
        // A refusal turns the switch back off, shows the denied toast and keeps the preference
        // false. The default of true in the read means a missing key would fail.
        screen.onRequestPermissionsResult(5001, request.requestedPermissions, new int[] {-1});
        assertFalse(notify.isChecked());
        assertEquals(screen.getString(R.string.settings_notify_denied), toast());
        assertFalse(app().getSharedPreferences("oldchat_settings", 0).getBoolean("notify_enabled", true));
    }

    @Test
    public void privacySwitchShowsContactPhones() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        registerUser("13800000002", "Bob");
        makeFriends(ANN, "13800000002");
        SettingsPrivacyActivity privacy = start(SettingsPrivacyActivity.class);
        SwitchCompat hide = privacy.findViewById(R.id.settings_hide_phone);
        // Hiding phones is on by default. Turning it off lets the contacts tab show Bob's number.
        assertTrue(hide.isChecked());
        click(hide);
        MainActivity main = start(MainActivity.class);
        click(main.findViewById(R.id.menu_contacts));
        waitUntil("Bob's phone", () -> texts(main.findViewById(R.id.main_container)).contains("13800000002"));
    }

    @Test
    public void changePasswordUpdatesServerAndStoredLogin() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        SettingsAccountActivity account = start(SettingsAccountActivity.class);
        // The account screen shows the current phone. PASSWORD comes from AppTestBase and is the
        // one registerUser set.
        assertTrue(texts(account.getWindow().getDecorView()).contains(account.getString(R.string.settings_account_current_format, ANN)));
        type(account, R.id.settings_account_old_password, PASSWORD);
        type(account, R.id.settings_account_new_password, "newpass");
        type(account, R.id.settings_account_new_password_confirm, "newpass");
        click(account.findViewById(R.id.settings_account_change_password));
        waitUntil("changed", () -> account.getString(R.string.settings_account_password_changed).equals(toast()));
        // Logging in with the new password shows that the server took it. The stored login
        // password is kept in encrypted form and must decrypt to the new one.
        call("user/login", "username", ANN, "password", "newpass");
        String stored = app().getSharedPreferences("oldchat_session", 0).getString("login_password", "");
        assertEquals("newpass", ApiClient.decrypt(stored));
    }

    @Test
    public void changePhoneMovesTheAccountAndItsChats() throws Exception {
        annHasAMessage();
        SettingsAccountActivity account = start(SettingsAccountActivity.class);
        type(account, R.id.settings_account_new_phone, "13900000001");
        type(account, R.id.settings_account_phone_password, PASSWORD);
        click(account.findViewById(R.id.settings_account_change_phone));
        waitUntil("changed", () -> account.getString(R.string.settings_account_phone_changed).equals(toast()));
        // The account now answers to the new phone on the server and in the stored profile, and
        // the screen shows it.
        assertEquals("13900000001", serverUser("13900000001").getString("telephone"));
        assertEquals("13900000001", new ActionDispatcher(app()).loadProfile().phone);
        assertTrue(texts(account.getWindow().getDecorView()).contains(account.getString(R.string.settings_account_current_format, "13900000001")));
        // The socket service is started again after the change.
        Intent restarted = shadowOf(app()).getNextStartedService();
        assertEquals(WsService.class.getName(), restarted.getComponent().getClassName());
        MessageStore store = new MessageStore(app());
        // The chat moved to a conversation id built from the new phone. The lower number comes
        // first, in the same order as Ann's old id.
        assertEquals("13800000002_13900000001", ((ConversationSummary) store.getConversations().get(0)).conversationId);
        ((DatabaseHelper) store.dbHelper).close();
    }

    @Test
    public void accountChangesRefuseBadInput() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        SettingsAccountActivity account = start(SettingsAccountActivity.class);
        // Each row holds the old password, new password, confirmation and expected toast. "invalid
        // password" is the text the server's refusal produces.
        String[][] passwords = {
            {"", "a", "a", account.getString(R.string.error_input)},
            {PASSWORD, "a", "b", account.getString(R.string.error_password_mismatch)},
            {"wrong", "a", "a", "invalid password"},
        };
        for (String[] c : passwords) {
            type(account, R.id.settings_account_old_password, c[0]);
            type(account, R.id.settings_account_new_password, c[1]);
            type(account, R.id.settings_account_new_password_confirm, c[2]);
            click(account.findViewById(R.id.settings_account_change_password));
            waitUntil(c[3], () -> c[3].equals(toast()));
        }
        // Each row holds the new phone, password and expected toast, covering a malformed phone,
        // the current phone and a wrong password.
        String[][] phones = {
            {"abc", PASSWORD, account.getString(R.string.error_invalid_phone)},
            {ANN, PASSWORD, account.getString(R.string.settings_account_phone_same)},
            {"13900000001", "wrong", "invalid password"},
        };
        for (String[] c : phones) {
            type(account, R.id.settings_account_new_phone, c[0]);
            type(account, R.id.settings_account_phone_password, c[1]);
            click(account.findViewById(R.id.settings_account_change_phone));
            waitUntil(c[2], () -> c[2].equals(toast()));
        }
        // After all refusals the original password still logs in.
        call("user/login", "username", ANN, "password", PASSWORD);
    }

    @Test
    public void darkModeSwitchRecreatesWithATip() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class);
        // One click stores dark_mode and sets the app-wide night mode to MODE_NIGHT_YES.
        click(settings.findViewById(R.id.settings_entry_dark_mode));
        assertTrue(app().getSharedPreferences("oldchat_settings", 0).getBoolean("dark_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // recreate is emulated by starting a new instance with the same intent. It must show the
        // switch on and the restart tip dialog.
        SettingsActivity again = start(SettingsActivity.class, settings.getIntent()); // recreate() relaunches with this intent
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_dark_mode_switch)).isChecked());
        assertEquals(again.getString(R.string.settings_dark_mode_restart_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void themeColourIsChosenFromSixAndShown() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class);
        click(settings.findViewById(R.id.settings_entry_theme_color));
        // The theme picker offers six colours. Choosing index 1 stores themeColors[1], which the
        // recreated screen uses for its preview and its tip.
        assertEquals(6, dialog().getListView().getCount());
        dialog().getListView().performItemClick(null, 1, 1);
        settle();
        assertEquals(SettingsActivity.themeColors[1], ApiClient.getThemeColor(app()));
        SettingsActivity again = start(SettingsActivity.class, settings.getIntent()); // recreate() relaunches with this intent
        GradientDrawable preview = (GradientDrawable) again.findViewById(R.id.settings_theme_color_preview).getBackground();
        assertEquals(SettingsActivity.themeColors[1], preview.getColor().getDefaultColor());
        assertEquals(again.getString(R.string.settings_theme_color_tip_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void checkUpdateOffersTheReleaseAndInstallsIt() throws Exception {
        deviceStorage();
        byte[] apk = "not really an apk".getBytes();
        // The server offers release 2 ("2.0") with notes, not forced, carrying these bytes as the
        // package.
        server.setRelease(2, "2.0", "Fixes", false, apk);
        SettingsToolsActivity tools = start(SettingsToolsActivity.class);
        click(tools.findViewById(R.id.settings_check_update));
        waitUntil("update dialog", () -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(tools.getString(R.string.update_version_format, "2.0", 2)));
        // Installs from this app are allowed, so confirming leads to the installer intent.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("installer", () -> shadowOf(tools).peekNextStartedActivity() != null);
        Intent install = shadowOf(tools).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a provider uri whose file holds exactly the bytes the server
        // served.
        assertEquals(new String(apk), new String(Files.readAllBytes(providerFile(install.getData()).toPath())));
    }

    @Test
    public void updateCanBeSkippedUnlessForced() throws Exception {
        // Empty notes make the dialog show the default update message.
        server.setRelease(2, "2.0", "", false, new byte[] {1});
        SettingsToolsActivity tools = start(SettingsToolsActivity.class);
        click(tools.findViewById(R.id.settings_check_update));
        waitUntil("update dialog", () -> dialog() != null && dialog().isShowing());
        AlertDialog offer = dialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains(tools.getString(R.string.update_message_default)));
        // Ticking skip before dismissing means the next check for the same release shows no new
        // dialog, so the latest dialog is still the old one.
        click(offer.findViewById(R.id.update_skip));
        click(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
        click(tools.findViewById(R.id.settings_check_update));
        settle();
        assertEquals(offer, dialog());
        // A forced release 3 ignores the skip: the skip box is hidden, and dismissing finishes the
        // tools screen.
        server.setRelease(3, "3.0", "Required", true, new byte[] {1});
        click(tools.findViewById(R.id.settings_check_update));
        waitUntil("forced update", () -> dialog() != offer);
        assertEquals(View.GONE, dialog().findViewById(R.id.update_skip).getVisibility());
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(tools.isFinishing());
    }

    @Test
    public void exportedChatHistoryImportsBackAfterClearing() throws Exception {
        deviceStorage();
        annHasAMessage();
        SettingsToolsActivity tools = start(SettingsToolsActivity.class);
        // Export shares the history file through a chooser. Its file is then used as the import
        // source after the storage screen clears all messages.
        click(tools.findViewById(R.id.settings_export_chat));
        Uri backup = Uri.fromFile(sharedFile(tools));
        SettingsStorageActivity storage = start(SettingsStorageActivity.class);
        click(storage.findViewById(R.id.settings_clear_cache));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The storage count drops to 0 after clearing and returns to 1 after import.
        assertEquals("0", storedMessages());
        importFile(tools, backup);
        assertEquals(tools.getString(R.string.settings_import_chat_success), toast());
        assertEquals("1", storedMessages());
    }

    @Test
    public void importRefusesFilesWithoutMessagesAndSkipsKnownOnes() throws Exception {
        deviceStorage();
        annHasAMessage();
        SettingsToolsActivity tools = start(SettingsToolsActivity.class);
        // A text file with a .db name is refused as holding no messages.
        File text = new File(app().getCacheDir(), "notes.db");
        Files.write(text.toPath(), "hello".getBytes());
        importFile(tools, Uri.fromFile(text));
        assertEquals(tools.getString(R.string.settings_import_chat_failed), toast());
        click(tools.findViewById(R.id.settings_export_chat));
        // Importing an export of the history already stored succeeds without adding copies, so the
        // count stays 1.
        importFile(tools, Uri.fromFile(sharedFile(tools)));
        assertEquals(tools.getString(R.string.settings_import_chat_success), toast());
        assertEquals("1", storedMessages());
    }

    @Test
    public void exportLogsSharesTheLogFile() throws Exception {
        deviceStorage();
        SettingsToolsActivity tools = start(SettingsToolsActivity.class);
        click(tools.findViewById(R.id.settings_export_logs));
        // With nothing logged yet, export reports that there are no logs.
        assertEquals(tools.getString(R.string.settings_export_logs_empty), toast());
        annHasAMessage();
        click(tools.findViewById(R.id.settings_export_logs));
        // After the socket connects, the shared log file holds the socket's connected line.
        assertTrue(new String(Files.readAllBytes(sharedFile(tools).toPath())).contains("[WsManager] connected"));
    }

    @Test
    public void storageShowsTheHistoryAndClearsIt() throws Exception {
        annHasAMessage();
        SettingsStorageActivity storage = start(SettingsStorageActivity.class);
        TextView info = storage.findViewById(R.id.settings_cache_info);
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("1 "));
        // A file placed in image_cache shows that clearing also empties the image cache, not only
        // the message count.
        File cached = new File(new File(storage.getCacheDir(), "image_cache"), "a.img");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[10]);
        click(storage.findViewById(R.id.settings_clear_cache));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(storage.getString(R.string.settings_clear_done), toast());
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("0 "));
        assertFalse(cached.exists());
    }

    @Test
    public void bugReportReachesTheServer() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        SettingsFeedbackActivity feedback = start(SettingsFeedbackActivity.class);
        click(feedback.findViewById(R.id.settings_bug_report));
        BugReportActivity bug = startNext(BugReportActivity.class);
        // Submitting with no text only shows a toast and sends nothing.
        click(bug.findViewById(R.id.bug_report_submit));
        assertEquals(bug.getString(R.string.bug_report_empty), toast());
        type(bug, R.id.bug_report_content, "the app froze");
        click(bug.findViewById(R.id.bug_report_submit));
        waitUntil("sent", bug::isFinishing);
        assertEquals(bug.getString(R.string.bug_report_success), toast());
        // The report reaches the server with the logged-in phone, the text and the app's version
        // "1.0".
        Map<String, String> report = server.bugReports().get(0);
        assertEquals(ANN, report.get("user_tel"));
        assertEquals("the app froze", report.get("content"));
        assertEquals("1.0", report.get("app_version"));
    }

    @Test
    public void reportUserSendsOneReportPerChosenUser() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        registerUser("13800000002", "Bob");
        registerUser("13800000003", "Cat");
        makeFriends(ANN, "13800000002");
        SettingsFeedbackActivity feedback = start(SettingsFeedbackActivity.class);
        click(feedback.findViewById(R.id.settings_report_user));
        ReportUserActivity report = startNext(ReportUserActivity.class);
        RecyclerView list = report.findViewById(R.id.report_user_list);
        // Friends are listed for choosing. Cat is no friend and can only be reported by phone.
        waitUntil("friends", () -> texts(list).contains("Bob"));
        // Ann's own phone alone does not count as a target.
        type(report, R.id.report_user_phone, ANN);
        click(report.findViewById(R.id.report_user_submit));
        assertEquals(report.getString(R.string.report_user_need_target), toast());
        // Choosing Bob from the list plus typing Cat's phone gives two targets, so the server gets
        // two reports. The typed phone's report comes first, and each report carries the reason.
        click(list.getChildAt(0));
        assertTrue(texts(report.getWindow().getDecorView()).contains(report.getString(R.string.report_user_selected_count, 1)));
        type(report, R.id.report_user_phone, "13800000003");
        type(report, R.id.report_user_reason, "spam");
        click(report.findViewById(R.id.report_user_submit));
        waitUntil("sent", report::isFinishing);
        assertEquals(report.getString(R.string.report_user_success), toast());
        List<Map<String, String>> reports = server.userReports();
        assertEquals(2, reports.size());
        assertEquals("13800000003", reports.get(0).get("target_tel"));
        assertEquals("spam", reports.get(1).get("reason"));
    }
}
