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
    public final String pendingKey;

    public LegacyDataMigrationTask(AccountRequestCallback account, String oldPhone, UserProfile newAccount, ProgressDialog progressDialog, String pendingKey) {
        this.account = account;
        this.oldPhone = oldPhone;
        this.newAccount = newAccount;
        this.progressDialog = progressDialog;
        this.pendingKey = pendingKey;
    }

    /**
     * Every path that returns normally ends by posting PhoneChangeFinishTask to the UI thread,
     * even when nothing was migrated. An exception from the store escapes before that post.
     */
    @Override
    public final void run() {
        AccountRequestCallback accountSettingsController = this.account;
        Context context = (SettingsAccountActivity) accountSettingsController.activity;
        UserProfile userProfile = this.newAccount;
        String str = userProfile.phone;
        // Migration is skipped without a context, when either phone is empty, or when the number
        // is unchanged.
        if (context != null && !TextUtils.isEmpty(this.oldPhone) && !TextUtils.isEmpty(str) && !this.oldPhone.equals(str)) {
            MessageStore messageStore = new MessageStore(context);
            // The database helper is closed even when migration throws.
            try {
                ApiClient.migrateAccountData(messageStore, this.oldPhone, str);
                messageStore.updateSenderTel(this.oldPhone, str);
            } finally {
                ((DatabaseHelper) messageStore.dbHelper).close();
            }
            String t2 = ApiClient.toStorageKey(this.oldPhone);
            String t22 = ApiClient.toStorageKey(str);
            // Two phones can share a storage key, and then there is nothing to rename.
            if (!TextUtils.isEmpty(t2) && !TextUtils.isEmpty(t22) && !t2.equals(t22)) {
                File databasePath = context.getDatabasePath(ApiClient.messageDatabaseName(t2));
                File databasePath2 = context.getDatabasePath(ApiClient.messageDatabaseName(t22));
                // 旧版本的数据库文件名
                if (!databasePath.exists()) {
                    File databasePath3 = context.getDatabasePath("oldchat_messages_" + t2 + ".db");
                    if (databasePath3.exists()) {
                        databasePath = databasePath3;
                    }
                }
                // The shared unkeyed database is taken only if it has no owner or belongs to the
                // old key.
                if (!databasePath.exists()) {
                    File databasePath4 = context.getDatabasePath("oldchat_messages.db");
                    if (databasePath4.exists()) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("oldchat_message_meta_global", 0);
                        String string = sharedPreferences.getString("legacy_owner", "");
                        if (TextUtils.isEmpty(string) || string.equals(t2)) {
                            databasePath = databasePath4;
                        }
                    }
                }
                // The rename never overwrites an existing database for the new key. The owner is
                // recorded only after a successful rename.
                if (databasePath.exists() && !databasePath2.exists() && databasePath.renameTo(databasePath2)) {
                    context.getSharedPreferences("oldchat_message_meta_global", 0).edit().putString("legacy_owner", t22).apply();
                }
            }
            String t23 = ApiClient.toStorageKey(this.oldPhone);
            String t24 = ApiClient.toStorageKey(str);
            if (!TextUtils.isEmpty(t23) && !TextUtils.isEmpty(t24) && !t23.equals(t24)) {
                SharedPreferences sharedPreferences2 = context.getSharedPreferences("oldchat_message_meta_" + t23, 0);
                Map<String, ?> all = sharedPreferences2.getAll();
                if (all != null && !all.isEmpty()) {
                    SharedPreferences.Editor edit = context.getSharedPreferences("oldchat_message_meta_" + t24, 0).edit();
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Only types SharedPreferences can store are copied, and any other value
                        // is dropped.
                        if (value instanceof String) {
                            edit.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            edit.putInt(key, ((Integer) value).intValue());
                        } else if (value instanceof Long) {
                            edit.putLong(key, ((Long) value).longValue());
                        } else if (value instanceof Boolean) {
                            edit.putBoolean(key, ((Boolean) value).booleanValue());
                        } else if (value instanceof Float) {
                            edit.putFloat(key, ((Float) value).floatValue());
                        } else if (value instanceof Set) {
                            edit.putStringSet(key, (Set) value);
                        }
                    }
                    edit.apply();
                    // The old file is cleared only after the copy has been queued.
                    sharedPreferences2.edit().clear().apply();
                }
            }
        }
        ((SettingsAccountActivity) accountSettingsController.activity).runOnUiThread(new PhoneChangeFinishTask(accountSettingsController, this.progressDialog, userProfile, this.pendingKey));
    }
}
