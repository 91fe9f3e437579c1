/*
 * Common holder type, so the app's adapters can all be typed on BaseViewHolder.
 */
package app.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** View holder base of the app's lists. */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
