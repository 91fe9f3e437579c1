/*
 * Callback of the mute-all request from the group management screen. On success it stores the
 * returned group in the activity, saves it and rebinds the switch. On failure it shows a network
 * toast and rebinds the group from before the change, with the same editable flag.
 */
package app.group;

import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import app.chat.model.GroupInfo;
import app.net.Callback;

/**
 * Result of the "mute all" switch (group/set_mute_all). The returned group is stored and bound;
 * a failure rebinds the group shown before, which puts the switch back.
 */
public final class MuteAllCallback implements Callback {
    public final GroupManageActivity activity;
    public final boolean editable;
    public final boolean enabled;
    public final GroupInfo previous;

    public MuteAllCallback(GroupManageActivity activity, boolean editable, boolean enabled, GroupInfo previous) {
        this.activity = activity;
        this.editable = editable;
        this.enabled = enabled;
        this.previous = previous;
    }

    @Override
    public final void onSuccess(Object result) {
        GroupInfo group = (GroupInfo) result;
        // A null result changes nothing, so the stored group and the switch keep their current
        // state.
        if (group != null) {
            activity.groupInfo = group;
            // Saved before binding, so the stored copy matches what the switch shows.
            GroupManageActivity.saveGroup(activity, group);
            activity.bindMuteAllSwitch(group, editable);
        }
    }

    @Override
    public final void onError(String message) {
        Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
        // previous is the group as it was before the toggle, so rebinding it restores the old
        // switch position.
        activity.bindMuteAllSwitch(previous, editable);
    }
}
