/*
 * Add-friend screen with a toolbar titled menu_add_friend and an up arrow. onCreate creates the
 * ActionDispatcher and finds the phone input, then attaches ActivityClickListener 0, with this
 * activity, to the submit button. The up arrow only finishes the screen.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import app.actions.ActivityClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

/**
 * Sends a friend request to the phone number typed in (ActivityClickListener 0).
 */
public class AddFriendActivity extends BaseActivity {
    public ActionDispatcher accountStore;
    public EditText friendTelInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        setSupportActionBar((Toolbar) findViewById(R.id.add_friend_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_add_friend);
        }
        // The store and the input are assigned before the submit listener is attached, so a click
        // never finds them null.
        accountStore = new ActionDispatcher(this);
        friendTelInput = (EditText) findViewById(R.id.add_friend_phone);
        findViewById(R.id.add_friend_submit).setOnClickListener(new ActivityClickListener(0, this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and does not navigate to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
