/*
 * Opens a screen for a tapped view: type 0 passes the stored value to ImagePreviewActivity.launch,
 * and any other type passes it to UserDetailActivity.launch, both with the clicked view's context.
 */
package app.adapter;

import android.view.View;

import com.lanvonia.oldchat.ui.ImagePreviewActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

public final class ImageOrUserClickListener implements View.OnClickListener {
    public final int type;
    public final String value;
    public ImageOrUserClickListener(int type, String value) {
        this.type = type;
        this.value = value;
    }
    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                ImagePreviewActivity.launch(view.getContext(), value);
                break;
            case 1:
                UserDetailActivity.launch(view.getContext(), value);
                break;
            default:
                UserDetailActivity.launch(view.getContext(), value);
                break;
        }
    }
}
