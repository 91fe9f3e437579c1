package app.actions;

import android.text.TextUtils;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;

import api.ApiClient;
import app.chat.model.GroupNotice;
import app.chat.model.UserProfile;
import app.font.request.DialogWrapper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * GroupManageActivity 的各个点击动作，按 action 分派。
 */
public final class GroupManageClickListener2 implements android.view.View.OnClickListener {
    /**
     * Selects the branch in onClick. Any value above 7 falls to default, which deletes the
     * announcement.
     */
    public final int action;
    public final GroupManageActivity groupActivity;

    public GroupManageClickListener2(GroupManageActivity groupActivity, int action) {
        this.action = action;
        this.groupActivity = groupActivity;
    }

    @Override
    public final void onClick(android.view.View view) {
        int i = this.action;
        GroupManageActivity groupActivity3 = this.groupActivity;
        switch (i) {            case 0:
                groupActivity3.onHeaderClick();
                return;
            case 1:
                // Nothing is offered before the group id is known.
                if (TextUtils.isEmpty(groupActivity3.groupId)) {
                    return;
                }
                // The clear entry is listed only when a background is stored for this group, so
                // index 1 exists only in the two-item list.
                String[] strArr = ApiClient.hasChatBackground(groupActivity3, groupActivity3.groupId, true) ? new String[]{groupActivity3.getString(R.string.chat_background_set), groupActivity3.getString(R.string.chat_background_clear)} : new String[]{groupActivity3.getString(R.string.chat_background_set)};
                new DialogWrapper(groupActivity3).setTitleRes(R.string.chat_background_title).setItems(strArr, new GroupManageClickListener(groupActivity3, 4)).show();
                return;
            case 2:
                // Only the owner may change the avatar. The picked image returns under request
                // code 2001.
                if (!groupActivity3.isOwner()) {
                    Toast.makeText(groupActivity3, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                android.content.Intent intent = new android.content.Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                intent.addCategory("android.intent.category.OPENABLE");
                groupActivity3.startActivityForResult(android.content.Intent.createChooser(intent, groupActivity3.getString(R.string.group_manage_avatar)), 2001);
                return;
            case 3:
                // Only admins may open the invite screen. It receives the group id as "group_id".
                if (!groupActivity3.isAdmin()) {
                    Toast.makeText(groupActivity3, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                android.content.Intent intent2 = new android.content.Intent(groupActivity3, GroupInviteActivity.class);
                intent2.putExtra("group_id", groupActivity3.groupId);
                groupActivity3.startActivity(intent2);
                return;
            case 4:
                // The owner cannot leave and gets a toast instead. Everyone else gets a confirm
                // dialog.
                if (groupActivity3.isOwner()) {
                    Toast.makeText(groupActivity3, R.string.group_manage_exit_owner, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    new DialogWrapper(groupActivity3).setTitleRes(R.string.group_manage_exit).setMessageRes(R.string.group_manage_exit_confirm).setPositiveButton(R.string.group_manage_exit_action, new GroupManageClickListener(groupActivity3, 1)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
            case 5:
                if (!groupActivity3.isOwner()) {
                    Toast.makeText(groupActivity3, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    new DialogWrapper(groupActivity3).setTitleRes(R.string.group_manage_dissolve).setMessageRes(R.string.group_manage_dissolve_confirm).setPositiveButton(R.string.group_manage_dissolve_action, new GroupManageClickListener(groupActivity3, 3)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
            case 6:
                // Only the owner can edit admins, and only after groupInfo has loaded.
                if (groupActivity3.isOwner()) {
                    if (groupActivity3.groupInfo == null) {
                        return;
                    }
                    ArrayList<String> memberIds = groupActivity3.collectMemberIds(groupActivity3.groupInfo);
                    // Checked twice: once before filtering and again after, because the filter can
                    // empty the list.
                    if (memberIds.isEmpty()) {
                        Toast.makeText(groupActivity3, R.string.group_manage_admin_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<String> arrayList = new ArrayList<>();
                    Iterator<String> it = memberIds.iterator();
                    while (it.hasNext()) {
                        String next = it.next();
                        if (!TextUtils.isEmpty(next)) {
                            String str = groupActivity3.groupInfo.ownerId;
                            // Empty ids, the owner and duplicates are dropped. Example: [A, owner,
                            // A, ""] becomes [A].
                            if ((str == null || !str.equals(next)) && !arrayList.contains(next)) {
                                arrayList.add(next);
                            }
                        }
                    }
                    if (arrayList.isEmpty()) {
                        Toast.makeText(groupActivity3, R.string.group_manage_admin_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<String> authorityList = groupActivity3.groupInfo.getAuthorityList();
                    // The names, zArr and arrayList are parallel by index. DialogActionListener
                    // pairs arrayList[i] with zArr[i], so their order must not change.
                    String[] strArr2 = new String[arrayList.size()];
                    boolean[] zArr = new boolean[arrayList.size()];
                    for (int i2 = 0; i2 < arrayList.size(); i2++) {
                        String str2 = arrayList.get(i2);
                        UserProfile userProfile = (UserProfile) groupActivity3.memberMap.get(str2);
                        // Members without a loaded profile are shown by their id.
                        strArr2[i2] = userProfile != null ? userProfile.getDisplayName() : str2;
                        zArr[i2] = authorityList.contains(str2);
                    }
                    DialogWrapper dialogWrapper = new DialogWrapper(groupActivity3);
                    dialogWrapper.setTitleRes(R.string.group_manage_admins);
                    // 多选列表直接写入对话框参数
                    GroupMultiChoiceListener multiChoiceListener = new GroupMultiChoiceListener(zArr);
                    // zArr is the same array held by the choice listener and the confirm listener,
                    // so ticks made in the dialog are what the confirm reads.
                    dialogWrapper.setMultiChoiceItems(strArr2, zArr, multiChoiceListener);
                    dialogWrapper.setPositiveButton(R.string.profile_update, new DialogActionListener(groupActivity3, arrayList, zArr, 2)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
                Toast.makeText(groupActivity3, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
                return;
            case 7:
                // Only admins may edit the announcement. The current text is prefilled with the
                // cursor at the end.
                if (!groupActivity3.isAdmin()) {
                    Toast.makeText(groupActivity3, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                android.widget.EditText editText = new android.widget.EditText(groupActivity3);
                editText.setHint(R.string.group_announcement_hint);
                GroupNotice groupNotice = groupActivity3.announcement;
                if (groupNotice != null && !TextUtils.isEmpty(groupNotice.content)) {
                    editText.setText(groupActivity3.announcement.content);
                    editText.setSelection(groupActivity3.announcement.content.length());
                }
                new DialogWrapper(groupActivity3).setTitleRes(R.string.group_announcement_edit).setCustomView(editText).setPositiveButton(R.string.group_announcement_publish, new GroupManageDialogListener(groupActivity3, editText, 1)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                return;
            default:
                // Only admins may delete. With no announcement text, the click does nothing and
                // shows no message.
                if (!groupActivity3.isAdmin()) {
                    Toast.makeText(groupActivity3, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                GroupNotice groupNotice2 = groupActivity3.announcement;
                if (groupNotice2 != null && !TextUtils.isEmpty(groupNotice2.content)) {
                    new DialogWrapper(groupActivity3).setTitleRes(R.string.group_announcement_delete).setMessageRes(R.string.group_announcement_delete_confirm).setPositiveButton(R.string.group_announcement_delete, new GroupManageClickListener(groupActivity3, 2)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
                return;
        }
    }
}
