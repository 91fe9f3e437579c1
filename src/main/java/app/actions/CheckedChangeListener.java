/*
 * One switch listener serves three settings screens, chosen by mode, and casts the held
 * BaseActivity to the screen that mode expects. Mode 0 sets a group's mute state through ApiClient
 * and toasts the result. Mode 1 stores the dark-mode choice, applies the night mode and recreates
 * the settings screen. Every other mode stores whether the contact phone is hidden. Both stored
 * flags go to the private "oldchat_settings" preferences.
 */
package app.actions;

import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.oldchat.callbacks.BaseActivity;
import api.ApiClient;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.SettingsActivity;
import com.lanvonia.oldchat.ui.SettingsPrivacyActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final BaseActivity target;

    public CheckedChangeListener(BaseActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int mode = this.mode;
        BaseActivity target = this.target;
        // A mode paired with the wrong screen fails with a ClassCastException, because each case
        // casts target without checking.
        switch (mode) {
            case 0:
                GroupManageActivity activity = (GroupManageActivity) target;
                ApiClient.setChatMuted(activity, activity.groupId, true, isChecked);
                Toast.makeText(activity, isChecked ? R.string.chat_mute_on : R.string.chat_mute_off, Toast.LENGTH_SHORT).show();
                return;
            case 1:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                int[] themeColors = SettingsActivity.themeColors;
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the value is already set when recreate() below rebuilds the screen.
                settingsActivity.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).edit().putBoolean("dark_mode", isChecked).apply();
                // Night mode: 2 = on, 1 = off
                int nightMode = isChecked ? 2 : 1;
                if (nightMode == -1 || nightMode == 0 || nightMode == 1 || nightMode == 2) {
                    android.support.v7.app.AppCompatDelegate.setDefaultNightMode(nightMode);
                } else {
                    Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
                }
                // The flag is put on the screen's intent before recreate(), so the rebuilt screen
                // can find it there.
                settingsActivity.getIntent().putExtra("dark_mode_tip", true);
                settingsActivity.recreate();
                return;
            default:
                // Any mode other than 0 or 1 lands here.
                Context context = (SettingsPrivacyActivity) target;
                context.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).edit().putBoolean("hide_contact_phone", isChecked).apply();
        }
    }
}
