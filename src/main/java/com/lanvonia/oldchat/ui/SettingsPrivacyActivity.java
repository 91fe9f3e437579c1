/*
 * Shows one privacy switch backed by hide_contact_phone in oldchat_settings, which defaults to
 * true. Changes go to CheckedChangeListener with 2.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.actions.CheckedChangeListener;
import app.oldchat.callbacks.BaseActivity;

import com.lanvonia.oldchat.re.R;

public class SettingsPrivacyActivity extends BaseActivity {
    public static final int defaultCode = 0;

    public SwitchCompat hidePhoneSwitch;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_privacy);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_privacy_title);
        }

        hidePhoneSwitch = (SwitchCompat) findViewById(R.id.settings_hide_phone);
        boolean hidden = getSharedPreferences("oldchat_settings", MODE_PRIVATE)
                .getBoolean("hide_contact_phone", true);
        hidePhoneSwitch.setChecked(hidden);
        // Attached after setChecked, so loading the saved value does not fire a change.
        hidePhoneSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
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
