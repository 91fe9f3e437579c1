package com.lanvonia.oldchat.ui;

import android.arch.lifecycle.AsyncTaskHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.actions.SettingsToolsClickListener;
import api.ApiClient;
import app.oldchat.callbacks.BaseActivity;
import app.emoji.images.LogHelper;
import app.message.DatabaseHelper;
import app.message.MessageStore;

import com.lanvonia.oldchat.re.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tools settings: update check, chat export and import, and log export. Each is handled by
 * SettingsToolsClickListener through the index given here.
 */
public class SettingsToolsActivity extends BaseActivity {

    public static final int defaultCode = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_tools);
        setToolbar((Toolbar) findViewById(R.id.settings_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_tools_title);
        }
        View findViewById = findViewById(R.id.settings_check_update);
        View findViewById2 = findViewById(R.id.settings_export_chat);
        View findViewById3 = findViewById(R.id.settings_import_chat);
        View findViewById4 = findViewById(R.id.settings_export_logs);
        findViewById.setOnClickListener(new SettingsToolsClickListener(this, 0));
        findViewById2.setOnClickListener(new SettingsToolsClickListener(this, 1));
        findViewById3.setOnClickListener(new SettingsToolsClickListener(this, 2));
        findViewById4.setOnClickListener(new SettingsToolsClickListener(this, 3));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        boolean z;
        super.onActivityResult(i, i2, intent);
        // Only handles request 6001 when the result is RESULT_OK (-1) and carries an Intent. The
        // chosen file's Uri is read from it.
        if (i != 6001 || i2 != -1 || intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            // The picked file is first copied to a fixed temp file in the cache directory. Any
            // copy left from an earlier import is removed so old bytes can't be mixed in.
            File file = new File(getCacheDir(), "oldchat_import_tmp.db");
            if (file.exists()) {
                file.delete();
            }
            boolean z3;
            try (InputStream openInputStream = getContentResolver().openInputStream(data);
                 OutputStream fileOutputStream = new FileOutputStream(file)) {
                // The resolver may return no stream. That counts as a failed copy, not an empty
                // file.
                if (openInputStream == null) {
                    z3 = false;
                } else {
                    byte[] bArr = new byte[4096];
                    while (true) {
                        int read = openInputStream.read(bArr);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(bArr, 0, read);
                    }
                    fileOutputStream.flush();
                    z3 = true;
                }
            } catch (Exception e) {
                LogHelper.log(this, "ChatHistoryBackup", "copy uri failed", e);
                z3 = false;
            }
            // A failed copy or a zero-length file ends the import here and removes the temp file.
            if (!z3) {
                if (file.exists()) {
                    file.delete();
                }
                z = false;
            } else if (file.length() == 0) {
                file.delete();
                z = false;
            } else {
                // The imported file must contain a messages table
                Cursor cursor = null;
                SQLiteDatabase openDatabase = null;
                try {
                    // The temp file is opened read-only so that checking it can't change it.
                    openDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    cursor = openDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"messages"});
                    z = cursor.moveToFirst();
                } catch (Exception e2) {
                    LogHelper.log(this, "ChatHistoryBackup", "validate db failed", e2);
                    z = false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (openDatabase != null) {
                        openDatabase.close();
                    }
                }
                if (!z) {
                    file.delete();
                } else {
                    MessageStore messageStore = new MessageStore(this);
                    // The store is only used to find the live database path. Its helper is closed
                    // before that file is written or opened directly below.
                    File databasePath = ((Context) messageStore.context).getDatabasePath((String) messageStore.dbName);
                    ((DatabaseHelper) messageStore.dbHelper).close();
                    if (databasePath == null) {
                        z = false;
                    } else {
                        AsyncTaskHandler createCipher = AsyncTaskHandler.createCipher(this);
                        File parentFile = databasePath.getParentFile();
                        // A missing parent directory is created. If that fails, the import fails.
                        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                            z = false;
                        } else if (!databasePath.exists() || databasePath.length() == 0) {
                            // No existing history: take the imported file as it is
                            z = ApiClient.copyDatabaseFile(this, file, databasePath);
                        } else {
                            SQLiteDatabase sQLiteDatabase = null;
                            Cursor cursor2 = null;
                            SQLiteDatabase openDatabase2 = null;
                            // Merge path: rows from the imported file are appended to the existing
                            // history inside one transaction. Any exception skips
                            // setTransactionSuccessful, so endTransaction rolls back every insert
                            // from this import.
                            try {
                                sQLiteDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                                openDatabase2 = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                                // Rows are read oldest id first, so merged rows keep their
                                // original relative order.
                                cursor2 = sQLiteDatabase.query("messages", null, null, null, null, null, "id ASC");
                                openDatabase2.beginTransaction();
                                while (cursor2.moveToNext()) {
                                    String encryptField = ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "conversation_id", ""));
                                    // A row whose encrypted conversation_id comes back empty is
                                    // dropped.
                                    if (encryptField.length() != 0) {
                                        long longColumn = ApiClient.getLongColumn(cursor2, "server_id");
                                        // Skip messages that are already stored
                                        if (longColumn > 0) {
                                            if (ApiClient.existsServerId(openDatabase2, longColumn)) {
                                                continue;
                                            }
                                        } else if (ApiClient.existsByContent(openDatabase2, cursor2, createCipher)) {
                                            continue;
                                        }
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("conversation_id", encryptField);
                                        contentValues.put("server_id", Long.valueOf(longColumn));
                                        contentValues.put("conversation_name", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "conversation_name", "")));
                                        contentValues.put("sender_tel", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "sender_tel", "")));
                                        contentValues.put("sender_name", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "sender_name", "")));
                                        contentValues.put("sender_head_url", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "sender_head_url", "")));
                                        // Missing columns fall back to "text" for message_type, 0
                                        // for the group and outgoing flags, and 1 for is_read and
                                        // send_state.
                                        contentValues.put("message_type", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "message_type", "text")));
                                        contentValues.put("media_url", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "media_url", "")));
                                        contentValues.put("content", ApiClient.encryptField(createCipher, ApiClient.getStringColumn(cursor2, "content", "")));
                                        contentValues.put("timestamp", Long.valueOf(ApiClient.getLongColumn(cursor2, "timestamp")));
                                        contentValues.put("is_group", Integer.valueOf(ApiClient.getIntColumn(0, cursor2, "is_group")));
                                        contentValues.put("is_outgoing", Integer.valueOf(ApiClient.getIntColumn(0, cursor2, "is_outgoing")));
                                        contentValues.put("is_read", Integer.valueOf(ApiClient.getIntColumn(1, cursor2, "is_read")));
                                        contentValues.put("send_state", Integer.valueOf(ApiClient.getIntColumn(1, cursor2, "send_state")));
                                        openDatabase2.insert("messages", null, contentValues);
                                    }
                                }
                                openDatabase2.setTransactionSuccessful();
                                z = true;
                            } catch (Exception e22) {
                                LogHelper.log(this, "ChatHistoryBackup", "merge db failed", e22);
                                z = false;
                            } finally {
                                if (cursor2 != null) {
                                    cursor2.close();
                                }
                                if (sQLiteDatabase != null) {
                                    sQLiteDatabase.close();
                                }
                                if (openDatabase2 != null) {
                                    // endTransaction throws if the failure happened before
                                    // beginTransaction. The error is ignored so that close still
                                    // runs.
                                    try {
                                        openDatabase2.endTransaction();
                                    } catch (Exception e5) {
                                    }
                                    openDatabase2.close();
                                }
                            }
                        }
                    }
                    // The temp file is removed whether the copy or merge succeeded or not.
                    file.delete();
                }
            }
        } else {
            z = false;
        }
        // One toast reports the result of every path above, including a missing Uri.
        Toast.makeText(this, z ? R.string.settings_import_chat_success : R.string.settings_import_chat_failed, 0).show();
    }
}
