/*
 * Applies the result of one moments page request to its MomentsFragment, but only while its
 * requestId still equals the fragment's activeRequestId, so responses to superseded requests, or
 * ones arriving after onDestroyView, are dropped. A current response clears the loading flags,
 * then either replaces or extends the adapter's list and updates the fragment's paging state.
 */
package app.actions;

import android.view.View;
import android.widget.Toast;

import app.adapter.MomentsAdapter;
import app.net.Callback;
import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback for loading moments list.
 */
public final class MomentsLoadCallback implements Callback {
    public final MomentsFragment owner;
    public final int requestId;
    public final boolean refresh;

    public MomentsLoadCallback(MomentsFragment owner, int requestId, boolean refresh) {
        this.owner = owner;
        this.requestId = requestId;
        this.refresh = refresh;
    }

    @Override
    public final void onError(String err) {
        if (requestId != owner.activeRequestId) {
            return; // Stale request, ignore
        }
        // A detached fragment only has its loading flags cleared, since its views may already be
        // gone.
        if (!owner.isAdded()) {
            owner.loading = false;
            owner.adapter.setLoading(false);
            return;
        }
        owner.loading = false;
        owner.adapter.setLoading(false);
        // Only a refresh hides the spinner and, if the previous refresh left the list empty, shows
        // the empty view again.
        if (refresh) {
            owner.setLoadingVisible(false);
            if (owner.listEmpty) {
                owner.emptyView.setVisibility(View.VISIBLE);
            }
        }
        Toast.makeText(owner.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onSuccess(Object result) {
        List items = (List) result;
        if (requestId != owner.activeRequestId) {
            return; // Stale request, ignore
        }
        if (!owner.isAdded() || owner.getContext() == null) {
            owner.loading = false;
            owner.adapter.setLoading(false);
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        // A page of at least 10 items, the requested limit, keeps paging on; 10 items allows
        // another load, while 7 stops it.
        final boolean receivedFullBatch = items.size() >= 10;
        if (refresh) {
            owner.adapter.setMoments(items, receivedFullBatch);
        } else {
            // Append the next page to the items already shown
            MomentsAdapter adapter = owner.adapter;
            // Appending also clears the adapter's item cache and its userNamesLoaded flag before
            // the whole list is redrawn.
            adapter.moments.addAll(items);
            adapter.hasMore = receivedFullBatch;
            adapter.loading = false;
            adapter.itemCache.clear();
            adapter.userNamesLoaded = false;
            adapter.notifyDataSetChanged();
        }
        owner.hasMore = receivedFullBatch;
        // loadedCount becomes the next offset: 10 after the first page, then 10 + 4 = 14.
        owner.loadedCount += items.size();
        owner.loading = false;
        owner.adapter.setLoading(false);
        if (refresh) {
            owner.listEmpty = items.isEmpty();
            owner.setLoadingVisible(false);
            owner.emptyView.setVisibility(owner.listEmpty ? View.VISIBLE : View.GONE);
        }
    }
}
