/*
 * Handles long clicks for several adapters. The mode decides both how the adapter and item are
 * cast and what happens. Mode 0 opens a remark editor for a contact, and mode 1 offers move and
 * delete actions for a file in the chat screen. Mode 2 offers to mute or unmute a group member,
 * and any other mode passes a moment to the moments adapter's callback. The adapter and item must
 * match the mode, because each branch casts them.
 */
package app.adapter;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import java.io.File;

import app.actions.ChatCallbacks;
import app.actions.ChatDialogClickListener;
import app.actions.DialogActionListener;
import app.actions.FragmentHolder;
import app.actions.GroupManageHolder;
import app.actions.GroupMuteMemberListener;
import api.ApiClient;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import app.font.request.DialogWrapper;
import app.recycler.BaseRecyclerAdapter;

public final class ItemLongClickListener implements View.OnLongClickListener {
   public final int mode;
   public final BaseRecyclerAdapter adapter;
   /**
    * The item's type depends on the mode: a UserProfile for 0, a File for 1, a member id String
    * for 2, and a Moment otherwise.
    */
   public final Object item;

   @Override
   public final boolean onLongClick(View view) {
      // the long click counts as handled only when a listener took it
      boolean handled = false;
      switch (mode) {
         default:
            ((MomentsAdapter) adapter).longClickCallback.onItemLongClick((Moment) item);
            return true;
         case 0: {
            ContactListAdapter contactListAdapter = (ContactListAdapter) adapter;
            UserProfile userProfile = (UserProfile) item;
            FragmentHolder holder = contactListAdapter.remarkListener;
            if (holder != null) {
               Fragment fragment = holder.fragment;
               // The editor only opens while the fragment is attached and the contact has a phone,
               // since the remark is looked up by phone. The click still counts as handled when
               // these checks fail.
               if (fragment.isAdded() && fragment.getContext() != null && userProfile != null && !TextUtils.isEmpty(userProfile.phone)) {
                  EditText editText = new EditText(fragment.getContext());
                  editText.setHint(R.string.remark_hint);
                  String remark = ApiClient.getRemark(fragment.getContext(), userProfile.phone);
                  // Fills in an existing remark and places the cursor at its end.
                  if (!TextUtils.isEmpty(remark)) {
                     editText.setText(remark);
                     editText.setSelection(remark.length());
                  }
                  DialogWrapper dialog = new DialogWrapper(fragment.getContext());
                  dialog.setTitle(R.string.remark_set_title);
                  dialog.setView(editText);
                  // The confirm button's listener is given the edit box and the contact.
                  dialog.setPositiveButton(R.string.profile_update, new DialogActionListener(fragment, editText, userProfile, 1));
                  dialog.setNegativeButton(android.R.string.cancel, null);
                  dialog.show();
               }
               handled = true;
            }
            break;
         }
         case 1: {
            MultiTypeAdapter multiTypeAdapter = (MultiTypeAdapter) adapter;
            File file = (File) item;
            ChatCallbacks chatCallbacks = (ChatCallbacks) multiTypeAdapter.source;
            if (chatCallbacks != null) {
               ChatActivity chatActivity = chatCallbacks.activity;
               if (file != null) {
                  // Two fixed items, move then delete, are both passed to one
                  // ChatDialogClickListener for this file.
                  String[] actions = new String[2];
                  actions[0] = chatActivity.getString(R.string.emoji_action_move);
                  actions[1] = chatActivity.getString(R.string.emoji_action_delete);
                  DialogWrapper dialog = new DialogWrapper(chatActivity);
                  dialog.setItems(actions, new ChatDialogClickListener(chatActivity, file, 1));
                  dialog.show();
               }
               // The click counts as handled as soon as chat callbacks exist, even for a null file
               // that shows nothing.
               handled = true;
            }
            break;
         }
         case 2: {
            GroupMemberAdapter groupMemberAdapter = (GroupMemberAdapter) adapter;
            String memberId = (String) item;
            GroupManageHolder holder = groupMemberAdapter.muteListener;
            if (holder != null) {
               GroupManageActivity groupManageActivity = holder.activity;
               // Only an admin with loaded group info gets a response. Otherwise handled stays
               // false and the long click is left unconsumed.
               if (groupManageActivity.isAdmin() && groupManageActivity.groupInfo != null && !TextUtils.isEmpty(memberId)) {
                  UserProfile currentUser = groupManageActivity.userManager.getCurrentUser();
                  // Neither the current user nor the group owner can be muted from here, and each
                  // of those cases shows its own toast instead of the dialog.
                  if (currentUser == null || !memberId.equals(currentUser.phone)) {
                     String ownerId = groupManageActivity.groupInfo.ownerId;
                     if (ownerId == null || !ownerId.equals(memberId)) {
                        // Mute state comes from mutedMemberIds, not the adapter's mutedIds. The
                        // single entry offers the opposite of that state.
                        boolean muted = groupManageActivity.mutedMemberIds.contains(memberId);
                        String[] actions = new String[1];
                        if (muted) {
                           actions[0] = groupManageActivity.getString(R.string.group_member_unmute);
                        } else {
                           actions[0] = groupManageActivity.getString(R.string.group_member_mute);
                        }
                        DialogWrapper dialog = new DialogWrapper(groupManageActivity);
                        // The listener is given the member and that member's current mute state.
                        dialog.setItems(actions, new GroupMuteMemberListener(groupManageActivity, memberId, muted));
                        dialog.show();
                     } else {
                        Toast.makeText(groupManageActivity, R.string.group_member_mute_owner_blocked, Toast.LENGTH_SHORT).show();
                     }
                  } else {
                     Toast.makeText(groupManageActivity, R.string.group_member_mute_self_blocked, Toast.LENGTH_SHORT).show();
                  }
                  // All three outcomes, the dialog or either toast, count as handled.
                  handled = true;
               }
            }
            break;
         }
      }
      return handled;
   }

   public ItemLongClickListener(BaseRecyclerAdapter adapter, Object item, int mode) {
      this.mode = mode;
      this.adapter = adapter;
      this.item = item;
   }
}
