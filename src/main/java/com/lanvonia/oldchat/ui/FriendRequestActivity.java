/*
 * Shows the friend requests addressed to the signed-in user in a list. onCreate only sets up the
 * toolbar and an adapter of view type REQUEST_TYPE, whose source callback holds this activity. The
 * data is fetched in onResume, so the list is asked for again each time the screen comes back to
 * the front. The fetch result also goes to a FriendRequestCallback with REQUEST_TYPE, and the
 * fetch is skipped when no profile is stored.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import api.ApiClient;
import app.actions.FriendRequestCallback;
import app.adapter.MultiTypeAdapter;
import app.chat.model.UserProfile;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

/**
 * Lists the friend requests sent to the user; each row accepts or rejects one
 * (FriendRequestClickListener), after which the list is loaded again.
 */
public class FriendRequestActivity extends BaseActivity {
    /**
     * The same value is used as the adapter's view type and as the index given to each
     * FriendRequestCallback.
     */
    public static final int REQUEST_TYPE = 1;
    public static final int state = 0;
    public ActionDispatcher accountStore;
    public MultiTypeAdapter requestAdapter;
    public View emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request);
        setSupportActionBar((Toolbar) findViewById(R.id.friend_request_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.friend_requests_title);
        }
        accountStore = new ActionDispatcher(this);
        emptyView = findViewById(R.id.friend_request_empty);
        RecyclerView listView = (RecyclerView) findViewById(R.id.friend_request_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        requestAdapter = new MultiTypeAdapter(REQUEST_TYPE);
        // The row buttons reach this screen through the source callback.
        requestAdapter.source = new FriendRequestCallback(this, REQUEST_TYPE);
        listView.setAdapter(requestAdapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        UserProfile profile = accountStore.loadProfile();
        // With no stored profile no request is made, and the list stays empty.
        if (profile != null) {
            ApiClient.fetchFriendRequests(profile.phone, new FriendRequestCallback(this, REQUEST_TYPE));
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
}
