/*
 * Shows the signed-in user's coin count and asks for a fresh profile each time the screen resumes.
 * onCreate fills the balance from the locally stored profile, showing 0 when there is none, and
 * onResume passes a new ActionDispatcher built with 27 and this activity to fetchUserProfile.
 * accountStore and balanceView are also reachable as session and coinsView.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import api.ApiClient;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;
import app.chat.model.UserProfile;

import com.lanvonia.oldchat.re.R;

public class WalletActivity extends BaseActivity {
    /**
     * Loads the signed-in user's profile for both onCreate and onResume.
     */
    public ActionDispatcher accountStore;
    public TextView balanceView;
    /** The same objects as accountStore and balanceView. */
    public ActionDispatcher session;
    public TextView coinsView;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wallet);
        setSupportActionBar((Toolbar) findViewById(R.id.wallet_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.wallet_title);
        }
        balanceView = (TextView) findViewById(R.id.wallet_balance_value);
        accountStore = new ActionDispatcher(this);
        session = accountStore;
        coinsView = balanceView;
        UserProfile profile = accountStore.loadProfile();
        if (balanceView != null) {
            // Shows 0 when no profile is stored; a null view is skipped.
            balanceView.setText(String.valueOf(profile == null ? 0 : profile.coins));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        UserProfile profile = accountStore.loadProfile();
        // With no stored profile, no request is made and the balance keeps its onCreate value.
        if (profile != null) {
            ApiClient.fetchUserProfile(profile.phone, new ActionDispatcher(27, this));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled here; other items go to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
