/*
 * Item-click listener for the download list that opens a two-item open/delete dialog for the
 * tapped file, handled by DownloadFileDialogListener in mode 0.
 */
package app.actions;

import android.view.View;
import android.widget.AdapterView;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.SettingsDownloadActivity;

import java.io.File;

import app.font.request.DialogWrapper;

public final class DownloadItemClickListener implements AdapterView.OnItemClickListener {
    public final SettingsDownloadActivity activity;

    public DownloadItemClickListener(SettingsDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SettingsDownloadActivity activity = this.activity;
        File file = activity.getFileAt(position);
        // If the position has no file, no dialog is shown.
        if (file == null) {
            return;
        }
        DialogWrapper dialog = new DialogWrapper(activity);
        // The item order, open then delete, must match the which values 0 and 1 checked in
        // DownloadFileDialogListener.
        dialog.setItems(new CharSequence[]{activity.getString(R.string.settings_download_open), activity.getString(R.string.settings_download_delete)}, new DownloadFileDialogListener(activity, file, 0));
        dialog.show();
    }
}
