/*
 * Handles the two buttons of the moment composer, chosen by action. Code 0 opens a system chooser
 * for one or more images with request code 7001. Any other code checks the input and posts the
 * moment, either directly or by uploading the selected images first.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.MomentComposeActivity;

import app.chat.model.UserProfile;

import java.util.ArrayList;

public final class MomentComposeClickListener implements View.OnClickListener {

    public final int action;
    public final MomentComposeActivity activity;

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.getClass();
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.moments_add_image)), 7001);
                return;
            default:
                // When loadProfile returns null, the tap is ignored.
                UserProfile currentUser = activity.session.loadProfile();
                if (currentUser == null) {
                    return;
                }
                String content = android.support.v4.app.ScreenHelpers.trimmedText(activity.contentInput);
                // A post needs either text or at least one selected image.
                if (TextUtils.isEmpty(content) && activity.selectedImages.isEmpty()) {
                    Toast.makeText(activity, R.string.moments_post_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog cannot be cancelled by the user, and it is handed to
                // whichever path runs next.
                ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.action_uploading), true, false);
                if (activity.selectedImages.isEmpty()) {
                    // With no images, the moment is submitted at once with a new empty list.
                    activity.submitMoment(progressDialog, currentUser, content, new ArrayList());
                    return;
                } else {
                    // With images, uploading starts at index 0 and a new empty list is passed
                    // along.
                    activity.uploadImageAt(progressDialog, currentUser, content, 0, new ArrayList());
                    return;
                }
        }
    }

    public MomentComposeClickListener(MomentComposeActivity momentComposeActivity, int action) {
        this.action = action;
        this.activity = momentComposeActivity;
    }
}
