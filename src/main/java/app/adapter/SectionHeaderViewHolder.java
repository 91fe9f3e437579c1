/*
 * Caches the section_title text view of a contact-list header row, which ContactListAdapter sets
 * from a SectionHeaderItem's title.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

// 联系人列表分区标题 ViewHolder
public final class SectionHeaderViewHolder extends BaseViewHolder {
    public final TextView title;
    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        this.title = (TextView) itemView.findViewById(R.id.section_title);
    }
}
