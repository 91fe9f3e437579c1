/*
 * Handles the result of a group management request. Each instance serves one request, and the mode
 * chosen at construction decides how success and failure are handled. onError dismisses the
 * progress dialog and shows the server's message when it has non-blank text, otherwise a fallback
 * string for that mode. On success, modes 0, 2 and other values cast the result to GroupInfo and
 * pass it to applyGroupInfo. Mode 1 instead removes the group from the cached group list, clears
 * its stored conversation and closes the screen. The activity's groupInfo and groupId fields are
 * the shared state read and written along the way.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import java.util.ArrayList;
import java.util.Iterator;

import api.ApiClient;
import app.chat.model.GroupInfo;
import app.message.MessageStore;
import app.net.Callback;

public final class GroupOperationCallback implements Callback {
   // 0 loads the group, 1 dissolves it, 2 updates and shares it, other values leave it
   public final int mode;
   public final GroupManageActivity activity;
   public final ProgressDialog dialog;

   @Override
   public final void onError(String message) {
      switch(this.mode) {
      case 0:
         this.dialog.dismiss();
         // A message that is null or only whitespace counts as absent, so "  " falls through to
         // the generic network error string.
         if(message != null && message.trim().length() > 0) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
            return;
         }

         Toast.makeText(this.activity, R.string.error_network, Toast.LENGTH_SHORT).show();
         return;
      case 1:
         this.dialog.dismiss();
         if(message != null && message.trim().length() > 0) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
            return;
         }

         Toast.makeText(this.activity, R.string.group_manage_dissolve_failed, Toast.LENGTH_SHORT).show();
         return;
      case 2:
         this.dialog.dismiss();
         if(message != null && message.trim().length() > 0) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
            return;
         }

         Toast.makeText(this.activity, R.string.group_manage_update_failed, Toast.LENGTH_SHORT).show();
         return;
      default:
         this.dialog.dismiss();
         if(message != null && message.trim().length() > 0) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
            return;
         }

         Toast.makeText(this.activity, R.string.group_manage_exit_failed, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Applies the server's group data by mode. Mode 0 stores the group on the activity, persists it
    * and refreshes the admin text, and mode 2 also rebinds the screen and opens a share chooser.
    * Mode 1 and other values ignore the argument and run the leave flow.
    */
   public final void applyGroupInfo(GroupInfo group) {
      switch(this.mode) {
      case 0:
         this.dialog.dismiss();
         // A null group in mode 0 only dismisses the dialog, so the activity keeps its previous
         // groupInfo.
         if(group != null) {
            this.activity.groupInfo = group;
            GroupManageActivity.saveGroup(this.activity, group);
            this.activity.updateAdminText(group);
            return;
         }
         break;
      case 2:
         this.dialog.dismiss();
         this.activity.groupInfo = group;
         this.activity.bindGroupInfo(group);
         GroupManageActivity.saveGroup(this.activity, group);
         // The share text is built from the group id, so without an id the update is saved but no
         // chooser appears.
         if(!TextUtils.isEmpty(this.activity.groupId)) {
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", this.activity.getString(R.string.share_group_content, new Object[]{this.activity.groupId}));

            try {
               this.activity.startActivity(Intent.createChooser(shareIntent, this.activity.getString(R.string.share_group_title)));
               return;
            } catch (Exception e) {
               return;
            }
         }
         break;
      default:
         this.dialog.dismiss();
         // When there is no application context, the cache cleanup is skipped, but the toast and
         // finish still run.
         if(this.activity.getApplicationContext() != null) {
            // drop the left group from the cached list and clear its conversation
            ArrayList<GroupInfo> groups = ApiClient.loadGroups(this.activity);
            ArrayList<GroupInfo> remaining = new ArrayList<>();

            for(GroupInfo item : groups) {
               // Keeps each non-null entry whose id differs from this screen's group. Entries with
               // a null id are dropped too, so the saved list can shrink by more than one.
               if(item != null && item.groupId != null && !item.groupId.equals(this.activity.groupId)) {
                  remaining.add(item);
               }
            }

            ApiClient.saveGroups(this.activity, remaining);
            (new MessageStore(this.activity)).clearConversation(this.activity.groupId, true, 0L);
         }

         Toast.makeText(this.activity, R.string.group_manage_exit_success, Toast.LENGTH_SHORT).show();
         this.activity.finish();
      }
   }

   @Override
   public final void onSuccess(Object result) {
      switch(this.mode) {
      case 0:
         this.applyGroupInfo((GroupInfo)result);
         return;
      case 1:
         this.dialog.dismiss();
         // Uses the same filtering as the leave flow in applyGroupInfo and runs it before the
         // success toast and finish.
         ArrayList groups = ApiClient.loadGroups(this.activity);
         ArrayList remaining = new ArrayList();
         Iterator iterator = groups.iterator();

         while(iterator.hasNext()) {
            GroupInfo item = (GroupInfo)iterator.next();
            if(item != null && item.groupId != null && !item.groupId.equals(this.activity.groupId)) {
               remaining.add(item);
            }
         }

         ApiClient.saveGroups(this.activity, remaining);
         MessageStore messageStore = new MessageStore(this.activity);
         messageStore.clearConversation(this.activity.groupId, true, 0L);
         Toast.makeText(this.activity, R.string.group_manage_dissolve_success, Toast.LENGTH_SHORT).show();
         this.activity.finish();
         return;
      case 2:
         this.applyGroupInfo((GroupInfo)result);
         return;
      default:
         this.applyGroupInfo((GroupInfo)result);
      }
   }

   public GroupOperationCallback(GroupManageActivity activity, ProgressDialog dialog, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.dialog = dialog;
   }
}
