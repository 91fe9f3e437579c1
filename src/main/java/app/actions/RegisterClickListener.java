/*
 * Click handler for the registration screen. Mode 0 requests a new captcha, mode 1 validates the
 * form and submits it, and any other mode closes the screen. Submitting checks the inputs in a
 * fixed order and shows the first failure as a toast. If all checks pass, it posts the username,
 * password, captcha fields and device id to ApiClient, with AccountRequestCallback mode 7 and a
 * progress dialog that cannot be cancelled.
 */
package app.actions;

import android.app.ProgressDialog;
import android.support.v4.app.ScreenHelpers;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.ui.AccountRequestCallback;
import app.compat.CompositeHelper;
import api.ApiClient;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.RegisterActivity;

import java.util.HashMap;

public final class RegisterClickListener implements View.OnClickListener {
    public final int mode;
    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        RegisterActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.requestCaptcha();
                return;
            case 1:
                // Each field is read trimmed, so spaces around the input never count.
                String phone = ScreenHelpers.trimmedText(activity.phoneInput);
                String password = ScreenHelpers.trimmedText(activity.passwordInput);
                String passwordConfirm = ScreenHelpers.trimmedText(activity.passwordConfirmInput);
                String captchaCode = ScreenHelpers.trimmedText(activity.captchaInput);
                int errorResId;
                // The captcha code may still be empty here; it is checked after the phone and
                // passwords.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordConfirm)) {
                    // Accept 5 to 20 digits as the user name
                    String username = null;
                    if (phone != null) {
                        String trimmed = phone.trim();
                        int length = trimmed.length();
                        // The user name must be 5 to 20 ASCII digits. "12345" passes, while "1234"
                        // or "12a45" fail with the invalid-phone message.
                        if (length >= 5 && length <= 20) {
                            boolean allDigits = true;
                            for (int i = 0; i < trimmed.length(); i++) {
                                char ch = trimmed.charAt(i);
                                if (ch < '0' || ch > '9') {
                                    allDigits = false;
                                    break;
                                }
                            }
                            if (allDigits && !"0".equals(trimmed)) {
                                username = trimmed;
                            }
                        }
                    }
                    // Failures are reported in this order: invalid phone, password mismatch, then
                    // missing captcha code.
                    if (username == null) {
                        errorResId = R.string.error_invalid_phone;
                    } else if (!password.equals(passwordConfirm)) {
                        errorResId = R.string.error_password_mismatch;
                    } else if (!TextUtils.isEmpty(captchaCode)) {
                        // A typed code cannot be checked without a captcha token. The user is
                        // told, and a new captcha is requested instead of submitting.
                        if (TextUtils.isEmpty(activity.captchaToken)) {
                            Toast.makeText(activity, R.string.captcha_error, Toast.LENGTH_SHORT).show();
                            activity.requestCaptcha();
                            return;
                        }
                        ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.register_loading), true, false);
                        String captchaId = activity.captchaToken;
                        AccountRequestCallback registerTaskCallback = new AccountRequestCallback(activity, dialog, username, password, 7);
                        // The captcha id, captcha code and device id are added only when
                        // non-blank, so the request never carries them empty.
                        HashMap map = ScreenHelpers.params("username", username, "password", password);
                        if (captchaId != null && captchaId.trim().length() > 0) {
                            map.put("captcha_id", captchaId);
                        }
                        if (captchaCode != null && captchaCode.trim().length() > 0) {
                            map.put("captcha_code", captchaCode);
                        }
                        String deviceId = ApiClient.getDeviceId(activity);
                        if (deviceId != null && deviceId.trim().length() > 0) {
                            map.put("device_id", deviceId);
                        }
                        ApiClient.post("user/regigter", map, new CompositeHelper(21), registerTaskCallback);
                        return;
                    } else {
                        errorResId = R.string.captcha_required;
                    }
                } else {
                    // Reached when the phone or either password field is empty.
                    errorResId = R.string.error_input;
                }
                Toast.makeText(activity, errorResId, Toast.LENGTH_SHORT).show();
                return;
            default:
                activity.finish();
                return;
        }
    }

}
