/*
 * Shows one user's profile header and their moments, loading the list from the server ten at a
 * time. onResume finds the profile in local users, then in contacts, or else builds one holding
 * only the phone, then refreshes it with fetchUsers, checks contact status with fetchFriends and
 * reloads moments from offset 0. loadMoments uses the isLoading, hasMore and pageOffset fields to
 * decide whether and from where to ask, and hands each result to a MomentsListCallback built with
 * this activity and the reload flag. updateActionButtons hides the action and report buttons when
 * the viewed user is the signed-in one. The activity needs a "user_tel" extra, which launch sets;
 * without it onResume finishes.
 */
package com.lanvonia.oldchat.ui;

import android.arch.lifecycle.AsyncTaskHandler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.actions.UserDetailCallback;
import app.actions.UserDetailItemCallback;
import app.actions.UserDetailClickListener;
import app.adapter.MomentsAdapter;
import api.ApiClient;
import app.oldchat.callbacks.BaseActivity;
import core.MomentsListCallback;
import app.ui.ActionDispatcher;
import app.chat.model.UserProfile;
import app.net.ModelParser;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class UserDetailActivity extends BaseActivity {
    public static final int defaultCode = 0;
    public ActionDispatcher accountStore;
    public Button actionButton;
    /**
     * Set from containsUser over the local users; it selects the action button's text.
     */
    public boolean isInContacts = false;
    /**
     * While true, loadMoments sends no new request.
     */
    public boolean isLoading = false;
    /**
     * Cleared only by whatever handles the page result; a reload sets it back to true.
     */
    public boolean hasMore = true;
    /**
     * Sent as the request offset; a reload resets it to 0.
     */
    public int pageOffset = 0;
    public boolean pendingFlag = false;
    public Button reportButton;
    public ProgressBar loadingView;
    public MomentsAdapter momentsAdapter;
    public UserProfile userProfile;
    public String userTel;
    public TextView emptyView;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.user_detail_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.user_detail_title);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.moments_list);
        this.emptyView = (TextView) findViewById(R.id.moments_empty);
        this.loadingView = (ProgressBar) findViewById(R.id.moments_loading);
        this.actionButton = (Button) findViewById(R.id.user_detail_action);
        this.reportButton = (Button) findViewById(R.id.user_detail_report);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Keeps eight off-screen item views and drops animations so rebinding position 0 does not
        // animate.
        recyclerView.setItemViewCacheSize(8);
        recyclerView.setItemAnimator(null);
        this.momentsAdapter = new MomentsAdapter();
        this.momentsAdapter.actionsVisible = false;
        // Position 0 is rebound whenever the adapter's user or actionsVisible changes.
        this.momentsAdapter.notifyItemChanged(0);
        MomentsAdapter momentsAdapter = this.momentsAdapter;
        momentsAdapter.itemCallback = new UserDetailItemCallback(this, 0);
        momentsAdapter.longClickCallback = new UserDetailCallback(this);
        momentsAdapter.loadMoreCallback = new UserDetailCallback(this);
        recyclerView.setAdapter(momentsAdapter);
        this.accountStore = new ActionDispatcher(this);
        // May be null or empty; onResume finishes the activity in that case.
        this.userTel = getIntent().getStringExtra("user_tel");
        this.actionButton.setOnClickListener(new UserDetailClickListener(this, 0));
        // The report button may be absent from the layout, so every use of it is null-checked.
        if (this.reportButton != null) {
            this.reportButton.setOnClickListener(new UserDetailClickListener(this, 1));
        }
    }

    /**
     * Returns false for a null or empty phone; otherwise true as soon as a non-null entry has an
     * equal phone, so "123" matches a list holding a profile with phone "123".
     */
    public static boolean containsUser(String phone, ArrayList users) {
        if (!TextUtils.isEmpty(phone)) {
            Iterator it = users.iterator();
            while (it.hasNext()) {
                UserProfile userProfile = (UserProfile) it.next();
                if (userProfile != null && phone.equals(userProfile.phone)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When reload is true, the list is reloaded from offset 0. Otherwise the next page is requested,
     * and only if more pages are expected.
     */
    public final void loadMoments(boolean reload) {
        // While a request is pending, a reload only shows the spinner and no second request is
        // sent.
        if (this.isLoading) {
            if (reload) {
                setLoadingVisible(true);
            }
            return;
        }
        UserProfile profile = this.accountStore.loadProfile();
        // With no signed-in profile or no target phone, the list is cleared and the empty view
        // shown instead of sending a request.
        if (profile == null || TextUtils.isEmpty(this.userTel)) {
            this.momentsAdapter.setMoments(new ArrayList(), false);
            setLoadingVisible(false);
            this.emptyView.setVisibility(View.VISIBLE);
            return;
        }
        // A reload starts from offset 0 and assumes more pages until told otherwise.
        if (reload) {
            this.pageOffset = 0;
            this.hasMore = true;
            setLoadingVisible(true);
        }
        // For a next-page call with hasMore false, nothing is requested.
        if (this.hasMore || reload) {
            this.isLoading = true;
            this.momentsAdapter.setLoading(true);
            MomentsListCallback momentsListCallback = new MomentsListCallback(this, reload);
            HashMap map = new HashMap();
            map.put("user_tel", profile.phone);
            if (this.userTel != null) {
                map.put("target_tel", this.userTel);
            }
            // Negative offsets are clamped to 0.
            map.put("offset", String.valueOf(Math.max(0, this.pageOffset)));
            // Page size of 10 items per request.
            map.put("limit", String.valueOf(10));
            ApiClient.get("moment/list", map, new ModelParser(1), momentsListCallback);
        }
    }

    /** The same as launch. */
    public static void start(Context context, String phone) {
        launch(context, phone);
    }

    public static void launch(Context context, String phone) {
        // A null context or an empty phone starts nothing.
        if (context != null && !TextUtils.isEmpty(phone)) {
            Intent intent = new Intent(context, UserDetailActivity.class);
            intent.putExtra("user_tel", phone);
            context.startActivity(intent);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        UserProfile profile = this.accountStore.loadProfile();
        // Null when no one is signed in.
        this.momentsAdapter.currentUserId = profile != null ? profile.phone : null;
        if (!TextUtils.isEmpty(this.userTel)) {
            String tel = this.userTel;
            // Look the user up in the local users first, then in the contacts
            UserProfile found = null;
            // Local users are searched before contacts, and the first phone match wins.
            Iterator localUserIterator = ApiClient.loadLocalUsers(this).iterator();
            while (localUserIterator.hasNext()) {
                UserProfile candidate = (UserProfile) localUserIterator.next();
                if (candidate != null && tel.equals(candidate.phone)) {
                    found = candidate;
                    break;
                }
            }
            if (found == null) {
                Iterator contactIterator = ApiClient.loadContacts(this).iterator();
                while (contactIterator.hasNext()) {
                    UserProfile candidate = (UserProfile) contactIterator.next();
                    if (candidate != null && tel.equals(candidate.phone)) {
                        found = candidate;
                        break;
                    }
                }
            }
            // Falls back to a profile holding only the phone so the header still has a user to
            // bind.
            if (found == null) {
                found = new UserProfile();
                found.phone = this.userTel;
            }
            this.userProfile = found;
            this.momentsAdapter.user = this.userProfile;
            this.momentsAdapter.notifyItemChanged(0);
            updateActionButtons();
            // Asks the server for this one user, with a callback of kind 1.
            ApiClient.fetchUsers(Collections.singletonList(this.userTel), new UserDetailItemCallback(this, 1));
        } else {
            // finish does not return from the method; the checks below and in loadMoments still
            // see the empty phone.
            finish();
        }
        profile = this.accountStore.loadProfile();
        if (profile != null && !TextUtils.isEmpty(this.userTel)) {
            ArrayList loadLocalUsers = ApiClient.loadLocalUsers(this);
            // Contact status comes from the local users list, before fetchFriends gets that same
            // list.
            this.isInContacts = containsUser(this.userTel, loadLocalUsers);
            updateActionButtons();
            ApiClient.fetchFriends(profile.phone, new AsyncTaskHandler(this, loadLocalUsers, 22));
        }
        // Each resume reloads the moments list from offset 0.
        loadMoments(true);
    }

    public final void updateActionButtons() {
        UserProfile profile = this.accountStore.loadProfile();
        // When the signed-in phone equals userTel, the page shows the user's own profile and both
        // buttons are hidden; in every other case, including no sign-in, they are shown.
        if (profile == null || profile.phone == null || !profile.phone.equals(this.userTel)) {
            this.actionButton.setVisibility(View.VISIBLE);
            if (this.reportButton != null) {
                this.reportButton.setVisibility(View.VISIBLE);
            }
            if (this.isInContacts) {
                this.actionButton.setText(R.string.user_detail_action_message);
            } else {
                this.actionButton.setText(R.string.user_detail_action_add);
            }
            this.actionButton.setEnabled(true);
            return;
        }
        this.actionButton.setVisibility(View.GONE);
        if (this.reportButton != null) {
            this.reportButton.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the spinner also hides the empty view; hiding the spinner leaves the empty view as
     * it is.
     */
    public final void setLoadingVisible(boolean visible) {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (visible && this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
