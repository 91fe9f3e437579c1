/*
 * Shows one red packet's details. onCreate binds the header views and the claim list with its
 * adapter, then reads the packet id from the launching intent. onResume asks the server for that
 * packet each time the screen comes to the front. Callers open it through start, which puts the id
 * under the packet_id extra that onCreate reads. An empty id closes the screen on resume, and a
 * missing stored profile skips the request.
 */
package com.lanvonia.oldchat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ScreenHelpers;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.RedPacketClaimAdapter;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;

import com.lanvonia.oldchat.re.R;

import api.ApiClient;

public class RedPacketDetailActivity extends BaseActivity {

    /**
     * Created in onCreate from this activity. onResume loads the stored profile through it, and
     * that profile's phone goes into the request.
     */
    public ActionDispatcher accountHelper;
    public RedPacketClaimAdapter adapter;
    /**
     * Read from the packet_id extra; a null or empty value makes onResume finish the activity.
     */
    public String packetId;

    public TextView nameView;
    public TextView statusView;
    public ImageView imageView;
    /** The same views as nameView and imageView. */
    public TextView titleView;
    public ImageView coverView;

    public TextView totalAmountView;
    public TextView totalCountView;
    public TextView claimedAmountView;
    public TextView claimedCountView;
    public TextView emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.red_packet_detail_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.red_packet_detail_title);
        }

        nameView = (TextView) findViewById(R.id.red_packet_detail_name);
        statusView = (TextView) findViewById(R.id.red_packet_detail_status);
        imageView = (ImageView) findViewById(R.id.red_packet_detail_image);
        titleView = nameView;
        coverView = imageView;

        totalAmountView = (TextView) findViewById(R.id.red_packet_detail_total_amount);
        totalCountView = (TextView) findViewById(R.id.red_packet_detail_total_count);
        claimedAmountView = (TextView) findViewById(R.id.red_packet_detail_claimed_amount);
        claimedCountView = (TextView) findViewById(R.id.red_packet_detail_claimed_count);
        emptyView = (TextView) findViewById(R.id.red_packet_detail_empty);

        RecyclerView listView = (RecyclerView) findViewById(R.id.red_packet_detail_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself when claims change.
        listView.setHasFixedSize(true);
        adapter = new RedPacketClaimAdapter();
        listView.setAdapter(adapter);

        accountHelper = new ActionDispatcher(this);
        packetId = getIntent().getStringExtra("packet_id");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The id check runs on every resume rather than in onCreate, so an intent without
        // packet_id closes the screen the first time it would show.
        if (TextUtils.isEmpty(packetId)) {
            finish();
            return;
        }
        UserProfile info = accountHelper.loadProfile();
        // With no stored profile there is no phone to send, so the screen stays open but requests
        // nothing.
        if (info == null || TextUtils.isEmpty(packetId)) {
            return;
        }
        // Sends packet_id and the stored phone as user_tel. Because this runs in onResume, the
        // request repeats each time the user returns to the screen, not only on the first show.
        ApiClient.post("red_packet/detail", ScreenHelpers.params("packet_id", packetId, "user_tel", info.phone),
                new CompositeHelper(25), new ActionDispatcher(24, this));
    }

    /**
     * Does nothing for a null activity or an empty id, so a screen opened this way always carries
     * a non-empty packet_id extra.
     */
    public static void start(ChatActivity activity, String packetId) {
        if (activity == null || TextUtils.isEmpty(packetId)) {
            return;
        }
        Intent intent = new Intent(activity, RedPacketDetailActivity.class);
        intent.putExtra("packet_id", packetId);
        activity.startActivity(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
