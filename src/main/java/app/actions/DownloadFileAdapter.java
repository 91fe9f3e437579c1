/*
 * ListView adapter that shows the activity's downloaded files. Count and items come from the
 * activity's files list and getFileAt, so the activity has to call notifyDataSetChanged after it
 * reloads them. Each row shows the file name, plus a line with a readable size and the
 * last-modified time.
 */
package app.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.SettingsDownloadActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DownloadFileAdapter extends BaseAdapter {
    public final SettingsDownloadActivity activity;

    public DownloadFileAdapter(SettingsDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.activity.files.size();
    }

    @Override
    public Object getItem(int position) {
        SettingsDownloadActivity activity = this.activity;
        return activity.getFileAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable across reloads.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsDownloadActivity activity = this.activity;
        // Recycled rows are reused; both text views are set on every call so that stale text never
        // remains.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_download_file, parent, false);
        }
        File file = activity.getFileAt(position);
        TextView nameTv = (TextView) convertView.findViewById(R.id.download_file_name);
        TextView infoTv = (TextView) convertView.findViewById(R.id.download_file_info);
        String info = "";
        if (file != null) {
            nameTv.setText(file.getName());
            long size = file.length();
            // Sizes under 1024 show as bytes, under 1024 KB as KB and otherwise as MB, with one
            // decimal. For example, 500 gives "500B", 2048 gives "2.0KB" and 3145728 gives
            // "3.0MB"; Locale.CHINA fixes the decimal point.
            String sizeText = (size < 1024L) ? (size + "B") : ((double) size / 1024.0 < 1024.0) ? String.format(Locale.CHINA, "%.1fKB", new Object[]{Double.valueOf((double) size / 1024.0)}) : String.format(Locale.CHINA, "%.1fMB", new Object[]{Double.valueOf((double) size / 1048576.0)});
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            info = sizeText + "  " + fmt.format(new Date(file.lastModified()));
        } else {
            // A null file leaves both the name and the info line empty.
            nameTv.setText("");
        }
        infoTv.setText(info);
        return convertView;
    }
}
