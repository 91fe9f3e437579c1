/*
 * Shows the account settings screen: the current phone number plus forms for changing the password
 * and the phone number. onCreate loads the stored profile once into userInfo and shows its phone.
 * The two buttons go to SettingsAccountClickListener with 0 and 1. showCurrentAccount reads only
 * userInfo, so a new phone appears on screen only after userInfo is replaced and
 * showCurrentAccount or refreshViews runs again.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.actions.SettingsAccountClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;
import app.chat.model.UserProfile;

import com.lanvonia.oldchat.re.R;

public class SettingsAccountActivity extends BaseActivity {

    public ActionDispatcher accountHelper;
    /** The same session store as accountHelper. */
    public ActionDispatcher accountStore;
    /**
     * Loaded once in onCreate and null when no profile is stored; showCurrentAccount reads it on
     * each call.
     */
    public UserProfile userInfo;
    public TextView currentAccountView;
    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText newPasswordConfirmInput;
    public EditText newPhoneInput;
    public EditText phonePasswordInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_account_title);
        }

        currentAccountView = (TextView) findViewById(R.id.settings_account_current);
        oldPasswordInput = (EditText) findViewById(R.id.settings_account_old_password);
        newPasswordInput = (EditText) findViewById(R.id.settings_account_new_password);
        newPasswordConfirmInput = (EditText) findViewById(R.id.settings_account_new_password_confirm);
        newPhoneInput = (EditText) findViewById(R.id.settings_account_new_phone);
        phonePasswordInput = (EditText) findViewById(R.id.settings_account_phone_password);
        Button passwordButton = (Button) findViewById(R.id.settings_account_change_password);
        Button phoneButton = (Button) findViewById(R.id.settings_account_change_phone);

        accountHelper = new ActionDispatcher(this);
        accountStore = accountHelper;
        // Loaded before showCurrentAccount runs, since that method formats the phone from
        // userInfo.
        userInfo = accountHelper.loadProfile();
        showCurrentAccount();

        passwordButton.setOnClickListener(new SettingsAccountClickListener(this, 0));
        phoneButton.setOnClickListener(new SettingsAccountClickListener(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The same as showCurrentAccount. */
    public final void refreshViews() {
        showCurrentAccount();
    }

    public final void showCurrentAccount() {
        // Returns early when the layout has no current-account view, so callers need not check.
        if (currentAccountView == null) {
            return;
        }
        // With no profile loaded, the text is still set through the format string, just without a
        // number.
        String phone = "";
        UserProfile info = userInfo;
        if (info != null) {
            phone = info.phone;
        }
        currentAccountView.setText(getString(R.string.settings_account_current_format, phone));
    }
}
