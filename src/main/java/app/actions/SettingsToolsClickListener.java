/*
 * Handles the buttons on the tools settings screen, chosen by the action number. The buttons
 * re-probe the server version, export the message database, confirm an import, or export the log
 * file. Both exports copy a file into the cache directory and share it through a FileProvider URI
 * in a send chooser. They show a toast when there is nothing to share or the chooser fails to
 * start.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.SettingsToolsActivity;

import api.ApiClient;
import app.font.request.DialogWrapper;
import app.message.DatabaseHelper;
import app.message.MessageStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SettingsToolsClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsToolsActivity activity;

    @Override
    public final void onClick(View view) {
        // Shared by the database export and the log export; it stays null unless a copy succeeds,
        // which leads to the empty toast.
        File backup = null;
        SettingsToolsActivity activity = this.activity;
        switch (action) {
            case 0:
                // Clears the shared versionProbed flag before asking ApiClient for a new probe.
                ApiClient.versionProbed = false;
                ApiClient.probeServerVersion(activity);
                return;
            case 1: {
                MessageStore store = new MessageStore(activity);
                // The database path comes from the store's context and database name. The helper
                // is closed before the file is copied.
                File databaseFile = ((Context) store.context).getDatabasePath((String) store.dbName);
                ((DatabaseHelper) store.dbHelper).close();
                // A missing or zero-length database counts as nothing to export and leads to
                // settings_export_chat_empty.
                if (databaseFile != null && databaseFile.exists() && databaseFile.length() != 0L) {
                    // The timestamp uses the pattern year, month, day, underscore, hour, minute,
                    // second, with US locale digits. It sits between the backup prefix and the .db
                    // suffix, so each export gets its own name.
                    String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    File copy = new File(activity.getCacheDir(),
                            android.support.v4.app.ScreenHelpers.join("oldchat_messages_backup_", timestamp, ".db"));
                    if (ApiClient.copyFile(activity, databaseFile, copy)) {
                        backup = copy;
                    }
                }

                int message;
                if (backup != null && backup.exists()) {
                    // The authority is the package name plus .fileprovider, and must match a
                    // provider the app declares, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", backup);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("application/octet-stream");
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.addFlags(1);
                    // Set before starting the chooser, so an exception from startActivity falls
                    // through to the failure toast.
                    message = R.string.settings_export_chat_failed;
                    try {
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.settings_export_chat)));
                        return;
                    } catch (Exception e) {
                    }
                } else {
                    message = R.string.settings_export_chat_empty;
                }

                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                DialogWrapper dialog = new DialogWrapper(activity);
                dialog.setTitle(R.string.settings_import_chat);
                dialog.setMessage(R.string.settings_import_chat_confirm);
                // Nothing is imported until OK is pressed; the work is handed to
                // ActionDialogClickListener with action 4.
                dialog.setPositiveButton(android.R.string.ok, new ActionDialogClickListener(4, activity));
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.show();
                return;
            }
            default: {
                // Creates the logs directory when missing; an absent log file still ends in
                // settings_export_logs_empty.
                File logDir = new File(activity.getFilesDir(), "logs");
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }

                File logFile = new File(logDir, "oldchat.log");
                if (logFile.exists()) {
                    File exportFile = new File(activity.getCacheDir(), "oldchat_log_export.txt");
                    try {
                        // Try-with-resources closes both streams even if reading or writing
                        // throws.
                        try (InputStream input = new FileInputStream(logFile);
                             OutputStream output = new FileOutputStream(exportFile)) {
                            // Copies in 4096-byte chunks until read returns -1. Each write uses
                            // only the byte count actually read.
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = input.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                            output.flush();
                        }
                        // Set only after the copy finished without throwing, so a partial copy is
                        // never shared.
                        backup = exportFile;
                    } catch (Exception e) {
                        // a failed copy leaves nothing to share
                    }
                }

                int message;
                if (backup != null && backup.exists()) {
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", backup);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.addFlags(1);
                    // As in the database export, this text shows only if the chooser fails to
                    // start.
                    message = R.string.settings_export_logs_failed;
                    try {
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.settings_export_logs)));
                        return;
                    } catch (Exception e) {
                    }
                } else {
                    message = R.string.settings_export_logs_empty;
                }

                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    public SettingsToolsClickListener(SettingsToolsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
