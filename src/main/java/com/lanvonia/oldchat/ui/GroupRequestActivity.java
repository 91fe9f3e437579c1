/*
 * Lists join requests for the groups the user administers and sends each answer to the server.
 * refreshRequests and respondToRequest both read the stored profile and show a progress dialog
 * that cannot be cancelled. Each passes that dialog to a GroupRequestCallback: index 0 for loading
 * the list, 1 for an answer. The adapter's source dispatcher holds this activity, and
 * setEmptyVisible toggles the empty view.
 */
package com.lanvonia.oldchat.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import api.ApiClient;
import app.actions.GroupRequestCallback;
import app.adapter.MultiTypeAdapter;
import app.chat.model.GroupJoinRequest;
import app.chat.model.UserProfile;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

import java.util.HashMap;

/**
 * Join requests for the groups the user administers. A row accepts at once or asks for a reason
 * before rejecting (GroupRequestClickListener); every answer reloads the list.
 */
public class GroupRequestActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public ActionDispatcher session;
    public MultiTypeAdapter adapter;
    public View emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_request);
        setSupportActionBar((Toolbar) findViewById(R.id.group_request_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.group_notice_subtitle);
        }
        session = new ActionDispatcher(this);
        emptyView = findViewById(R.id.group_request_empty);
        RecyclerView listView = (RecyclerView) findViewById(R.id.group_request_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MultiTypeAdapter(2);
        // The row listeners find this screen as the target of the source dispatcher.
        adapter.source = new ActionDispatcher(DEFAULT_MODE, this);
        listView.setAdapter(adapter);
        // Loaded once here, with no reload in onResume; later reloads go through refreshRequests.
        refreshRequests();
    }

    public final void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void refreshRequests() {
        UserProfile user = session.loadProfile();
        // With no stored profile there is nobody to ask for, so the empty view is shown and no
        // dialog opens.
        if (user == null) {
            setEmptyVisible(true);
            return;
        }
        // Indeterminate and not cancellable by the user; the dialog is handed to the callback
        // along with index 0.
        ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.group_request_loading), true, false);
        ApiClient.fetchGroupRequests(user.phone, new GroupRequestCallback(this, dialog, 0));
    }

    /** Accepts or rejects one join request; the reason is sent only when given. */
    public final void respondToRequest(GroupJoinRequest request, boolean accept, String reason) {
        UserProfile user = session.loadProfile();
        // A missing profile or request returns silently, with no dialog and no request.
        if (user == null || request == null) {
            return;
        }
        ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.group_request_handling), true, false);
        HashMap map = android.support.v4.app.ScreenHelpers.params("request_id", request.id, "user_id", user.phone);
        // The server gets the strings "1" or "0", not a boolean.
        map.put("accept", accept ? "1" : "0");
        // TextUtils.isEmpty treats null and "" alike, so an answer with a null reason sends no
        // reason key at all.
        if (!TextUtils.isEmpty(reason)) {
            map.put("reason", reason);
        }
        // Index 1 here, against 0 in refreshRequests, keeps an answer's result apart from a list
        // load.
        ApiClient.post("group/handle_request", map, new GroupRequestCallback(this, dialog, 1));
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
