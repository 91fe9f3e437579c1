/*
 * Builds the form for reporting a user: a phone field, a reason field, and a selectable contact
 * list with the selection count shown above it. A target_tel extra pre-fills the phone with the
 * cursor at its end. With a stored profile, the list is filled first from ApiClient's cached
 * contacts and then a friends fetch for that phone is started. Without a profile, only the empty
 * view shows. The submit button goes to ActivityClickListener with 8.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.actions.ActivityClickListener;
import app.actions.IndexedCallbackHolder;
import app.adapter.ContactSelectAdapter;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;
import app.chat.model.UserProfile;

import com.lanvonia.oldchat.re.R;

import api.ApiClient;

import java.util.ArrayList;

public class ReportUserActivity extends BaseActivity {

    public ContactSelectAdapter selectionAdapter;
    public TextView selectedView;
    public TextView emptyView;
    public EditText phoneInput;
    public EditText reasonInput;
    /**
     * Used once in onCreate to load the stored profile, whose phone keys the friends fetch.
     */
    public ActionDispatcher accountHelper;
    /** The same adapter as selectionAdapter. */
    public ContactSelectAdapter adapter;
    /** The same view as selectedView. */
    public TextView selectedCountView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.report_user_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.report_user_title);
        }

        phoneInput = (EditText) findViewById(R.id.report_user_phone);
        reasonInput = (EditText) findViewById(R.id.report_user_reason);
        selectedView = (TextView) findViewById(R.id.report_user_selected);
        selectedCountView = selectedView;
        emptyView = (TextView) findViewById(R.id.report_user_empty);
        Button submitButton = (Button) findViewById(R.id.report_user_submit);
        String targetPhone = getIntent().getStringExtra("target_tel");
        if (!TextUtils.isEmpty(targetPhone)) {
            phoneInput.setText(targetPhone);
            // Places the cursor after the pre-filled number instead of at its start, so typing
            // continues the number.
            phoneInput.setSelection(targetPhone.length());
        }

        RecyclerView listView = (RecyclerView) findViewById(R.id.report_user_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setHasFixedSize(true);
        // Keeps up to 8 off-screen rows cached and turns off item animations, so changes to rows
        // are drawn without animation.
        listView.setItemViewCacheSize(8);
        listView.setItemAnimator(null);
        selectionAdapter = new ContactSelectAdapter();
        adapter = selectionAdapter;
        // Set before setAdapter, so the selection listener is in place before any row is bound.
        selectionAdapter.selectionListener = new IndexedCallbackHolder(this, 4);
        listView.setAdapter(selectionAdapter);

        accountHelper = new ActionDispatcher(this);
        // Starts the count text at 0, since nothing is selected before the list loads.
        selectedView.setText(getString(R.string.report_user_selected_count, 0));
        submitButton.setOnClickListener(new ActivityClickListener(8, this));

        UserProfile info = accountHelper.loadProfile();
        if (info == null) {
            // No profile means no phone to fetch friends for, so the list stays empty and only the
            // empty view is shown.
            setEmptyVisible(true);
        } else {
            // Shows the cached contacts first, then asks the server for a fresh list
            ArrayList contacts = ApiClient.loadCachedContacts(this);
            selectionAdapter.setContacts(contacts);
            // The empty view follows the cached list: shown when the cache holds no contacts,
            // hidden otherwise.
            setEmptyVisible(contacts.isEmpty());
            ApiClient.fetchFriends(info.phone, new ActionDispatcher(26, this));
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

    /** The same as setEmptyVisible. */
    public final void showEmpty(boolean visible) {
        setEmptyVisible(visible);
    }

    /**
     * Does nothing when the layout has no empty view. Otherwise it uses GONE rather than
     * INVISIBLE, so the hidden view takes no space.
     */
    public final void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
