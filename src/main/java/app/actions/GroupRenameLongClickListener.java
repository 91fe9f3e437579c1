/*
 * Opens a rename dialog on a long press after two checks in order: the user must be the owner, and
 * the group info must be loaded. The edit box is prefilled with the current name. When the
 * positive button is pressed, the box is handed to GroupManageDialogListener with code 0.
 */
package app.actions;

import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import app.font.request.DialogWrapper;

/**
 * 长按群名弹出改名对话框（仅群主可用）。
 */
public final class GroupRenameLongClickListener implements android.view.View.OnLongClickListener {
    public final GroupManageActivity activity;

    public GroupRenameLongClickListener(GroupManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(android.view.View view) {
        GroupManageActivity groupManageActivity = this.activity;
        if (!groupManageActivity.isOwner()) {
            Toast.makeText(groupManageActivity, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
            // Every path returns true, so the long press is consumed even when no dialog opens.
            return true;
        } else if (groupManageActivity.groupInfo == null) {
            return true;
        } else {
            android.widget.EditText editText = new android.widget.EditText(groupManageActivity);
            String name = groupManageActivity.groupInfo.groupName;
            // An empty group name falls back to the group id. Setting the selection to the length
            // puts the cursor after the prefilled text.
            if (TextUtils.isEmpty(name)) {
                name = groupManageActivity.groupInfo.groupId;
            }
            if (!TextUtils.isEmpty(name)) {
                editText.setText(name);
                editText.setSelection(name.length());
            }
            new DialogWrapper(groupManageActivity).setTitle(R.string.group_manage_rename_title).setView(editText).setPositiveButton(R.string.group_manage_rename_share, new GroupManageDialogListener(groupManageActivity, editText, 0)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
            return true;
        }
    }
}
