/*
 * Dialog listener for the download list; mode 0 handles the open/delete menu and any other mode
 * carries out a confirmed delete. Picking open resolves a MIME type from the file extension and
 * hands a content or file URI to a viewer. Picking delete shows a confirmation whose OK button
 * uses a second instance of this class in delete mode. After a delete attempt on an existing file,
 * the activity reloads its file list.
 */
package app.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.SettingsDownloadActivity;

import java.io.File;
import java.util.Locale;

import app.font.request.DialogWrapper;

public final class DownloadFileDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SettingsDownloadActivity activity;
    public final File file;

    public DownloadFileDialogListener(SettingsDownloadActivity activity, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsDownloadActivity activity = this.activity;
        File file = this.file;
        switch (this.mode) {
            default: {
                int message = R.string.settings_download_delete_failed;
                // A file that is null or already gone only shows the failure toast, and the list
                // is not reloaded.
                if (file != null && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        message = R.string.settings_download_delete_done;
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    // The list is reloaded even when delete() fails, so the view matches what is
                    // on disk.
                    activity.loadFiles();
                    break;
                }
                Toast.makeText(activity, R.string.settings_download_delete_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            case 0: {
                // which 0 and 1 follow the open and delete order of the menu built in
                // DownloadItemClickListener.
                if (which == 0) {
                    if (file == null || !file.exists()) {
                        Toast.makeText(activity, R.string.settings_download_open_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String name = file.getName();
                    // Char code 46 is '.'; a name with no dot, or one ending in a dot, keeps the
                    // generic octet-stream type. For example, "a.PDF" looks up "pdf".
                    int dot = name.lastIndexOf(46);
                    String type = "application/octet-stream";
                    if (dot >= 0 && dot < name.length() - 1) {
                        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
                        String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if (!TextUtils.isEmpty(mapped)) {
                            type = mapped;
                        }
                    }
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, type);
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the
                    // provider URI.
                    intent.addFlags(1);
                    try {
                        activity.startActivity(intent);
                    }
                    catch (Exception ignored) {
                        Toast.makeText(activity, R.string.settings_download_open_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                if (which != 1) break;
                DialogWrapper confirm = new DialogWrapper(activity);
                confirm.setMessage(R.string.settings_download_delete_confirm);
                // The confirmation's OK button uses delete mode with the same file; cancel only
                // closes the dialog.
                DialogInterface.OnClickListener deleteListener = new DownloadFileDialogListener(activity, file, 1);
                confirm.setPositiveButton(android.R.string.ok, deleteListener);
                confirm.setNegativeButton(android.R.string.cancel, null);
                confirm.show();
                break;
            }
        }
    }
}
