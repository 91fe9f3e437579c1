/*
 * Acts as both a moment handler and a load-more handler for the moments list. A reported moment
 * opens a confirmation dialog for deleting it, and a refresh asks the fragment for more moments.
 */
package app.actions;

import com.lanvonia.oldchat.re.R;

import app.adapter.LoadMoreCallback;
import app.adapter.MomentCallback;
import app.chat.model.Moment;
import app.font.request.DialogWrapper;

public final class MomentDeleteCallback implements MomentCallback, LoadMoreCallback {
    public final MomentsFragment fragment;

    public MomentDeleteCallback(MomentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMoment(Moment moment) {
        // The dialog opens only when isAdded() holds and getContext() is non-null, since getContext() is the dialog's
        // context.
        if (!fragment.isAdded() || fragment.getContext() == null || moment == null) {
            return;
        }
        DialogWrapper dialog = new DialogWrapper(fragment.getContext());
        dialog.setTitle(R.string.moments_delete_title);
        dialog.setMessage(R.string.moments_delete_confirm);
        dialog.setPositiveButton(R.string.moments_delete_action,
                new ChatDialogClickListener(fragment, moment, 3));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // Loads the next page of moments.
        fragment.loadMoments(false);
    }
}
