/*
 * Applies the reply to a group toggle request on the GroupManageActivity screen. A reply reaches
 * onSuccess, which casts it to GroupInfo and hands it to applyGroupInfo. A failure reaches
 * onError. Mode 0 either binds and saves the merged group, or updates the shared mutedMemberIds
 * set and the member adapter, and then shows a toast. Other modes replace activity.groupInfo, save
 * it and rebind the approval switch. Each instance carries the enable flag and value fixed when
 * the request was sent, so one instance serves exactly one request.
 */
package app.actions;

import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import java.util.HashSet;

import app.adapter.GroupMemberAdapter;
import app.chat.model.GroupInfo;
import app.net.Callback;

/**
 * Mode 0 handles muting a member; any other mode handles the approval switch, with value holding
 * the GroupInfo shown before the change.
 */
public final class GroupToggleCallback implements Callback {
    public final int mode;
    public final GroupManageActivity activity;
    /**
     * The requested new state. For mode 0, true mutes and false unmutes. For other modes it is
     * passed unchanged to bindApprovalSwitch, both on success and on failure.
     */
    public final boolean enable;
    /**
     * Cast to String in mode 0, where it is the member id added to or removed from mutedMemberIds.
     * Cast to GroupInfo in onError for other modes. The wrong type throws ClassCastException only
     * when that path runs.
     */
    public final Object value;

    public final void applyGroupInfo(GroupInfo group) {
        int mode = this.mode;
        GroupManageActivity activity = this.activity;
        boolean enable = this.enable;
        switch (mode) {
            case 0:
                if (group != null) {
                    // A returned group is merged with the current name, bound and saved.
                    activity.bindGroupInfo(activity.groupInfo = GroupManageActivity.mergeGroupName(activity, group));
                    // The save runs after the assignment, so the merged group is stored rather
                    // than the raw reply.
                    GroupManageActivity.saveGroup(activity, activity.groupInfo);
                } else {
                    Object value = this.value;
                    if (enable) {
                        // Without a returned group the mute change is applied locally from value
                        // and enable.
                        activity.mutedMemberIds.add((String) value);
                    } else {
                        activity.mutedMemberIds.remove((String) value);
                    }
                    GroupMemberAdapter adapter = activity.memberAdapter;
                    HashSet<String> ids = activity.mutedMemberIds;
                    // The adapter gets its own copy, so later edits to mutedMemberIds reach it
                    // only through this refresh.
                    adapter.mutedIds = ids == null ? new HashSet<>() : new HashSet<>(ids);
                    adapter.notifyDataSetChanged();
                }
                // The success toast shows whether or not a group came back.
                Toast.makeText(activity, enable ? R.string.group_member_mute_success : R.string.group_member_unmute_success, Toast.LENGTH_SHORT)
                        .show();
                return;
            default:
                // A null reply in this mode changes nothing: no save, no rebind and no toast.
                if (group != null) {
                    // The reply replaces the screen's group as it is, without the name merge that
                    // mode 0 applies.
                    activity.groupInfo = group;
                    GroupManageActivity.saveGroup(activity, group);
                    activity.bindApprovalSwitch(group, enable);
                }
                return;
        }
    }

    public GroupToggleCallback(GroupManageActivity activity, boolean enable, Object value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enable = enable;
        this.value = value;
    }

    @Override
    public final void onError(String message) {
        int mode = this.mode;
        GroupManageActivity activity = this.activity;
        switch (mode) {
            case 0:
                (message != null && message.trim().length() > 0 ? Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                        : Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT)).show();
                return;
            default: {
                Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                GroupInfo previous = (GroupInfo) this.value;
                // Rebinding to the previous group with enable reverts the switch after a failure.
                activity.bindApprovalSwitch(previous, enable);
                return;
            }
        }
    }

    @Override
    public final void onSuccess(Object result) {
        // Both modes take the same path.
        switch (mode) {
            case 0:
                applyGroupInfo((GroupInfo) result);
                return;
            default:
                applyGroupInfo((GroupInfo) result);
                return;
        }
    }
}
