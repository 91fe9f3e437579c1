/*
 * Runs the follow-up work for several confirm and choice dialogs once the user taps a button or
 * list item. The action code given at construction picks one of five jobs: clearing unread state,
 * logging out, saving a theme color, wiping cached messages and images, or opening a file picker
 * to import a chat. Each branch casts target to the screen it serves and calls back into that
 * screen to refresh it. The listener keeps no state beyond its two final fields, so one instance
 * can be reused for repeated clicks.
 */
package app.actions;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.LoginActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.SettingsActivity;
import com.lanvonia.oldchat.ui.SettingsStorageActivity;
import com.lanvonia.oldchat.ui.SettingsToolsActivity;

import app.emoji.images.ImageUtils;
import app.message.DatabaseHelper;
import app.message.MessageStore;
import app.net.WsManager;

import java.io.File;

/**
 * Shared dialog listener for several screens. The action picks the branch, and the target must be
 * of the type that branch casts to: 0 MainActivity, 1 ProfileFragment, 2 SettingsActivity, 3
 * SettingsStorageActivity, any other value SettingsToolsActivity. A mismatched target throws
 * ClassCastException.
 */
public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Branch selector for onClick; it is fixed at construction and never changes.
     */
    public final int action;
    /**
     * The screen the chosen branch acts on. It is held as Object and cast only inside the branch,
     * so a wrong type fails at click time, not at construction.
     */
    public final Object target;

    public ActionDialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    /**
     * Every branch ends in a return, so no case falls through into the next one. The which
     * argument is read only by the theme branch; the other branches ignore which button or item
     * was tapped.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        int toastDuration = Toast.LENGTH_SHORT;
        int action = this.action;
        Object target = this.target;
        switch (action) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.getClass();
                // A new MessageStore is built on the activity only to reach its database helper.
                // No chat filter is applied, so incoming rows in every conversation are marked
                // read, not just those of one chat.
                SQLiteDatabase writableDatabase = ((DatabaseHelper) new MessageStore(mainActivity).dbHelper).getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_read", Integer.valueOf(1));
                // Only incoming rows are marked read; outgoing rows are left as they are. The
                // in-memory unread count is then zeroed to match.
                writableDatabase.update("messages", contentValues, "is_outgoing = 0", null);
                mainActivity.unreadCount = 0;
                mainActivity.updateBadges();
                // The chat tab can hold some other fragment type. The list refresh is scheduled
                // only when it is a ChatListFragment; otherwise this step is skipped and the rest
                // of the branch still runs.
                android.support.v4.app.Fragment fragment = mainActivity.chatTab;
                if (fragment instanceof ChatListFragment) {
                    ((ChatListFragment) fragment).scheduleRefresh();
                }
                Toast.makeText(mainActivity, R.string.main_clear_unread_done, toastDuration).show();
                mainActivity.invalidateOptionsMenu();
                return;
            case 1:
                ProfileFragment profileFragment = (ProfileFragment) target;
                ((SharedPreferences) profileFragment.presenter.target).edit().clear().apply();
                WsManager wsManager = WsManager.instance;
                // The flag is cleared before disconnecting. Swapping the two would leave
                // reconnection enabled at the moment the socket drops.
                wsManager.reconnectEnabled = false;
                wsManager.disconnect();
                // A detached fragment has no context, so stopping the service is skipped in that
                // case.
                if (profileFragment.getContext() != null) {
                    profileFragment.getContext().stopService(new Intent(profileFragment.getContext(), WsService.class));
                }
                profileFragment.startActivity(new Intent(profileFragment.getContext(), LoginActivity.class));
                if (profileFragment.getActivity() != null) {
                    // Finishing the host after launching the login screen takes the old screen off
                    // the back stack, so Back cannot return to it.
                    profileFragment.getActivity().finish();
                    return;
                }
                return;
            case 2:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                int[] iArr = SettingsActivity.themeColors;
                settingsActivity.getClass();
                // The value which is the chosen list position. Only positions 0 to 5 are saved and
                // applied; the dialog is dismissed in every case.
                if (which >= 0 && which < 6) {
                    // Example: which 2 saves themeColors[2] under "theme_color" in the
                    // "oldchat_settings" preferences.
                    int themeColor = SettingsActivity.themeColors[which];
                    settingsActivity.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).edit().putInt("theme_color", themeColor).apply();
                    settingsActivity.applyThemeColor();
                    // recreate() keeps the activity's Intent, so the new instance still sees this
                    // extra.
                    settingsActivity.getIntent().putExtra("theme_color_tip", true);
                    settingsActivity.recreate();
                }
                dialogInterface.dismiss();
                return;
            case 3:
                SettingsStorageActivity settingsStorageActivity = (SettingsStorageActivity) target;
                // This branch uses the activity's own cacheDatabase store, unlike branch 0, which
                // builds a new MessageStore.
                MessageStore messageStore = settingsStorageActivity.cacheDatabase;
                SQLiteDatabase storageDatabase = ((DatabaseHelper) messageStore.dbHelper).getWritableDatabase();
                String whereClause = null;
                String[] whereArgs = null;
                String table = "messages";
                // A null where clause deletes every row in messages.
                storageDatabase.delete(table, whereClause, whereArgs);
                // Clears all of the store's preferences as well as the message rows.
                messageStore.getPrefs().edit().clear().apply();
                // Both the memory cache and the on-disk image_cache folder are emptied before the
                // size display is refreshed.
                ImageUtils.memoryCache.evictAll();
                ImageUtils.deleteRecursively(new File(settingsStorageActivity.getCacheDir(), "image_cache"));
                Toast.makeText(settingsStorageActivity, R.string.settings_clear_done, toastDuration).show();
                settingsStorageActivity.updateCacheInfo();
                return;
            default:
                SettingsToolsActivity settingsToolsActivity = (SettingsToolsActivity) target;
                settingsToolsActivity.getClass();
                // The picker offers any MIME type but only openable documents, which are ones that
                // can be read as a stream through a content resolver.
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("*/*");
                intent.addCategory("android.intent.category.OPENABLE");
                try {
                    // The picked file comes back through onActivityResult with request code 6001.
                    // Any exception from launching the picker shows the failure toast instead.
                    settingsToolsActivity.startActivityForResult(Intent.createChooser(intent, settingsToolsActivity.getString(R.string.settings_import_chat)), 6001);
                    return;
                } catch (Exception e) {
                    Toast.makeText(settingsToolsActivity, R.string.settings_import_chat_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
