/*
 * Dispatches taps in the moments list by the mode fixed at construction. Mode 0 asks for the next
 * page, mode 1 opens MomentComposeActivity, mode 2 opens the system picker for a cover image, and
 * any other mode asks the header's fragment to refresh. The two screens are started for result
 * with request codes 6002 and 6001, which the fragment's result handling must match. Callbacks are
 * read from the adapter at click time, so a null callback makes the tap do nothing.
 */
package app.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import app.actions.MomentCommentCallback;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.MomentComposeActivity;

public final class MomentClickListener implements View.OnClickListener {
    public final MomentsAdapter adapter;
    public final int mode;

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        MomentsAdapter adapter = this.adapter;
        switch (mode) {
            case 0: {
                // A load starts only while loading is false and hasMore is true, so repeated taps
                // during a load start no second request.
                if (!adapter.loading && adapter.hasMore) {
                    LoadMoreCallback callback = adapter.loadMoreCallback;
                    if (callback != null) {
                        callback.onLoadMore();
                    }
                }
                break;
            }
            case 1: {
                MomentCommentCallback callback = adapter.headerListener;
                if (callback != null) {
                    android.support.v4.app.Fragment fragment = callback.fragment;
                    fragment.startActivityForResult(new Intent(fragment.getContext(), MomentComposeActivity.class), 6002);
                }
                break;
            }
            case 2: {
                MomentCommentCallback callback = adapter.headerListener;
                if (callback != null) {
                    Fragment fragment = callback.fragment;
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("image/*");
                    intent.addCategory("android.intent.category.OPENABLE");
                    // A chooser titled with moments_change_cover wraps the intent, so the user
                    // picks the app each time.
                    fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.moments_change_cover)), 6001);
                }
                break;
            }
            default: {
                MomentCommentCallback callback = adapter.headerListener;
                if (callback != null) {
                    // refreshFromHeader receives true.
                    callback.fragment.refreshFromHeader(true);
                }
                break;
            }
        }
    }

    public MomentClickListener(MomentsAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }
}
