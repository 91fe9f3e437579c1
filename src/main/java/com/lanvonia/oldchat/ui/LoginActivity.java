/*
 * Decides at launch between the main screen and a login form. A stored profile counts as a
 * session: the main screen starts, and this activity finishes before any layout is set. Otherwise
 * the two buttons share LoginClickListener, told apart by index.
 */
package com.lanvonia.oldchat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import app.actions.LoginClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

/**
 * The launcher. With a stored session it goes straight to the main screen; otherwise it shows the
 * login form (LoginClickListener 0 logs in, 1 opens the register screen).
 */
public class LoginActivity extends BaseActivity {
    public ActionDispatcher session;
    public EditText phoneInput;
    public EditText passwordInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new ActionDispatcher(this);
        if (session.loadProfile() != null) {
            // Finishing keeps the login screen off the back stack, and the return skips the form
            // setup entirely.
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        phoneInput = (EditText) findViewById(R.id.login_phone);
        passwordInput = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(new LoginClickListener(this, 0));
        findViewById(R.id.login_register).setOnClickListener(new LoginClickListener(this, 1));
    }
}
