/*
 * Shows how many rows the messages table holds and how large the database file is, and hooks a
 * clear-cache row to an ActivityClickListener. onCreate opens a MessageStore, fills the info text
 * once through updateCacheInfo, and onDestroy closes that store's helper. The toolbar's up arrow
 * finishes the activity.
 */
package com.lanvonia.oldchat.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.actions.ActivityClickListener;
import app.oldchat.callbacks.BaseActivity;
import app.message.DatabaseHelper;
import app.message.MessageStore;

import com.lanvonia.oldchat.re.R;

import java.util.Locale;

public class SettingsStorageActivity extends BaseActivity {
    public static final int defaultCode = 0;
    public TextView cacheInfoView;
    /**
     * Created in onCreate and read by updateCacheInfo; its helper is closed in onDestroy.
     */
    public MessageStore cacheDatabase;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_storage);
        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_storage_title);
        }
        this.cacheInfoView = (TextView) findViewById(R.id.settings_cache_info);
        View clearCacheItem = findViewById(R.id.settings_clear_cache);
        this.cacheDatabase = new MessageStore(this);
        updateCacheInfo();
        clearCacheItem.setOnClickListener(new ActivityClickListener(10, this));
    }

    // Shows the stored message count and the size of the database file.
    public final void updateCacheInfo() {
        // Both fields are set in onCreate, so this guard only matters if the method runs before or
        // outside that setup.
        if (this.cacheInfoView != null && this.cacheDatabase != null) {
            // COUNT(*) always yields one row; if moveToFirst still fails, the count stays 0.
            Cursor cursor = ((DatabaseHelper) this.cacheDatabase.dbHelper).getReadableDatabase().rawQuery("SELECT COUNT(*) AS total FROM messages", null);
            int messageCount = 0;
            try {
                if (cursor.moveToFirst()) {
                    messageCount = cursor.getInt(cursor.getColumnIndexOrThrow("total"));
                }
            } finally {
                // Closed in finally so the cursor is released even when getColumnIndexOrThrow
                // throws.
                cursor.close();
            }
            // File.length gives 0 for a database file that does not exist yet.
            long length = ((Context) this.cacheDatabase.context).getDatabasePath((String) this.cacheDatabase.dbName).length();
            // Below 1024 the size is shown in plain bytes, otherwise in KB or MB with one decimal:
            // 500 gives "500B", 1536 gives 1.5 and "1.5KB", and 3145728 gives 3072 KB, which is
            // 1024 or more, so it becomes "3.0MB".
            String sizeText = length < 1024 ? length + "B" : length / 1024.0d < 1024.0d ? String.format(Locale.CHINA, "%.1fKB", length / 1024.0d) : String.format(Locale.CHINA, "%.1fMB", (length / 1024.0d) / 1024.0d);
            this.cacheInfoView.setText(getString(R.string.settings_cache_info, messageCount, sizeText));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.cacheDatabase != null) {
            ((DatabaseHelper) this.cacheDatabase.dbHelper).close();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled here; every other item goes to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
