/*
 * Handles results for the friend-request screen in two modes. Mode 1 receives the fetched request
 * list, fills the adapter, and shows the empty view only when the list is empty. Any other mode
 * runs after a request is answered: it marks the friend list stale and fetches the requests again
 * with a new mode-1 callback. On error, mode 1 shows the server message when it has text and a
 * generic network error otherwise.
 */
package app.actions;

import android.view.View;
import android.widget.Toast;

import app.chat.model.UserProfile;
import app.net.Callback;
import api.ApiClient;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.FriendRequestActivity;

import java.util.List;

public final class FriendRequestCallback implements Callback {
    public final int mode;
    public final FriendRequestActivity activity;

    public FriendRequestCallback(FriendRequestActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onError(String message) {
        int mode = this.mode;
        FriendRequestActivity activity = this.activity;
        switch (mode) {
            case 1:
                (message != null && message.trim().length() > 0 ? Toast.makeText(activity, message, Toast.LENGTH_SHORT) : Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT)).show();
                return;
            default:
                Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                return;
        }
    }

    @Override
    public final void onSuccess(Object result) {
        int mode = this.mode;
        FriendRequestActivity activity = this.activity;
        switch (mode) {
            case 1:
                List list = (List) result;
                activity.requestAdapter.setItems(list);
                activity.emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            default:
                // The result carries no data, so the cast only succeeds when it is null.
                Void unused = (Void) result;
                UserProfile profile = activity.accountStore.loadProfile();
                // An answer may add a friend, so the contacts tab loads the friends again.
                ApiClient.markStale(activity, "friends_updated_at");
                // Without a stored profile there is no phone to fetch with, so the refresh is
                // skipped.
                if (profile != null) {
                    ApiClient.fetchFriendRequests(profile.phone, new FriendRequestCallback(activity, 1));
                }
        }
    }
}
