/*
 * Holds the five views of one friend-request row: avatar, name, phone, and accept and reject
 * buttons. Each view is looked up by id once, when the holder is created, so binding a row only
 * sets values and listeners.
 */
package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

// 联系人列表好友申请项 ViewHolder
public final class ContactRequestViewHolder extends BaseViewHolder {
    /**
     * Bound for FriendRequest items (view type 0). Accept and reject each get a ContactRequestClickListener,
     * mode 0 for accept and 1 for reject.
     */
    public final ImageView avatar;
    public final TextView name;
    public final TextView phone;
    public final Button acceptButton;
    public final Button rejectButton;
    public ContactRequestViewHolder(View itemView) {
        super(itemView);
        this.avatar = (ImageView) itemView.findViewById(R.id.friend_request_avatar);
        this.name = (TextView) itemView.findViewById(R.id.friend_request_name);
        this.phone = (TextView) itemView.findViewById(R.id.friend_request_phone);
        this.acceptButton = (Button) itemView.findViewById(R.id.friend_request_accept);
        this.rejectButton = (Button) itemView.findViewById(R.id.friend_request_reject);
    }
}
