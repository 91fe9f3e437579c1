/*
 * Bug report screen with a toolbar and up arrow. onCreate creates the ActionDispatcher and finds
 * the text input, then gives the submit button ActivityClickListener 1 with this activity.
 * deviceInfo is static and needs no instance, so any code can build the device string.
 */
package com.lanvonia.oldchat.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import app.actions.ActivityClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

/**
 * Sends a problem description with the device and app version (ActivityClickListener 1).
 */
public class BugReportActivity extends BaseActivity {
    public ActionDispatcher accountStore;
    public EditText contentInput;

    /** Maker, model and Android release of this device. */
    public static String deviceInfo() {
        // With maker "Acme", model "X1" and release "7.1" the result is "Acme X1 Android 7.1"; an
        // empty field leaves a double space.
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);
        setSupportActionBar((Toolbar) findViewById(R.id.bug_report_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.bug_report_title);
        }
        // Assigned before the submit listener is attached, so a click never sees a null store or
        // input.
        accountStore = new ActionDispatcher(this);
        contentInput = (EditText) findViewById(R.id.bug_report_content);
        findViewById(R.id.bug_report_submit).setOnClickListener(new ActivityClickListener(1, this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
