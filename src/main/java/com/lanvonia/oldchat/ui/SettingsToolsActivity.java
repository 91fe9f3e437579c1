/*
 * Lists four tool rows, each wired to a SettingsToolsClickListener with its own index, and imports
 * a chosen SQLite file as chat history when request 6001 returns. The import copies the picked URI
 * into a temporary cache file, checks that it opens read-only and has a messages table, then
 * either copies it as a whole when the local database is missing or empty, or merges its rows into
 * the existing database in one transaction. During the merge, text columns pass through
 * encryptField with a cipher and already stored messages are skipped. Once created, the temporary
 * file is deleted on each outcome, and a toast reports success or failure.
 */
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

public class SettingsToolsActivity extends BaseActivity {

    public static final int defaultCode = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings_tools);
        setSupportActionBar((Toolbar) findViewById(R.id.settings_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_tools_title);
        }
        View checkUpdateItem = findViewById(R.id.settings_check_update);
        View exportChatItem = findViewById(R.id.settings_export_chat);
        View importChatItem = findViewById(R.id.settings_import_chat);
        View exportLogsItem = findViewById(R.id.settings_export_logs);
        // The second argument, 0 to 3, is the only thing that tells the four rows apart inside the
        // shared listener class.
        checkUpdateItem.setOnClickListener(new SettingsToolsClickListener(this, 0));
        exportChatItem.setOnClickListener(new SettingsToolsClickListener(this, 1));
        importChatItem.setOnClickListener(new SettingsToolsClickListener(this, 2));
        exportLogsItem.setOnClickListener(new SettingsToolsClickListener(this, 3));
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
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean imported;
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a missing result intent; none of
        // these produces a toast.
        if (requestCode != 6001 || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri != null) {
            // A fixed name under the cache directory, so a leftover copy from an earlier import is
            // removed before writing.
            File file = new File(getCacheDir(), "oldchat_import_tmp.db");
            if (file.exists()) {
                file.delete();
            }
            boolean copied;
            // Both streams are closed by try-with-resources; openInputStream can return null,
            // which is treated as a failed copy instead of throwing.
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(file)) {
                if (input == null) {
                    copied = false;
                } else {
                    // Copies in 4096-byte chunks until read returns -1, writing only the count
                    // actually read.
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                    output.flush();
                    copied = true;
                }
            } catch (Exception e) {
                LogHelper.log(this, "ChatHistoryBackup", "copy uri failed", e);
                copied = false;
            }
            if (!copied) {
                if (file.exists()) {
                    file.delete();
                }
                imported = false;
            } else if (file.length() == 0) {
                file.delete();
                imported = false;
            } else {
                // The imported file must contain a messages table
                Cursor cursor = null;
                SQLiteDatabase importedDb = null;
                try {
                    // Opened read-only so validation cannot change the file; a file that is not
                    // SQLite makes openDatabase throw, which ends in the catch with imported
                    // false.
                    importedDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    cursor = importedDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"messages"});
                    // True only when sqlite_master lists a table named messages.
                    imported = cursor.moveToFirst();
                } catch (Exception e2) {
                    LogHelper.log(this, "ChatHistoryBackup", "validate db failed", e2);
                    imported = false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (importedDb != null) {
                        importedDb.close();
                    }
                }
                if (!imported) {
                    file.delete();
                } else {
                    // The store is used only to locate the app's database file, and its helper is
                    // closed before that file is replaced or opened directly below.
                    MessageStore messageStore = new MessageStore(this);
                    File databasePath = ((Context) messageStore.context).getDatabasePath((String) messageStore.dbName);
                    ((DatabaseHelper) messageStore.dbHelper).close();
                    if (databasePath == null) {
                        imported = false;
                    } else {
                        // The same cipher is passed to every encryptField and existsByContent call
                        // in the merge.
                        AsyncTaskHandler cipher = AsyncTaskHandler.createCipher(this);
                        File parentFile = databasePath.getParentFile();
                        // A missing parent directory that cannot be created fails the import.
                        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                            imported = false;
                        } else if (!databasePath.exists() || databasePath.length() == 0) {
                            // No existing history: take the imported file as it is
                            imported = ApiClient.copyDatabaseFile(this, file, databasePath);
                        } else {
                            SQLiteDatabase sourceDb = null;
                            Cursor rows = null;
                            SQLiteDatabase targetDb = null;
                            try {
                                // Source and target are opened directly, not through the helper;
                                // the target needs write access for the inserts.
                                sourceDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                                targetDb = SQLiteDatabase.openDatabase(databasePath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                                // All columns, ordered by id ascending, so rows are inserted in
                                // the source's id order.
                                rows = sourceDb.query("messages", null, null, null, null, null, "id ASC");
                                // All inserts commit together, and only if
                                // setTransactionSuccessful is reached.
                                targetDb.beginTransaction();
                                while (rows.moveToNext()) {
                                    // The value checked and stored is the one returned by
                                    // encryptField; when it is empty, the row is skipped.
                                    String conversationId = ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "conversation_id", ""));
                                    if (conversationId.length() != 0) {
                                        // A server_id above 0 is matched by id; otherwise the row
                                        // is matched by content through existsByContent.
                                        long serverId = ApiClient.getLongColumn(rows, "server_id");
                                        // Skip messages that are already stored
                                        if (serverId > 0) {
                                            if (ApiClient.existsServerId(targetDb, serverId)) {
                                                continue;
                                            }
                                        } else if (ApiClient.existsByContent(targetDb, rows, cipher)) {
                                            continue;
                                        }
                                        // Each column is read through an ApiClient helper with a
                                        // literal beside its name, such as "text" for message_type
                                        // and 1 for is_read and send_state; server_id and
                                        // timestamp are stored as read, and every other text
                                        // column goes through encryptField.
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("conversation_id", conversationId);
                                        contentValues.put("server_id", Long.valueOf(serverId));
                                        contentValues.put("conversation_name", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "conversation_name", "")));
                                        contentValues.put("sender_tel", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "sender_tel", "")));
                                        contentValues.put("sender_name", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "sender_name", "")));
                                        contentValues.put("sender_head_url", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "sender_head_url", "")));
                                        contentValues.put("message_type", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "message_type", "text")));
                                        contentValues.put("media_url", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "media_url", "")));
                                        contentValues.put("content", ApiClient.encryptField(cipher, ApiClient.getStringColumn(rows, "content", "")));
                                        contentValues.put("timestamp", Long.valueOf(ApiClient.getLongColumn(rows, "timestamp")));
                                        contentValues.put("is_group", Integer.valueOf(ApiClient.getIntColumn(0, rows, "is_group")));
                                        contentValues.put("is_outgoing", Integer.valueOf(ApiClient.getIntColumn(0, rows, "is_outgoing")));
                                        contentValues.put("is_read", Integer.valueOf(ApiClient.getIntColumn(1, rows, "is_read")));
                                        contentValues.put("send_state", Integer.valueOf(ApiClient.getIntColumn(1, rows, "send_state")));
                                        // SQLiteDatabase.insert returns -1 on a failed row without
                                        // throwing, so one bad row does not stop the merge.
                                        targetDb.insert("messages", null, contentValues);
                                    }
                                }
                                // Reached only after every row is processed; an exception before
                                // this leaves the transaction unmarked, so endTransaction rolls it
                                // back.
                                targetDb.setTransactionSuccessful();
                                imported = true;
                            } catch (Exception e3) {
                                LogHelper.log(this, "ChatHistoryBackup", "merge db failed", e3);
                                imported = false;
                            } finally {
                                if (rows != null) {
                                    rows.close();
                                }
                                if (sourceDb != null) {
                                    sourceDb.close();
                                }
                                if (targetDb != null) {
                                    try {
                                        // Wrapped on its own so a failure in endTransaction still
                                        // lets the target be closed.
                                        targetDb.endTransaction();
                                    } catch (Exception e5) {
                                    }
                                    targetDb.close();
                                }
                            }
                        }
                    }
                    // The temporary copy is removed after a validated import, whether the copy or
                    // the merge succeeded.
                    file.delete();
                }
            }
        } else {
            imported = false;
        }
        // The single point that reports the outcome for every path past the request-code check.
        Toast.makeText(this, imported ? R.string.settings_import_chat_success : R.string.settings_import_chat_failed, Toast.LENGTH_SHORT).show();
    }
}
