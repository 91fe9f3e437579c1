/*
 * Holds the header views of the moments list: the cover image, the user's avatar, name and phone,
 * and the publish, change cover and refresh controls. Those three controls are kept as plain
 * Views, so any view type in the layout can fill them. Each lookup happens once, at creation.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

public final class MomentsHeaderViewHolder extends BaseViewHolder {
   public final View publishButton;
   public final TextView name;
   public final ImageView cover;
   public final View refreshButton;
   public final ImageView avatar;
   public final View changeCoverButton;
   public final TextView phone;

   public MomentsHeaderViewHolder(View view) {
      super(view);
      this.cover = (ImageView)view.findViewById(R.id.moments_cover);
      this.avatar = (ImageView)view.findViewById(R.id.moments_header_avatar);
      this.name = (TextView)view.findViewById(R.id.moments_header_name);
      this.phone = (TextView)view.findViewById(R.id.moments_header_phone);
      this.publishButton = view.findViewById(R.id.moments_publish);
      this.changeCoverButton = view.findViewById(R.id.moments_change_cover);
      this.refreshButton = view.findViewById(R.id.moments_refresh);
   }
}
