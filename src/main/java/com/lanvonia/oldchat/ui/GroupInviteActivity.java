/*
 * Lets the user pick friends to add to an existing group, named by the "group_id" extra. onCreate
 * builds the selectable list and the submit button, then asks the server for the group with a
 * dispatcher holding this activity and index 18. filterNonMembers is a pure step: it turns a
 * friend list and a set of member phones into the candidates to show. It keeps no state of its
 * own.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import api.ApiClient;
import app.actions.ActivityClickListener;
import app.actions.IndexedCallbackHolder;
import app.adapter.ContactSelectAdapter;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Invites friends who are not members yet into the group of the "group_id" extra
 * (ActivityClickListener 5). The group is loaded first (ActionDispatcher 18), then the friends are
 * filtered against its members.
 */
public class GroupInviteActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public ActionDispatcher accountStore;
    /** The same session store as accountStore. */
    public ActionDispatcher session;
    public String groupId;
    public GroupInfo group;
    public ContactSelectAdapter inviteAdapter;
    /** The same adapter as inviteAdapter. */
    public ContactSelectAdapter adapter;
    public TextView selectedCountView;
    public View emptyView;

    /** The friends whose phone is not in memberIds. */
    public static ArrayList filterNonMembers(ArrayList friends, Set memberIds) {
        ArrayList result = new ArrayList();
        // A null friend list gives an empty result rather than null, so callers can always iterate
        // what comes back.
        if (friends == null) {
            return result;
        }
        for (Object item : friends) {
            UserProfile friend = (UserProfile) item;
            // Null friends and friends without a phone are dropped, and a null member set keeps
            // every friend with a phone. Example: friends with phones p1, p2 and null, checked
            // against members {p2}, leave only the p1 friend.
            if (friend != null && friend.phone != null && (memberIds == null || !memberIds.contains(friend.phone))) {
                result.add(friend);
            }
        }
        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_invite);
        setSupportActionBar((Toolbar) findViewById(R.id.group_invite_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.group_manage_add);
        }
        // getStringExtra returns null when the extra is absent; the value is passed to the fetch
        // unchanged.
        groupId = getIntent().getStringExtra("group_id");
        accountStore = new ActionDispatcher(this);
        session = accountStore;
        selectedCountView = (TextView) findViewById(R.id.group_invite_selected);
        emptyView = findViewById(R.id.group_invite_empty);
        RecyclerView listView = (RecyclerView) findViewById(R.id.group_invite_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        inviteAdapter = new ContactSelectAdapter();
        adapter = inviteAdapter;
        // Selection changes go through this holder, built with index 1.
        inviteAdapter.selectionListener = new IndexedCallbackHolder(this, 1);
        listView.setAdapter(inviteAdapter);
        // Reuses the create-group counter string, starting at zero.
        selectedCountView.setText(getString(R.string.create_group_selected_count, 0));
        findViewById(R.id.group_invite_submit).setOnClickListener(new ActivityClickListener(5, this));
        // The list is only filled once this fetch answers, since the members must be known before
        // friends can be filtered.
        ApiClient.fetchGroupInfo(groupId, new ActionDispatcher(18, this));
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
