/*
 * Lists group members by id, each row showing a display name, an avatar, a mute label and a remove
 * button. The fields profiles, mutedIds, selfId and canRemove are set from outside and read on
 * every bind, so a change only shows after a rebind. Avatar clicks, remove clicks and row long
 * clicks go to shared listener classes with mode numbers 6, 7 and 2.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import app.actions.GroupManageHolder;
import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.recycler.BaseViewHolder;
import app.recycler.BaseRecyclerAdapter;

public final class GroupMemberAdapter extends BaseRecyclerAdapter {
   public String selfId;
   public boolean canRemove;
   public GroupManageHolder removeListener;
   public GroupManageHolder muteListener;
   /**
    * Maps a member id to its UserProfile. It may be null, in which case names fall back to the raw
    * id and avatars to no URL.
    */
   public Map profiles;
   public HashSet mutedIds;
   public final ArrayList members = new ArrayList();

   @Override
   public final int getItemCount() {
      return this.members.size();
   }

   @Override
   public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
      return new GroupMemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false));
   }

   @Override
   public final void onBindViewHolder(BaseViewHolder holder, int position) {
      String memberId = (String)this.members.get(position);
      String displayName;
      // Picks the profile's display name if a profile exists, otherwise the id itself, and an
      // empty string for a null id. For example, an id with no profile is shown as that id.
      if(this.profiles != null) {
         UserProfile profile = (UserProfile)this.profiles.get(memberId);
         if(profile != null) {
            displayName = profile.getDisplayName();
         } else {
            displayName = memberId;
            if(memberId == null) {
               displayName = "";
            }
         }
      } else {
         displayName = memberId;
         if(memberId == null) {
            displayName = "";
         }
      }

      ((GroupMemberViewHolder)holder).name.setText(displayName);
      ((GroupMemberViewHolder)holder).avatar.setImageResource(R.drawable.default_user);
      if(this.profiles != null) {
         UserProfile avatarProfile = (UserProfile)this.profiles.get(memberId);
         if(avatarProfile != null) {
            ImageUtils.displayImage(((GroupMemberViewHolder)holder).avatar, avatarProfile.headUrl);
         } else {
            ImageUtils.displayImage(((GroupMemberViewHolder)holder).avatar, null);
         }
      } else {
         ImageUtils.displayImage(((GroupMemberViewHolder)holder).avatar, null);
      }

      ((GroupMemberViewHolder)holder).avatar.setOnClickListener(new AdapterClickListener((GroupMemberViewHolder)holder, memberId, 6));
      boolean isSelf;
      if(this.selfId != null && this.selfId.equals(memberId)) {
         isSelf = true;
      } else {
         isSelf = false;
      }

      boolean isMuted;
      // A null id is never shown as muted.
      if(memberId != null && this.mutedIds.contains(memberId)) {
         isMuted = true;
      } else {
         isMuted = false;
      }

      int visibility;
      Button removeButton;
      if(isMuted) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.GONE;
      }

      ((GroupMemberViewHolder)holder).muteLabel.setVisibility(visibility);
      // the remove button is hidden for the current user
      if(this.canRemove && !isSelf) {
         visibility = View.VISIBLE;
      } else {
         visibility = View.GONE;
      }

      removeButton = ((GroupMemberViewHolder)holder).removeButton;
      removeButton.setVisibility(visibility);
      // Each bind replaces these listeners, so every button carries the id of the member its row
      // currently shows.
      removeButton.setOnClickListener(new AdapterClickListener(this, memberId, 7));
      ((GroupMemberViewHolder)holder).itemView.setOnLongClickListener(new ItemLongClickListener(this, memberId, 2));
   }

   public GroupMemberAdapter() {
      this.mutedIds = new HashSet();
   }
}
