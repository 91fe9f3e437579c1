/*
 * Caches one group member row's avatar, name, mute label and remove button, each found by id once
 * at creation. GroupMemberAdapter casts its holders to this type and reads these fields on every
 * bind.
 */
package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

public final class GroupMemberViewHolder extends BaseViewHolder {
   public final ImageView avatar;
   public final Button removeButton;
   public final TextView muteLabel;
   public final TextView name;

   public GroupMemberViewHolder(View view) {
      super(view);
      this.avatar = (ImageView)view.findViewById(R.id.group_member_avatar);
      this.name = (TextView)view.findViewById(R.id.group_member_name);
      this.muteLabel = (TextView)view.findViewById(R.id.group_member_mute);
      this.removeButton = (Button)view.findViewById(R.id.group_member_remove);
   }
}
