/*
 * Moves local message data from the old phone number to the new one, then passes the finish step
 * to the UI thread with runOnUiThread. The work runs in three steps in this order: MessageStore
 * rows are rewritten, then the message database file is renamed to the new storage key, then the
 * per-account metadata preferences are copied and the old ones cleared. All data steps are skipped
 * unless the activity exists and both phones are non-empty and different. The finish task is
 * posted in either case when run completes normally.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvonia.oldchat.ui.SettingsAccountActivity;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.message.DatabaseHelper;
import app.message.MessageStore;
import app.ui.AccountRequestCallback;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * 更换手机号后，把本地消息库与消息元数据从旧号码迁到新号码，完成后回到 UI 线程收尾。
 */
public final class LegacyDataMigrationTask implements Runnable {
    public final AccountRequestCallback account;
    public final String oldPhone;
    public final UserProfile newAccount;
    public final ProgressDialog progressDialog;
    public final String password;

    public LegacyDataMigrationTask(AccountRequestCallback account, String oldPhone, UserProfile newAccount, ProgressDialog progressDialog, String password) {
        this.account = account;
        this.oldPhone = oldPhone;
        this.newAccount = newAccount;
        this.progressDialog = progressDialog;
        this.password = password;
    }

    @Override
    public final void run() {
        AccountRequestCallback accountSettingsController = this.account;
        Context context = (SettingsAccountActivity) accountSettingsController.activity;
        UserProfile userProfile = this.newAccount;
        String newPhone = userProfile.phone;
        if (context != null && !TextUtils.isEmpty(this.oldPhone) && !TextUtils.isEmpty(newPhone) && !this.oldPhone.equals(newPhone)) {
            MessageStore messageStore = new MessageStore(context);
            // The store's database helper is closed in finally, so it is released even if a
            // migration call throws. That exception still propagates out of run.
            try {
                ApiClient.migrateAccountData(messageStore, this.oldPhone, newPhone);
                messageStore.updateSenderTel(this.oldPhone, newPhone);
            } finally {
                ((DatabaseHelper) messageStore.dbHelper).close();
            }
            // Storage keys come from the phones. If both phones map to the same key, the file and
            // metadata steps are skipped because there is nothing to rename.
            String oldKey = ApiClient.toStorageKey(this.oldPhone);
            String newKey = ApiClient.toStorageKey(newPhone);
            if (!TextUtils.isEmpty(oldKey) && !TextUtils.isEmpty(newKey) && !oldKey.equals(newKey)) {
                // The source file is chosen in order: the current name for oldKey, then the keyed
                // legacy name, then the shared legacy file. For example, if only the shared file
                // exists and legacy_owner is empty, the shared file becomes the source.
                File databasePath = context.getDatabasePath(ApiClient.messageDatabaseName(oldKey));
                File newDatabasePath = context.getDatabasePath(ApiClient.messageDatabaseName(newKey));
                // 旧版本的数据库文件名
                if (!databasePath.exists()) {
                    File keyedLegacyPath = context.getDatabasePath("oldchat_messages_" + oldKey + ".db");
                    if (keyedLegacyPath.exists()) {
                        databasePath = keyedLegacyPath;
                    }
                }
                if (!databasePath.exists()) {
                    File sharedLegacyPath = context.getDatabasePath("oldchat_messages.db");
                    if (sharedLegacyPath.exists()) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("oldchat_message_meta_global", Context.MODE_PRIVATE);
                        String legacyOwner = sharedPreferences.getString("legacy_owner", "");
                        // The shared legacy file is used only when no owner is recorded or the
                        // owner is oldKey. A shared file recorded under another key is left in
                        // place.
                        if (TextUtils.isEmpty(legacyOwner) || legacyOwner.equals(oldKey)) {
                            databasePath = sharedLegacyPath;
                        }
                    }
                }
                // The rename happens only when no file exists yet under the new key, so existing
                // data there is never overwritten. On success, legacy_owner is set to newKey.
                if (databasePath.exists() && !newDatabasePath.exists() && databasePath.renameTo(newDatabasePath)) {
                    context.getSharedPreferences("oldchat_message_meta_global", Context.MODE_PRIVATE).edit().putString("legacy_owner", newKey).apply();
                }
            }
            String oldMetaKey = ApiClient.toStorageKey(this.oldPhone);
            String newMetaKey = ApiClient.toStorageKey(newPhone);
            if (!TextUtils.isEmpty(oldMetaKey) && !TextUtils.isEmpty(newMetaKey) && !oldMetaKey.equals(newMetaKey)) {
                SharedPreferences oldMetaPrefs = context.getSharedPreferences("oldchat_message_meta_" + oldMetaKey, Context.MODE_PRIVATE);
                // Each entry is copied with the putter for its runtime type. Values of any other
                // type are not copied.
                Map<String, ?> all = oldMetaPrefs.getAll();
                if (all != null && !all.isEmpty()) {
                    SharedPreferences.Editor newMetaEditor = context.getSharedPreferences("oldchat_message_meta_" + newMetaKey, Context.MODE_PRIVATE).edit();
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            newMetaEditor.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            newMetaEditor.putInt(key, ((Integer) value).intValue());
                        } else if (value instanceof Long) {
                            newMetaEditor.putLong(key, ((Long) value).longValue());
                        } else if (value instanceof Boolean) {
                            newMetaEditor.putBoolean(key, ((Boolean) value).booleanValue());
                        } else if (value instanceof Float) {
                            newMetaEditor.putFloat(key, ((Float) value).floatValue());
                        } else if (value instanceof Set) {
                            newMetaEditor.putStringSet(key, (Set) value);
                        }
                    }
                    // The new preferences are written before the old ones are cleared.
                    newMetaEditor.apply();
                    oldMetaPrefs.edit().clear().apply();
                }
            }
        }
        ((SettingsAccountActivity) accountSettingsController.activity).runOnUiThread(new PhoneChangeFinishTask(accountSettingsController, this.progressDialog, userProfile, this.password));
    }
}
