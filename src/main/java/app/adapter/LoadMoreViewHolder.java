/*
 * Chat-list holder for the load-more row, caching its chat_load_more_text label when the holder is
 * created.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

// 加载更多 ViewHolder
public final class LoadMoreViewHolder extends BaseChatViewHolder {
    public final TextView loadMoreText;
    public LoadMoreViewHolder(View itemView) {
        super(itemView);
        this.loadMoreText = (TextView) itemView.findViewById(R.id.chat_load_more_text);
    }
}
