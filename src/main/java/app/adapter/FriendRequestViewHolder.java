/*
 * Holds the views of one friend request row: the avatar, name, phone, and the accept and reject
 * buttons. Each view is looked up by id once, when the holder is created, so binding code can
 * reach them without repeated lookups.
 */
package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

public final class FriendRequestViewHolder extends BaseViewHolder {
   public final ImageView avatar;
   public final Button acceptButton;
   public final TextView name;
   public final Button rejectButton;
   public final TextView phone;

   public FriendRequestViewHolder(View view) {
      super(view);
      this.avatar = (ImageView)view.findViewById(R.id.friend_request_avatar);
      this.name = (TextView)view.findViewById(R.id.friend_request_name);
      this.phone = (TextView)view.findViewById(R.id.friend_request_phone);
      this.acceptButton = (Button)view.findViewById(R.id.friend_request_accept);
      this.rejectButton = (Button)view.findViewById(R.id.friend_request_reject);
   }
}
