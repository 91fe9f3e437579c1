/*
 * Fills three text fields from the profile that ActionDispatcher has stored, and keeps the phone
 * and OldChat id of that profile in tel and oldchatId. The save button is wired to
 * ActivityClickListener with code 7 and this activity. When no profile is stored, the fields stay
 * empty and tel and oldchatId stay null.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import app.actions.ActivityClickListener;
import app.chat.model.UserProfile;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

/**
 * Edits the nickname, OldChat id and signature of the stored profile (ActivityClickListener 7).
 */
public class ProfileEditActivity extends BaseActivity {
    public ActionDispatcher storageHelper;
    /** The same session store as storageHelper. */
    public ActionDispatcher session;
    public EditText nameInput;
    public EditText oldchatIdInput;
    public EditText signatureInput;
    public String tel;
    public String oldchatId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        setSupportActionBar((Toolbar) findViewById(R.id.profile_edit_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.profile_edit);
        }
        storageHelper = new ActionDispatcher(this);
        session = storageHelper;
        nameInput = (EditText) findViewById(R.id.profile_edit_name);
        oldchatIdInput = (EditText) findViewById(R.id.profile_edit_oldchat_id);
        signatureInput = (EditText) findViewById(R.id.profile_edit_signature);
        UserProfile user = storageHelper.loadProfile();
        if (user != null) {
            // tel and oldchatId hold the values as loaded and are not updated by typing, so the id
            // from before any edit is still at hand after oldchatIdInput changes.
            tel = user.phone;
            oldchatId = user.oldChatId;
            nameInput.setText(user.userName);
            oldchatIdInput.setText(user.oldChatId);
            signatureInput.setText(user.signature);
        }
        // The listener gets code 7 and this activity, and through it the public input fields and
        // stored values.
        findViewById(R.id.profile_edit_save).setOnClickListener(new ActivityClickListener(7, this));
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
