/*
 * Builds the group-creation screen: a toolbar with an up arrow, id and name fields, a selectable
 * friend list and a submit button. onCreate fills the list from the locally loaded friends first.
 * Then, only when a profile is stored, it starts a server fetch whose handler is given that same
 * cached list. The selection holder, the submit listener and the fetch handler are all built with
 * this activity, so its public fields are assigned before any of them is attached.
 */
package com.lanvonia.oldchat.ui;

import android.arch.lifecycle.AsyncTaskHandler;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import api.ApiClient;
import app.actions.ActivityClickListener;
import app.actions.IndexedCallbackHolder;
import app.adapter.ContactSelectAdapter;
import app.chat.model.UserProfile;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;

/**
 * Creates a group with an id, a name and the friends selected in the list (ActivityClickListener
 * 3). The cached friends show at once; the list is then refreshed from the server (AsyncTaskHandler 15).
 */
public class CreateGroupActivity extends BaseActivity {
    /**
     * Session store, read here only for the stored profile.
     */
    public ActionDispatcher accountStore;
    public EditText groupIdInput;
    public EditText groupNameInput;
    public ContactSelectAdapter contactsAdapter;
    public TextView selectedCountView;
    public View emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        setSupportActionBar((Toolbar) findViewById(R.id.create_group_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_create_group);
        }
        accountStore = new ActionDispatcher(this);
        groupIdInput = (EditText) findViewById(R.id.create_group_id);
        groupNameInput = (EditText) findViewById(R.id.create_group_name);
        selectedCountView = (TextView) findViewById(R.id.create_group_selected);
        emptyView = findViewById(R.id.create_group_empty);
        RecyclerView listView = (RecyclerView) findViewById(R.id.create_group_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        contactsAdapter = new ContactSelectAdapter();
        // Selection changes in the list go through this holder, built with this activity and index
        // 0.
        contactsAdapter.selectionListener = new IndexedCallbackHolder(this, 0);
        listView.setAdapter(contactsAdapter);
        // The counter starts at zero because a freshly filled list has nothing selected.
        selectedCountView.setText(getString(R.string.create_group_selected_count, 0));
        findViewById(R.id.create_group_submit).setOnClickListener(new ActivityClickListener(3, this));

        // The locally loaded list is shown before any network call, so the screen has content at
        // once; the empty view shows when it has no entries.
        ArrayList cached = ApiClient.loadFriends(this);
        contactsAdapter.setContacts(cached);
        emptyView.setVisibility(cached.isEmpty() ? View.VISIBLE : View.GONE);
        // Without a stored profile there is no phone to query by, so no refresh runs and the
        // cached list stays as shown.
        UserProfile user = accountStore.loadProfile();
        if (user != null) {
            ApiClient.fetchFriends(user.phone, new AsyncTaskHandler(this, cached, 15));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar only finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
