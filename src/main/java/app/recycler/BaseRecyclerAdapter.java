/*
 * Lets subclasses implement onCreateViewHolder with a RecyclerView parent instead of a plain
 * ViewGroup.
 */
package app.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/** Adapter base of the app's lists. */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /** The form the app's adapters override: the parent is always the RecyclerView. */
    public abstract BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType);

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The bridge method is final, so subclasses cannot bypass it; a parent that is not a
        // RecyclerView makes this cast throw ClassCastException.
        return onCreateViewHolder((RecyclerView) parent, viewType);
    }
}
