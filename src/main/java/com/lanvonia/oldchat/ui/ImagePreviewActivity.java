/*
 * Opens a full-screen zoomable view of the image at a given url. start and launch put the url in
 * the EXTRA_URL extra; onCreate reads it back and hands it to ImageUtils. Taps on the view go to
 * an IndexedCallbackHolder built with this activity and index 0.
 */
package com.lanvonia.oldchat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.actions.IndexedCallbackHolder;
import app.emoji.images.ImageUtils;
import app.oldchat.callbacks.BaseActivity;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.widget.ZoomImageView;

/**
 * Shows one image full screen; pinch or double tap zooms, a single tap closes the screen.
 */
public class ImagePreviewActivity extends BaseActivity {
    /**
     * Key shared by start and onCreate; both must use it for the url to arrive.
     */
    public static final String EXTRA_URL = "image_url";
    public ZoomImageView imageView;

    public static void start(Context context, String url) {
        // An empty url has nothing to show.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    /** The same as start. */
    public static void launch(Context context, String url) {
        start(context, url);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        imageView = (ZoomImageView) findViewById(R.id.image_preview_image);
        // Set before the image is requested, so a tap is handled even while loading.
        imageView.tapCallback = new IndexedCallbackHolder(this, 0);
        ImageUtils.displayImage(imageView, getIntent().getStringExtra(EXTRA_URL));
    }
}
