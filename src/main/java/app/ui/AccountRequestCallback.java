/*
 * Finishes an account request on the UI. A null profile or a failure dismisses the progress dialog
 * and shows a toast. Kind 8 hands the work to LegacyDataMigrationTask on a new thread. Any other
 * kind saves the login and profile, starts WsService and replaces the task with MainActivity.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.service.WsService;
import com.lanvonia.oldchat.ui.MainActivity;

import app.actions.LegacyDataMigrationTask;
import app.chat.model.UserProfile;
import app.net.Callback;

/**
 * Result of an account request. Kind 6 is the login and kind 7 the registration (both open the
 * session and the main screen); kind 8 is the phone change, whose data migration runs off the UI
 * thread and ends in PhoneChangeFinishTask.
 */
public final class AccountRequestCallback implements Callback {
    public final int kind;
    public final Activity activity;
    public final ProgressDialog dialog;
    /** The phone the request was made with (the current phone for kind 8). */
    public final String tel;
    public final String password;

    public AccountRequestCallback(Activity activity, ProgressDialog dialog, String tel, String password, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.tel = tel;
        this.password = password;
    }

    @Override
    public final void onSuccess(Object result) {
        UserProfile profile = (UserProfile) result;
        // A null profile is treated as a failure without a message, so the user sees the generic
        // network error.
        if (profile == null) {
            onError(null);
            return;
        }
        switch (kind) {
            case 8:
                // The dialog stays up until PhoneChangeFinishTask dismisses it; the password is
                // stored again with the new phone.
                new Thread(new LegacyDataMigrationTask(this, tel, profile, dialog, password)).start();
                return;
            // Every kind except 8 takes this path, not only 6 and 7.
            default: {
                dialog.dismiss();
                // When the server returns no phone, the number the request was made with is kept,
                // so the saved login and the socket have one.
                if (TextUtils.isEmpty(profile.phone)) {
                    profile.phone = tel;
                }
                ActionDispatcher session = new ActionDispatcher(activity);
                // Saved before the service starts, because WsService.onStartCommand loads this
                // profile and connects nothing without it.
                session.saveLogin(profile.phone, password);
                session.saveProfile(profile);
                activity.startService(new Intent(activity, WsService.class));
                Intent intent = new Intent(activity, MainActivity.class);
                // The login and register screens are not kept below the main screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    @Override
    public final void onError(String message) {
        dialog.dismiss();
        // A message that is null or only whitespace falls back to the generic network error
        // string.
        if (message != null && message.trim().length() > 0) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    }
}
