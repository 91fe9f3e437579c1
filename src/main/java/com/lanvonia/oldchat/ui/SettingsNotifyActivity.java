/*
 * Shows the notification settings: a master switch and a sound switch, both read from
 * oldchat_settings and on when nothing is saved. The sound switch is editable only while
 * notifications are on. When request 5001 is answered with a denial, notifications are turned off
 * both in preferences and on screen, and a toast is shown.
 */
package com.lanvonia.oldchat.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import app.actions.SettingsNotifyListener;
import app.oldchat.callbacks.BaseActivity;

import com.lanvonia.oldchat.re.R;

public class SettingsNotifyActivity extends BaseActivity {

    public SwitchCompat notifySwitch;
    public SwitchCompat soundSwitch;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notify);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_notify_title);
        }

        notifySwitch = (SwitchCompat) findViewById(R.id.settings_notify_switch);
        soundSwitch = (SwitchCompat) findViewById(R.id.settings_notify_sound);
        // Both values default to true, so a fresh install starts with notifications and sound on.
        boolean enabled = getSharedPreferences("oldchat_settings", MODE_PRIVATE)
                .getBoolean("notify_enabled", true);
        notifySwitch.setChecked(enabled);
        boolean sound = getSharedPreferences("oldchat_settings", MODE_PRIVATE)
                .getBoolean("notify_sound", true);
        soundSwitch.setChecked(sound);
        // Sound stays editable only while notifications are enabled, and its own saved value is
        // kept either way.
        soundSwitch.setEnabled(enabled);

        // Listeners are attached after both switches are set, so loading the saved values does not
        // trigger them.
        notifySwitch.setOnCheckedChangeListener(new SettingsNotifyListener(this, 0));
        soundSwitch.setOnCheckedChangeListener(new SettingsNotifyListener(this, 1));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5001) {
            // Only the first result is checked, and an empty result array counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                // The preference is written before the switch changes. setChecked below also fires
                // the listener attached in onCreate, because it is already set.
                getSharedPreferences("oldchat_settings", MODE_PRIVATE)
                        .edit()
                        .putBoolean("notify_enabled", false)
                        .apply();
                notifySwitch.setChecked(false);
                soundSwitch.setEnabled(false);
                Toast.makeText(this, R.string.settings_notify_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
