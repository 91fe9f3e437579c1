/*
 * Keeps a list of downloaded files in step with disk. loadFiles checks read permission, asks for
 * it at most once, lists the folder and notifies the adapter. onCreate, onResume and a granted
 * permission result all call it. On API 33 and up, any one of three media read permissions is
 * enough; on 23 to 32, READ_EXTERNAL_STORAGE is needed; below 23, no check is made. Row clicks go
 * to DownloadItemClickListener, and getFileAt gives bounds-checked access to the list.
 */
package com.lanvonia.oldchat.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.actions.DownloadFileAdapter;
import app.actions.DownloadItemClickListener;
import app.oldchat.callbacks.BaseActivity;
import common.SortComparator;

import com.lanvonia.oldchat.re.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files in the "oldchat" folder under the public Downloads directory, sorted with
 * SortComparator(3).
 */
public class SettingsDownloadActivity extends BaseActivity {
    public static final int defaultCode = 0;

    public ListView listView;
    public DownloadFileAdapter fileAdapter;
    /**
     * Final and refilled in place by loadFiles; getFileAt reads positions from this same list.
     */
    public final ArrayList<File> files = new ArrayList<>();
    /** Set once this screen has asked for the storage permission. */
    public boolean permissionAsked;

    /**
     * Rebuilds the file list from disk. It runs on create, on every resume, and after request 6201
     * is granted.
     */
    public final void loadFiles() {
        boolean hasPermission = true;
        // Runtime permissions start at API 23. Below that, hasPermission stays true and the folder
        // is read directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 33) {
                // The request is sent only when none of the three media permissions is granted, so
                // any single granted one counts as access.
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_VIDEO") != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, "android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    // 6201 must match the code handled in onRequestPermissionsResult. The screen
                    // asks once, so a resume or a refusal does not ask again.
                    if (!permissionAsked) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                "android.permission.READ_MEDIA_IMAGES",
                                "android.permission.READ_MEDIA_VIDEO",
                                "android.permission.READ_MEDIA_AUDIO"}, 6201);
                    }
                    permissionAsked = true;
                    hasPermission = false;
                }
            } else if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                if (!permissionAsked) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE"}, 6201);
                }
                permissionAsked = true;
                hasPermission = false;
            }
        }
        // The list is cleared before the permission result is applied, so a screen that has lost
        // permission shows no stale files.
        files.clear();
        // Without permission the list stays empty until the request is answered
        if (!hasPermission) {
            if (fileAdapter != null) {
                fileAdapter.notifyDataSetChanged();
            }
            return;
        }
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File targetDir = new File(downloadsDir, "oldchat");
            if (!targetDir.exists()) {
                // mkdirs can fail, so the second exists check falls back to an empty list instead
                // of listing a missing folder.
                targetDir.mkdirs();
            }
            ArrayList<File> list;
            if (!targetDir.exists()) {
                list = new ArrayList<>();
            } else {
                File[] dirFiles = targetDir.listFiles();
                // listFiles returns null on an I/O error or for a non-directory, and that case is
                // treated like an empty folder.
                if (dirFiles == null || dirFiles.length == 0) {
                    list = new ArrayList<>();
                } else {
                    Arrays.sort(dirFiles, new SortComparator(3));
                    list = new ArrayList<>(Arrays.asList(dirFiles));
                }
            }
            files.addAll(list);
        } catch (SecurityException ignored) {
            // files was cleared above and addAll runs only after the folder is read, so after this
            // exception the list is empty.
            Toast.makeText(this, R.string.message_save_need_permission, Toast.LENGTH_SHORT).show();
        }
        // Notified even after an exception, so the list view redraws with whatever files now
        // holds.
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_download);

        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_download_title);
        }

        listView = (ListView) findViewById(R.id.settings_download_list);
        TextView emptyView = (TextView) findViewById(R.id.settings_download_empty);
        // The adapter and click listener exist only when the layout has the list view, which is
        // why loadFiles checks fileAdapter for null.
        if (listView != null) {
            listView.setEmptyView(emptyView);
            fileAdapter = new DownloadFileAdapter(this);
            listView.setAdapter(fileAdapter);
            listView.setOnItemClickListener(new DownloadItemClickListener(this));
        }
        loadFiles();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant reloads; loadFiles does not ask again.
        boolean granted = false;
        for (int result : grantResults) {
            // OR-ing the results means one grant among the three is enough. For example, images
            // granted with video and audio denied gives true.
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == 6201 && granted) {
            loadFiles();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads from disk each time the screen returns, which picks up files added while it was
        // in the background.
        loadFiles();
    }

    /**
     * Returns null for positions outside 0 to size minus 1 instead of throwing; with three files,
     * position 3 gives null.
     */
    public final File getFileAt(int position) {
        if (position < 0 || position >= files.size()) {
            return null;
        }
        return files.get(position);
    }
}
