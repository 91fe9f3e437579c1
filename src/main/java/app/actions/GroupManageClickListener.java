/*
 * Dialog button handler for the group management screen, where mode picks the action. Mode 0 marks
 * the announcement read, 1 leaves the group, 2 deletes the announcement, and 3 dissolves the
 * group. Any other mode treats the clicked item as a choice between picking and clearing the chat
 * background. The network modes post to ApiClient with the group id and the stored profile's
 * phone, which exit sends as user_id and dissolve as owner_id. Results go to
 * GroupOperationCallback or GroupManageCallback.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ScreenHelpers;
import android.text.TextUtils;
import android.widget.Toast;

import app.chat.model.UserProfile;
import app.compat.CompositeHelper;
import app.net.ForwardingCallback;
import api.ApiClient;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

public final class GroupManageClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final GroupManageActivity activity;

    public GroupManageClickListener(GroupManageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        GroupManageActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.markAnnouncementRead();
                return;
            case 1:
                // Each network mode needs a stored profile, otherwise the tap does nothing. Exit
                // and dissolve show a non-cancelable dialog handed to GroupOperationCallback.
                UserProfile profile = activity.userManager.loadProfile();
                if (profile != null) {
                    // The arguments give no title, an indeterminate spinner and a dialog that
                    // cannot be cancelled, so the user cannot dismiss it while the request runs.
                    ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.group_manage_exit_loading), true, false);
                    String groupId = activity.groupId;
                    String userId = profile.phone;
                    GroupOperationCallback taskCallback = new GroupOperationCallback(activity, dialog, 3);
                    ApiClient.post("group/exit_group", ScreenHelpers.params("group_id", groupId, "user_id", userId), new CompositeHelper(20), taskCallback);
                    return;
                }
                return;
            case 2:
                UserProfile announceProfile = activity.userManager.loadProfile();
                // Deleting the announcement also needs a non-empty phone, and it shows no progress
                // dialog.
                if (announceProfile != null && !TextUtils.isEmpty(announceProfile.phone)) {
                    String announceGroupId = activity.groupId;
                    String announceUserId = announceProfile.phone;
                    GroupManageCallback announcementCallback = new GroupManageCallback(activity, 4);
                    ApiClient.post("group/announcement/delete", ScreenHelpers.params("group_id", announceGroupId, "user_id", announceUserId), new ForwardingCallback(announcementCallback, 1));
                    return;
                }
                return;
            case 3:
                UserProfile ownerProfile = activity.userManager.loadProfile();
                if (ownerProfile != null) {
                    ProgressDialog dissolveDialog = ProgressDialog.show(activity, null, activity.getString(R.string.group_manage_dissolve_loading), true, false);
                    String dissolveGroupId = activity.groupId;
                    String ownerId = ownerProfile.phone;
                    // Dissolve uses GroupOperationCallback mode 1 and exit uses mode 3, so the
                    // same callback class can tell the two results apart.
                    GroupOperationCallback dissolveCallback = new GroupOperationCallback(activity, dissolveDialog, 1);
                    ApiClient.post("group/dissolve", ScreenHelpers.params("group_id", dissolveGroupId, "owner_id", ownerId), new ForwardingCallback(dissolveCallback, 4));
                    return;
                }
                return;
            default:
                // First item picks a background image, the other clears it
                if (which == 0) {
                    activity.getClass();
                    // This builds a GET_CONTENT chooser limited to openable images. The pick comes
                    // back to the activity's onActivityResult under request code 2002.
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("image/*");
                    intent.addCategory("android.intent.category.OPENABLE");
                    activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.chat_background_set)), 2002);
                    return;
                }
                // updateBackgroundStatus runs after the clear, so the screen reflects the new
                // state before the toast confirms it.
                ApiClient.clearChatBackground(activity, activity.groupId, true);
                activity.updateBackgroundStatus();
                Toast.makeText(activity, R.string.chat_background_clear_success, Toast.LENGTH_SHORT).show();
        }
    }
}
