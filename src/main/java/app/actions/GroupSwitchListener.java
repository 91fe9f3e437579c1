/*
 * Switch listener on the group management screen. Mode 0 posts the join-approval setting, and any
 * other mode posts the mute-all setting, each with "1" or "0" from the switch state. Only admins
 * send requests. Any other user gets a toast, and the switch is rebound through the activity.
 */
package app.actions;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import java.util.HashMap;

import api.ApiClient;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;
import app.group.MuteAllCallback;

public final class GroupSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final GroupManageActivity activity;
    public final GroupInfo group;
    /**
     * editable is not used in the request itself; it is only passed on to the result callback.
     */
    public final boolean editable;
    public final int mode;

    public GroupSwitchListener(GroupManageActivity activity, GroupInfo group, boolean editable, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.group = group;
        this.editable = editable;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            default: {
                GroupManageActivity activity = this.activity;
                GroupInfo group = this.group;
                boolean editable = this.editable;
                // With no group, the change is ignored and the switch keeps the user's new
                // position.
                if (group == null) break;
                // isAdmin is checked before anything is sent, so a non-admin flip never reaches
                // the server.
                if (activity.isAdmin()) {
                    UserProfile user = activity.userManager.loadProfile();
                    // If an admin has no loaded profile, nothing is sent and the switch stays as
                    // flipped.
                    if (user != null) {
                        String groupId = group.groupId;
                        String userTel = user.phone;
                        // MuteAllCallback gets the new checked state and the group so it can
                        // handle the outcome of the request.
                        MuteAllCallback callback = new MuteAllCallback(activity, editable, isChecked, group);
                        HashMap map = android.support.v4.app.ScreenHelpers.params("group_id", groupId, "user_id", userTel);
                        map.put("enabled", isChecked ? "1" : "0");
                        ApiClient.post("group/set_mute_all", map, new CompositeHelper(10), callback);
                    }
                    break;
                }
                Toast.makeText(activity, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                // Non-admins get bindMuteAllSwitch called with false instead of a request.
                activity.bindMuteAllSwitch(group, false);
                break;
            }
            case 0: {
                GroupManageActivity activity = this.activity;
                GroupInfo group = this.group;
                boolean editable = this.editable;
                if (group == null) break;
                if (activity.isAdmin()) {
                    UserProfile user = activity.userManager.loadProfile();
                    if (user != null) {
                        String groupId = group.groupId;
                        String userTel = user.phone;
                        // GroupToggleCallback in mode 1 receives the outcome along with the group
                        // and editable.
                        GroupToggleCallback callback = new GroupToggleCallback(activity, editable, group, 1);
                        HashMap map = android.support.v4.app.ScreenHelpers.params("group_id", groupId, "user_id", userTel);
                        map.put("enabled", isChecked ? "1" : "0");
                        // Same flow as mute-all, but posted to group/set_join_approval, with
                        // GroupToggleCallback in mode 1 handling the reply.
                        ApiClient.post("group/set_join_approval", map, new CompositeHelper(9), callback);
                    }
                    break;
                }
                Toast.makeText(activity, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                // Non-admins get bindApprovalSwitch called with false instead of a request.
                activity.bindApprovalSwitch(group, false);
                break;
            }
        }
    }
}
