/*
 * Looks up the avatar, name and member views of one group row once, at construction, so binding
 * code can reach them through final fields without repeated searches.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

/**
 * ViewHolder for group item
 */
public final class GroupViewHolder extends BaseViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final TextView members;

    public GroupViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.group_avatar);
        name = (TextView) itemView.findViewById(R.id.group_name);
        members = (TextView) itemView.findViewById(R.id.group_members);
    }
}
