/*
 * Finds the avatar, name, group label and accept and reject buttons of one group request row once,
 * at construction.
 */
package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

/**
 * ViewHolder for group request item
 */
public final class GroupRequestViewHolder extends BaseViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final TextView group;
    public final Button acceptButton;
    public final Button rejectButton;

    public GroupRequestViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.group_request_avatar);
        name = (TextView) itemView.findViewById(R.id.group_request_name);
        group = (TextView) itemView.findViewById(R.id.group_request_group);
        // The buttons are only looked up here; their click listeners are attached by the code that
        // binds the row.
        acceptButton = (Button) itemView.findViewById(R.id.group_request_accept);
        rejectButton = (Button) itemView.findViewById(R.id.group_request_reject);
    }
}
