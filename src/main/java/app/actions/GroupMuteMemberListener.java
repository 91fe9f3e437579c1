/*
 * Dialog listener that flips the mute state of one group member. It posts the opposite of the
 * stored state to group/mute_member, and GroupToggleCallback in mode 0 receives the result.
 */
package app.actions;

import android.content.DialogInterface;

import com.lanvonia.oldchat.ui.GroupManageActivity;

import java.util.HashMap;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;

public final class GroupMuteMemberListener implements DialogInterface.OnClickListener {
    public final GroupManageActivity activity;
    public final String tel;
    /**
     * muted is the member's state when the dialog was built; the request always asks for the
     * opposite.
     */
    public final boolean muted;

    public GroupMuteMemberListener(GroupManageActivity activity, String tel, boolean muted) {
        this.activity = activity;
        this.tel = tel;
        this.muted = muted;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean nextMuted = !this.muted;
        GroupManageActivity activity = this.activity;
        UserProfile user = activity.userManager.loadProfile();
        // Without a loaded profile the tap sends nothing.
        if (user != null) {
            String groupId = activity.groupId;
            String userTel = user.phone;
            String tel = this.tel;
            // GroupToggleCallback mode 0 receives nextMuted and the member's phone.
            GroupToggleCallback callback = new GroupToggleCallback(activity, nextMuted, tel, 0);
            HashMap map = android.support.v4.app.ScreenHelpers.params("group_id", groupId, "user_id", userTel);
            map.put("member_tel", tel);
            // The new state goes as "1" for muted and "0" for unmuted; for example, a muted member
            // gives enabled "0".
            map.put("enabled", nextMuted ? "1" : "0");
            ApiClient.post("group/mute_member", map, new CompositeHelper(11), callback);
        }
    }
}
