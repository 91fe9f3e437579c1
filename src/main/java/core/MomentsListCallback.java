/*
 * Receives one page of moments for UserDetailActivity. A refresh hands the page to setMoments,
 * while a later page is appended to adapter.moments, hasMore is updated and the name lookup is
 * reset. In both cases the activity's paging state and loading indicators are updated. Errors stop
 * loading and show a network toast.
 */
package core;

import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;

import app.adapter.MomentsAdapter;
import app.net.Callback;

/**
 * One page of a user's moments on UserDetailActivity. A refresh replaces the list, otherwise the
 * page is appended; a page shorter than 10 ends paging.
 */
public final class MomentsListCallback implements Callback {
    public final UserDetailActivity activity;
    public final boolean refresh;

    public MomentsListCallback(UserDetailActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public final void onSuccess(Object result) {
        // A null result is treated as an empty page.
        List items = result != null ? (List) result : new ArrayList();
        // Ten items may mean more pages; seven, or an empty page, sets hasMore to false.
        boolean fullPage = items.size() >= 10;
        MomentsAdapter adapter = activity.momentsAdapter;
        if (refresh) {
            adapter.setMoments(items, fullPage);
        } else {
            adapter.moments.addAll(items);
            adapter.hasMore = fullPage;
            // The names are looked up again for the grown list.
            adapter.commentNames.clear();
            adapter.userNamesLoaded = false;
            adapter.notifyDataSetChanged();
        }
        activity.hasMore = fullPage;
        // The offset grows by the page size in both modes, so pages of 10 and 4 move it from 0 to
        // 14.
        activity.pageOffset += items.size();
        activity.isLoading = false;
        adapter.setLoading(false);
        activity.setLoadingVisible(false);
        if (refresh) {
            activity.emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onError(String message) {
        activity.isLoading = false;
        activity.momentsAdapter.setLoading(false);
        activity.setLoadingVisible(false);
        // After a failed refresh the empty view appears only when no moments are on screen;
        // moments already shown stay.
        if (refresh && activity.momentsAdapter.moments.isEmpty()) {
            activity.emptyView.setVisibility(View.VISIBLE);
        }
        Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
    }
}
