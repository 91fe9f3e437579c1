/*
 * Builds a moment from typed text and picked images. onActivityResult takes the picked Uris and
 * passes each to addImage, which keeps it once in selectedImages and adds a thumbnail to
 * imagesView in the same order. Posting is a chain driven by an index: uploadImageAt is called for
 * index 0, 1, 2 and so on with one shared list of finished URLs. When the index passes the last
 * image, submitMoment sends the user's phone, the text and the joined URLs to "moment/add". The
 * two buttons reach this activity through MomentComposeClickListener.
 */
package com.lanvonia.oldchat.ui;

import android.app.ProgressDialog;
import android.arch.lifecycle.AsyncTaskHandler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import api.ApiClient;
import app.actions.MomentComposeClickListener;
import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.font.request.TintHolder;
import app.oldchat.callbacks.BaseActivity;
import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes a moment with text and images. The images are uploaded one after another
 * (TintHolder mode 2), then the moment is posted with their URLs (AsyncTaskHandler 20).
 */
public class MomentComposeActivity extends BaseActivity {
    public static final int initialCount = 0;
    public ActionDispatcher session;
    public EditText contentInput;
    public LinearLayout imagesView;
    /** Uris of the picked images, in the order they are shown. */
    public final ArrayList selectedImages = new ArrayList();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_compose);
        setSupportActionBar((Toolbar) findViewById(R.id.moment_compose_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.moment_compose_title);
        }
        session = new ActionDispatcher(this);
        contentInput = (EditText) findViewById(R.id.moment_compose_content);
        imagesView = (LinearLayout) findViewById(R.id.moment_compose_images);
        // Both buttons use the same listener class and differ only in the int passed: 0 for the
        // add-image button and 1 for the post button.
        findViewById(R.id.moment_compose_add_image).setOnClickListener(new MomentComposeClickListener(this, 0));
        findViewById(R.id.moment_compose_post).setOnClickListener(new MomentComposeClickListener(this, 1));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 7001 is handled, and a cancelled pick or a missing Intent leaves the
        // picked list unchanged.
        if (requestCode != 7001 || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Several picked images come as ClipData, a single one as the data Uri.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                addImage(clip.getItemAt(i).getUri());
            }
        } else {
            addImage(data.getData());
        }
    }

    public final void addImage(Uri uri) {
        // A null Uri, or one already in the list (compared with equals), is ignored, so picking
        // the same image twice adds neither a second thumbnail nor a second upload.
        if (uri == null || selectedImages.contains(uri)) {
            return;
        }
        selectedImages.add(uri);
        // The thumbnail is a 72dp square converted to pixels; at density 2.0 that is 144 by 144
        // px.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        ImageView thumbnail = new ImageView(this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.space_xs);
        // The thumbnail is appended at the same time as the Uri, so the position of a view in
        // imagesView matches the index of its Uri in selectedImages.
        imagesView.addView(thumbnail, params);
        // The app's own loader reads file and content Uris and scales them to the thumbnail.
        ImageUtils.displayImage(thumbnail, uri.toString());
    }

    /** Uploads image index, or posts the moment once every image is uploaded. */
    public final void uploadImageAt(ProgressDialog dialog, UserProfile user, String content, int index, List doneUrls) {
        // With three images, calls for index 0, 1 and 2 upload and the call for index 3 submits;
        // with no images the very first call submits at once, with doneUrls as it was passed.
        if (index >= selectedImages.size()) {
            submitMoment(dialog, user, content, doneUrls);
            return;
        }
        ApiClient.uploadImage(this, (Uri) selectedImages.get(index), new TintHolder(index, dialog, user, this, content, doneUrls));
    }

    public final void submitMoment(ProgressDialog dialog, UserProfile user, String content, List imageUrls) {
        // A null content is sent as an empty string, and image_urls is left out of the request
        // entirely when no URL was collected.
        HashMap map = new HashMap();
        map.put("user_tel", user.phone);
        map.put("content", content == null ? "" : content);
        // The URLs are joined with "、" like every other list the app sends.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            map.put("image_urls", ApiClient.joinList(new ArrayList<String>(imageUrls)));
        }
        ApiClient.post("moment/add", map, new AsyncTaskHandler(this, dialog, 20));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without posting, and the typed text and picked images are
        // dropped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
