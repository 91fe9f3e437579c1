/*
 * Dialog listener for the group management screen that sends the text typed into an input dialog.
 * Mode 0 renames the group through ApiClient.updateGroup while a progress dialog is shown. Any
 * other mode posts the text as the group announcement. Both trim the input and refuse it when
 * empty, and both stop silently when no user profile is loaded.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import java.util.HashMap;

import api.ApiClient;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;

public final class GroupManageDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final GroupManageActivity activity;
    public final EditText input;

    public GroupManageDialogListener(GroupManageActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GroupManageActivity activity = this.activity;
        EditText input = this.input;
        switch (this.mode) {
            default: {
                // The announcement is trimmed, and blank input only shows the hint again.
                String content = input.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(activity, R.string.group_announcement_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
                UserProfile user = activity.userManager.loadProfile();
                // An announcement needs a user with a non-empty phone, sent as user_id; otherwise
                // the tap does nothing.
                if (user != null && !TextUtils.isEmpty(user.phone)) {
                    String groupId = activity.groupId;
                    String userTel = user.phone;
                    GroupManageCallback callback = new GroupManageCallback(activity, 3);
                    HashMap map = android.support.v4.app.ScreenHelpers.params("group_id", groupId, "user_id", userTel);
                    map.put("content", content);
                    ApiClient.post("group/announcement/set", map, new CompositeHelper(16), callback);
                    break;
                }
                break;
            }
            case 0: {
                String name = input.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(activity, R.string.error_input, Toast.LENGTH_SHORT).show();
                    break;
                }
                UserProfile user = activity.userManager.loadProfile();
                if (user != null) {
                    // The progress dialog cannot be cancelled and is passed to
                    // GroupOperationCallback in mode 2 along with the request.
                    ProgressDialog loading = ProgressDialog.show(activity, null, activity.getString(R.string.group_manage_update_loading), true, false);
                    ApiClient.updateGroup(activity.groupId, user.phone, name, null, new GroupOperationCallback(activity, loading, 2));
                    break;
                }
                break;
            }
        }
    }
}
