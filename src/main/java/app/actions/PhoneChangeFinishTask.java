/*
 * Finishes a phone change on the UI thread after LegacyDataMigrationTask has moved the local data.
 * It closes the progress dialog, stores the new profile on the activity and in accountStore, and
 * refreshes the views. It then clears the phone and password inputs, restarts WsService and
 * confirms with a toast.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.SettingsAccountActivity;

import app.chat.model.UserProfile;
import app.ui.AccountRequestCallback;

/**
 * 在 UI 线程应用新手机号：保存账号信息、清空输入框并重启 WsService。
 */
public final class PhoneChangeFinishTask implements Runnable {
    public final AccountRequestCallback account;
    public final ProgressDialog progressDialog;
    public final UserProfile newAccount;
    /**
     * This is the password from LegacyDataMigrationTask, and it is passed as the second argument
     * to saveLogin.
     */
    public final String password;

    public PhoneChangeFinishTask(AccountRequestCallback account, ProgressDialog progressDialog, UserProfile newAccount, String password) {
        this.account = account;
        this.progressDialog = progressDialog;
        this.newAccount = newAccount;
        this.password = password;
    }

    @Override
    public final void run() {
        AccountRequestCallback accountSettingsController = this.account;
        this.progressDialog.dismiss();
        SettingsAccountActivity settingsAccountActivity = (SettingsAccountActivity) accountSettingsController.activity;
        // userInfo is replaced before saveLogin, so the login is saved under the new phone read
        // back from it.
        settingsAccountActivity.userInfo = this.newAccount;
        settingsAccountActivity.accountStore.saveLogin(settingsAccountActivity.userInfo.phone, this.password);
        ((SettingsAccountActivity) accountSettingsController.activity).accountStore.saveProfile(this.newAccount);
        ((SettingsAccountActivity) accountSettingsController.activity).refreshViews();
        ((SettingsAccountActivity) accountSettingsController.activity).newPhoneInput.setText("");
        ((SettingsAccountActivity) accountSettingsController.activity).phonePasswordInput.setText("");
        Context context = (SettingsAccountActivity) accountSettingsController.activity;
        // 重启长连接服务，失败时忽略
        try {
            context.stopService(new Intent(context, WsService.class));
        } catch (Exception e) {
        }
        // The start has its own try block, so it still runs if the stop threw.
        try {
            context.startService(new Intent(context, WsService.class));
        } catch (Exception e) {
        }
        Toast.makeText((SettingsAccountActivity) accountSettingsController.activity, R.string.settings_account_phone_changed, Toast.LENGTH_SHORT).show();
    }
}
