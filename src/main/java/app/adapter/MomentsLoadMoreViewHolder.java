/*
 * Holds the footer row's TextView, found by id once when the holder is created, so binding only
 * sets its text or listener.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import app.recycler.BaseViewHolder;

import com.lanvonia.oldchat.re.R;

/**
 * Holder for the moments list footer that shows the load-more text.
 */
public final class MomentsLoadMoreViewHolder extends BaseViewHolder {

    public final TextView loadMoreView;

    public MomentsLoadMoreViewHolder(View itemView) {
        super(itemView);
        this.loadMoreView = (TextView) itemView.findViewById(R.id.moment_load_more);
    }
}
