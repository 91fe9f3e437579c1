/*
 * Callbacks for the moments list on a user detail screen. A refresh reloads the moments. Choosing
 * a moment opens a delete confirm, but only when the current user wrote it.
 */
package app.actions;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import app.ui.ActionDispatcher;
import app.adapter.LoadMoreCallback;
import app.adapter.MomentCallback;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import app.font.request.DialogWrapper;

/**
 * Serves both as the moment callback and as the load-more callback for the same activity.
 */
public final class UserDetailCallback implements MomentCallback, LoadMoreCallback {
    public final UserDetailActivity activity;

    public UserDetailCallback(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        // Calls loadMoments with false on every refresh request.
        activity.loadMoments(false);
    }

    @Override
    public final void onMoment(Moment moment) {
        UserDetailActivity activity = this.activity;
        // A null moment, a missing account store or no logged-in user each end the call with no
        // dialog.
        if (moment != null) {
            ActionDispatcher store = activity.accountStore;
            if (store != null) {
                UserProfile user = store.getCurrentUser();
                // only the author may delete a moment
                if (user != null && user.phone.equals(moment.userTel)) {
                    DialogWrapper dialog = new DialogWrapper(activity);
                    dialog.setTitle(R.string.moments_delete_title);
                    dialog.setMessage(R.string.moments_delete_confirm);
                    // Deletion runs only from this button, through ChatDialogClickListener action
                    // 4; cancel has no listener.
                    dialog.setPositiveButton(R.string.moments_delete_action, new ChatDialogClickListener(activity, moment, 4));
                    dialog.setNegativeButton(android.R.string.cancel, null);
                    dialog.show();
                }
            }
        }
    }
}
