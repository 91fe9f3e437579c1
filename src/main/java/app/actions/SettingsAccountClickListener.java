/*
 * Click handler for the account settings screen: mode 0 changes the password, and any other mode
 * changes the phone number. Each path requires a loaded userInfo and reads the trimmed inputs. It
 * then validates them and either toasts an error or posts to ApiClient with a progress dialog that
 * cannot be cancelled. Both requests send the current phone as user_id.
 */
package app.actions;

import android.app.ProgressDialog;
import android.support.v4.app.ScreenHelpers;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.net.ModelParser;
import app.oldchat.callbacks.TaskCallback;
import app.ui.AccountRequestCallback;
import api.ApiClient;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.SettingsAccountActivity;

import java.util.HashMap;

public final class SettingsAccountClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsAccountActivity activity;

    public SettingsAccountClickListener(SettingsAccountActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        // The fallback message for a missing userInfo or an empty field. Each path replaces it
        // only for a more specific failure.
        int errorResId = R.string.error_input;
        SettingsAccountActivity activity = this.activity;
        switch (mode) {
            case 0:
                if (activity.userInfo != null) {
                    String oldPassword = ScreenHelpers.trimmedText(activity.oldPasswordInput);
                    String newPassword = ScreenHelpers.trimmedText(activity.newPasswordInput);
                    String newPasswordConfirm = ScreenHelpers.trimmedText(activity.newPasswordConfirmInput);
                    if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(newPasswordConfirm)) {
                        if (newPassword.equals(newPasswordConfirm)) {
                            ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.settings_account_changing), true, false);
                            String userId = activity.userInfo.phone;
                            // TaskCallback mode 14 receives the new password along with the
                            // dialog.
                            TaskCallback resultCallback = new TaskCallback(activity, dialog, newPassword, 14);
                            HashMap map = ScreenHelpers.params("user_id", userId, "old_password", oldPassword);
                            map.put("new_password", newPassword);
                            ApiClient.post("user/change_password", map, new ModelParser(6), resultCallback);
                            return;
                        }
                        errorResId = R.string.error_password_mismatch;
                    }
                }
                // Reached when userInfo is missing, any field is empty, or the two new passwords
                // differ.
                Toast.makeText(activity, errorResId, Toast.LENGTH_SHORT).show();
                return;
            default:
                if (activity.userInfo != null) {
                    String newPhone = ScreenHelpers.trimmedText(activity.newPhoneInput);
                    String password = ScreenHelpers.trimmedText(activity.phonePasswordInput);
                    if (!TextUtils.isEmpty(newPhone) && !TextUtils.isEmpty(password)) {
                        // The comparison below uses the normalized number, and an empty result
                        // counts as an invalid phone.
                        String normalizedPhone = ApiClient.normalizePhone(newPhone);
                        if (TextUtils.isEmpty(normalizedPhone)) {
                            errorResId = R.string.error_invalid_phone;
                        } else {
                            // Changing to the current number is refused with its own message
                            // before any request is sent.
                            if (!normalizedPhone.equals(activity.userInfo.phone)) {
                                ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.settings_account_changing), true, false);
                                String userId = activity.userInfo.phone;
                                // AccountRequestCallback mode 8 gets the old phone and the
                                // password; the new number is sent only as new_tel.
                                AccountRequestCallback phoneAccountTaskCallback = new AccountRequestCallback(activity, dialog, userId, password, 8);
                                HashMap changePhoneParams = ScreenHelpers.params("user_id", userId, "password", password);
                                changePhoneParams.put("new_tel", normalizedPhone);
                                ApiClient.post("user/change_phone", changePhoneParams, new ModelParser(7), phoneAccountTaskCallback);
                                return;
                            }
                            errorResId = R.string.settings_account_phone_same;
                        }
                    }
                }
                Toast.makeText(activity, errorResId, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
