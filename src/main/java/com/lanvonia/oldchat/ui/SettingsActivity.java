/*
 * Builds the main settings menu. Each entry view gets a SettingsMenuClickListener with its own
 * value from 0 to 6. The dark-mode switch reflects the dark_mode preference, a preview swatch
 * shows the current theme color, and the footer shows the app's version name. The account,
 * dark-mode and theme entries are skipped when missing from the layout, while the other entries
 * are used without checks. When the launching intent carries dark_mode_tip or theme_color_tip, a
 * dialog explains the change and the flag is cleared.
 */
package com.lanvonia.oldchat.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.actions.ActivityClickListener;
import app.actions.CheckedChangeListener;
import app.actions.SettingsMenuClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.font.request.DialogWrapper;

import com.lanvonia.oldchat.re.R;

import api.ApiClient;

public class SettingsActivity extends BaseActivity {

    /**
     * A fixed table of six ARGB color values.
     */
    public static final int[] themeColors = {
            0xFF1AAD19,
            0xFF1E88E5,
            0xFFFF8F00,
            0xFFE53935,
            0xFF00897B,
            0xFF6D4C41
    };
    /**
     * The swatch that applyThemeColor paints; when the layout lacks it, applyThemeColor does
     * nothing.
     */
    public View themePreview;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_title);
        }

        View notifyItem = findViewById(R.id.settings_entry_notify);
        View privacyItem = findViewById(R.id.settings_entry_privacy);
        View accountItem = findViewById(R.id.settings_entry_account);
        View darkModeItem = findViewById(R.id.settings_entry_dark_mode);
        SwitchCompat darkModeSwitch = (SwitchCompat) findViewById(R.id.settings_dark_mode_switch);
        View themeItem = findViewById(R.id.settings_entry_theme_color);
        themePreview = findViewById(R.id.settings_theme_color_preview);
        View toolsItem = findViewById(R.id.settings_entry_tools);
        View feedbackItem = findViewById(R.id.settings_entry_feedback);
        View storageItem = findViewById(R.id.settings_entry_storage);
        TextView versionView = (TextView) findViewById(R.id.settings_version);

        notifyItem.setOnClickListener(new SettingsMenuClickListener(this, 0));
        privacyItem.setOnClickListener(new SettingsMenuClickListener(this, 1));
        if (accountItem != null) {
            accountItem.setOnClickListener(new SettingsMenuClickListener(this, 2));
        }
        if (darkModeSwitch != null) {
            // The switch's starting state comes from dark_mode in the oldchat_settings
            // preferences, which defaults to false.
            SharedPreferences prefs = getSharedPreferences("oldchat_settings", MODE_PRIVATE);
            darkModeSwitch.setChecked(prefs.getBoolean("dark_mode", false));
        }
        if (darkModeItem != null && darkModeSwitch != null) {
            // The row's listener is given the switch itself rather than this activity.
            darkModeItem.setOnClickListener(new ActivityClickListener(9, darkModeSwitch));
        }
        if (darkModeSwitch != null) {
            // Attached after setChecked, so restoring the saved state does not fire the listener.
            darkModeSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        }
        if (themeItem != null) {
            themeItem.setOnClickListener(new SettingsMenuClickListener(this, 3));
        }
        // Runs after themePreview is found, since applyThemeColor returns early while it is null.
        applyThemeColor();
        toolsItem.setOnClickListener(new SettingsMenuClickListener(this, 4));
        feedbackItem.setOnClickListener(new SettingsMenuClickListener(this, 5));
        storageItem.setOnClickListener(new SettingsMenuClickListener(this, 6));

        String versionName = "";
        try {
            // Flag 0 asks only for basic package info. If the package is not found, versionName
            // keeps its initial value and the format is still applied.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        versionView.setText(getString(R.string.settings_version_format, versionName));
        if (getIntent().getBooleanExtra("dark_mode_tip", false)) {
            // The extra is cleared on the activity's own intent, so the dialog does not show again
            // if onCreate runs again with that intent, as after a recreation.
            getIntent().putExtra("dark_mode_tip", false);
            DialogWrapper dialog = new DialogWrapper(this);
            dialog.setTitle(R.string.settings_dark_mode_restart_title);
            dialog.setMessage(R.string.settings_dark_mode_restart_message);
            dialog.setPositiveButton(R.string.action_confirm, null);
            dialog.show();
        }
        if (getIntent().getBooleanExtra("theme_color_tip", false)) {
            // Cleared for the same reason as dark_mode_tip; both dialogs can appear if both extras
            // are set.
            getIntent().putExtra("theme_color_tip", false);
            DialogWrapper dialog = new DialogWrapper(this);
            dialog.setTitle(R.string.settings_theme_color_tip_title);
            dialog.setMessage(R.string.settings_theme_color_tip_message);
            dialog.setPositiveButton(R.string.action_confirm, null);
            dialog.show();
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

    public final void applyThemeColor() {
        if (themePreview == null) {
            return;
        }
        int color = ApiClient.getThemeColor(this);
        // A GradientDrawable background keeps the swatch's shape and is only recolored. mutate
        // gives this view its own drawable state, so the new color does not spread to other views
        // built from the same resource. Any other background is replaced by a flat color.
        Drawable background = themePreview.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) background.mutate();
            drawable.setColor(color);
            themePreview.setBackgroundDrawable(drawable);
        } else {
            themePreview.setBackgroundColor(color);
        }
    }
}
