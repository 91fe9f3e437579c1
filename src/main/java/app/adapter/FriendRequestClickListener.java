/*
 * Handles the accept (mode 0) and reject (any other mode) buttons of a friend request row. At
 * click time it reads adapter.source as a FriendRequestCallback and calls
 * ApiClient.respondFriendRequest with the request id and true or false. It passes a new
 * FriendRequestCallback for the same activity with code 2. A null source or request makes the tap
 * do nothing.
 */
package app.adapter;

import android.view.View;

import app.actions.FriendRequestCallback;
import api.ApiClient;
import app.chat.model.FriendRequest;

import com.lanvonia.oldchat.ui.FriendRequestActivity;

public final class FriendRequestClickListener implements View.OnClickListener {
        public final MultiTypeAdapter adapter;
        public final FriendRequest request;
        public final int mode;

        public FriendRequestClickListener(MultiTypeAdapter adapter, FriendRequest request, int mode) {
            this.mode=mode;
            this.adapter = adapter;
            this.request = request;
        }

        @Override
        public final void onClick(View v) {
            FriendRequestCallback callback;
            switch (mode) {
                case 0: {
                    // source must be a FriendRequestCallback or null here, or the cast throws
                    // ClassCastException.
                    callback = (FriendRequestCallback) adapter.source;
                    if (callback != null) {
                        FriendRequestActivity activity = callback.activity;
                        if (request != null) {
                            ApiClient.respondFriendRequest(request.requestId, true, new FriendRequestCallback(activity, 2));
                        }
                    }
                    break;
                }
                default: {
                    callback = (FriendRequestCallback) adapter.source;
                    if (callback != null) {
                        FriendRequestActivity activity = callback.activity;
                        if (request != null) {
                            // The same call as the accept branch except that false marks the
                            // request as rejected.
                            ApiClient.respondFriendRequest(request.requestId, false, new FriendRequestCallback(activity, 2));
                        }
                    }
                    break;
                }
            }
        }
    }
