/*
 * Serves the user detail screen both as the moments list's item callback and as a network
 * callback. A like or comment tap first checks for a moment and a signed-in user. A like then
 * sends a request whose reply goes to a new kind-2 instance. A comment opens a dialog whose send
 * button is a DialogConfirmListener. As a network callback, kind chooses between applying an
 * updated moment and applying a fetched profile, which also refreshes the adapter header and the
 * stored user list.
 */
package app.actions;

import android.widget.EditText;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import java.util.List;

import app.adapter.ItemCallback;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import api.ApiClient;
import app.font.request.DialogWrapper;
import app.net.Callback;

/**
 * Kind 2 handles like results and opens comment dialogs, and kind 1 handles profile load results.
 * Unknown kinds behave as kind 2.
 */
public final class UserDetailItemCallback implements ItemCallback, Callback {
    /**
     * Fixed at construction. onLikeToggle always creates kind 2, so like replies always take the
     * moment-update path.
     */
    public final int kind;
    public final UserDetailActivity activity;

    public UserDetailItemCallback(UserDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onLikeToggle(Moment moment, boolean liked) {
        // Nothing happens without a moment and a signed-in user.
        if (moment == null) {
            return;
        }
        UserProfile user = activity.accountStore.getCurrentUser();
        if (user == null) {
            return;
        }
        // The server reply goes to a fresh kind-2 instance, which updates the moment or shows a
        // network error.
        ApiClient.likeMoment(user.phone,
                moment.id, liked, new UserDetailItemCallback(activity, 2));
    }

    @Override
    public void onCommentClick(Moment moment) {
        if (moment == null) {
            return;
        }
        UserProfile user = activity.accountStore.getCurrentUser();
        if (user == null) {
            return;
        }
        // This EditText is handed to the confirm listener together with the user and the moment,
        // and that is how the typed text reaches the send action.
        EditText input = new EditText(activity);
        input.setHint(R.string.moments_comment_hint);
        DialogWrapper dialog = new DialogWrapper(activity);
        dialog.setTitle(R.string.moments_comment);
        dialog.setView(input);
        dialog.setPositiveButton(R.string.moments_comment_send,
                new DialogConfirmListener(activity, input, user, moment, 2));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            default:
            case 2:
                Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                return;
            // A failed profile load is silent, and the screen keeps what it already shows.
            case 1:
                return;
        }
    }

    @Override
    public void onSuccess(Object value) {
        switch (kind) {
            default:
            case 2:
                // A kind-2 reply is taken to be the updated Moment and is passed to updateMoment
                // unchecked, even when it is null.
                Moment updated = (Moment) value;
                activity.momentsAdapter.updateMoment(updated);
                return;
            case 1:
                @SuppressWarnings("unchecked")
                List<UserProfile> result = (List<UserProfile>) value;
                // A null or empty result leaves the current profile unchanged.
                if (result == null || result.isEmpty()) {
                    return;
                }
                // Only the first returned profile is used, and it also becomes the adapter header
                // at position 0.
                activity.userProfile = result.get(0);
                activity.momentsAdapter.user = activity.userProfile;
                // Only position 0 is refreshed, so the moment rows below it are not rebound.
                activity.momentsAdapter.notifyItemChanged(0);
                // The fetched profiles are merged into the locally stored user list and saved
                // back.
                ApiClient.saveUsers(activity,
                        ApiClient.mergeUsers(ApiClient.loadUsers(activity), result));
        }
    }
}
