/*
 * Shows the moments feed in a screen whose toolbar Up arrow closes it. The feed itself is a
 * MomentsFragment, added to moments_container only when the activity is first created.
 */
package com.lanvonia.oldchat.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.actions.MomentsFragment;
import app.oldchat.callbacks.BaseActivity;

import com.lanvonia.oldchat.re.R;

/**
 * Hosts the moments feed (MomentsFragment).
 */
public class MomentsActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments);
        setSupportActionBar((Toolbar) findViewById(R.id.moments_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.moments_title);
        }
        // After a recreate the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Adding the fragment on every create would stack a second feed over the restored one.
            getSupportFragmentManager().beginTransaction().add(R.id.moments_container, new MomentsFragment()).commit();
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
