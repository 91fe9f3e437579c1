/*
 * Shows a feedback screen with two entries, bug report and report user, routed to
 * FeedbackClickListener with 0 and 1. An up arrow closes the screen.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.actions.FeedbackClickListener;
import app.oldchat.callbacks.BaseActivity;

import com.lanvonia.oldchat.re.R;

public class SettingsFeedbackActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_feedback_title);
        }

        View bugItem = findViewById(R.id.settings_bug_report);
        View reportUserItem = findViewById(R.id.settings_report_user);
        // Both views are used without null checks, so the layout must contain both ids.
        bugItem.setOnClickListener(new FeedbackClickListener(this, 0));
        reportUserItem.setOnClickListener(new FeedbackClickListener(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen; any other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
