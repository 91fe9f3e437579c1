/*
 * Shows a single group-id field and a submit button for a join request. The submit listener is
 * built with index 6 and this activity, and it is attached only after session and groupIdInput are
 * assigned. Up in the toolbar only finishes the screen.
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
 * Asks to join the group whose id is typed in (ActivityClickListener 6).
 */
public class JoinGroupActivity extends BaseActivity {
    public ActionDispatcher session;
    public EditText groupIdInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_group);
        setSupportActionBar((Toolbar) findViewById(R.id.join_group_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_join_group);
        }
        session = new ActionDispatcher(this);
        groupIdInput = (EditText) findViewById(R.id.join_group_id);
        // The listener is attached last, so both fields are already assigned by the time a click
        // can arrive.
        findViewById(R.id.join_group_submit).setOnClickListener(new ActivityClickListener(6, this));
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
