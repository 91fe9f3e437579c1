package app.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/** Adapter base of the app's lists, with the short names its callers use for the notify calls. */
public abstract class BaseAdapter2 extends RecyclerView.Adapter<BaseViewHolder> {
    /** The form the app's adapters override: the parent is always the RecyclerView. */
    public abstract BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType);

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder((RecyclerView) parent, viewType);
    }

    public final int a() {
        return getItemCount();
    }

    public final int getCount() {
        return getItemCount();
    }

    public final void c() {
        notifyDataSetChanged();
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    public final void d(int position) {
        notifyItemChanged(position);
    }

    public final void refreshItem(int position) {
        notifyItemChanged(position);
    }
}
