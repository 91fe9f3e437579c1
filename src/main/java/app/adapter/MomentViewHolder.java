/*
 * Holds the views of one moment row: the author's avatar, name and time, the text, a grid for
 * images, the like and comment controls, the like count and a layout for comments. The like and
 * comment controls are TextViews, and images and comments each get a container layout rather than
 * a single view. All of them are found by id once, when the holder is built.
 */
package app.adapter;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

public final class MomentViewHolder extends BaseViewHolder {
   public final ImageView avatar;
   public final LinearLayout comments;
   public final TextView name;
   public final GridLayout images;
   public final TextView content;
   public final TextView likeCount;
   public final TextView commentButton;
   public final TextView time;
   public final TextView likeButton;

   public MomentViewHolder(View view) {
      super(view);
      this.avatar = (ImageView)view.findViewById(R.id.moment_avatar);
      this.name = (TextView)view.findViewById(R.id.moment_name);
      this.time = (TextView)view.findViewById(R.id.moment_time);
      this.content = (TextView)view.findViewById(R.id.moment_content);
      this.images = (GridLayout)view.findViewById(R.id.moment_images);
      this.likeButton = (TextView)view.findViewById(R.id.moment_like);
      this.commentButton = (TextView)view.findViewById(R.id.moment_comment);
      this.likeCount = (TextView)view.findViewById(R.id.moment_like_count);
      this.comments = (LinearLayout)view.findViewById(R.id.moment_comments);
   }
}
