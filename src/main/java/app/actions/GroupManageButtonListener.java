/*
 * Handles the button clicks on the group management screen, with one listener instance per button
 * carrying its action code. Most branches first check the user's role through isOwner or isAdmin
 * and show a toast when it is lacking. Otherwise they open a picker or another screen, or build a
 * dialog. The dialog buttons use further listeners (GroupManageClickListener,
 * GroupManageDialogListener, DialogActionListener), each given its own code, and those listeners
 * carry out the change. This class only collects input and builds dialogs; apart from the
 * background check, it makes no ApiClient calls.
 */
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
public final class GroupManageButtonListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch in onClick. Any value above 7 falls to default, which deletes the
     * announcement.
     */
    public final int action;
    /**
     * The screen whose state (group id, group info, announcement, member map) every branch reads
     * and whose methods it calls.
     */
    public final GroupManageActivity groupActivity;

    public GroupManageButtonListener(GroupManageActivity groupActivity, int action) {
        this.action = action;
        this.groupActivity = groupActivity;
    }

    @Override
    public final void onClick(android.view.View view) {
        int action = this.action;
        GroupManageActivity groupActivity = this.groupActivity;
        switch (action) {            case 0:
                groupActivity.onHeaderClick();
                return;
            case 1:
                // Nothing is offered before the group id is known.
                if (TextUtils.isEmpty(groupActivity.groupId)) {
                    return;
                }
                // The clear entry is listed only when a background is stored for this group, so
                // index 1 exists only in the two-item list.
                String[] items = ApiClient.hasChatBackground(groupActivity, groupActivity.groupId, true) ? new String[]{groupActivity.getString(R.string.chat_background_set), groupActivity.getString(R.string.chat_background_clear)} : new String[]{groupActivity.getString(R.string.chat_background_set)};
                // The tapped item index is passed to GroupManageClickListener built with code 4:
                // index 0 means set, and index 1 exists only when a background is stored.
                new DialogWrapper(groupActivity).setTitle(R.string.chat_background_title).setItems(items, new GroupManageClickListener(groupActivity, 4)).show();
                return;
            case 2:
                // Only the owner may change the avatar. The picked image returns under request
                // code 2001.
                if (!groupActivity.isOwner()) {
                    Toast.makeText(groupActivity, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                android.content.Intent intent = new android.content.Intent("android.intent.action.GET_CONTENT");
                // Only images from openable sources are offered.
                intent.setType("image/*");
                intent.addCategory("android.intent.category.OPENABLE");
                groupActivity.startActivityForResult(android.content.Intent.createChooser(intent, groupActivity.getString(R.string.group_manage_avatar)), 2001);
                return;
            case 3:
                // Only admins may open the invite screen. It receives the group id as "group_id".
                if (!groupActivity.isAdmin()) {
                    Toast.makeText(groupActivity, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                android.content.Intent inviteIntent = new android.content.Intent(groupActivity, GroupInviteActivity.class);
                inviteIntent.putExtra("group_id", groupActivity.groupId);
                groupActivity.startActivity(inviteIntent);
                return;
            case 4:
                // The owner cannot leave and gets a toast instead. Everyone else gets a confirm
                // dialog.
                if (groupActivity.isOwner()) {
                    Toast.makeText(groupActivity, R.string.group_manage_exit_owner, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Confirming runs GroupManageClickListener code 1. The cancel button is given
                    // no listener of its own.
                    new DialogWrapper(groupActivity).setTitle(R.string.group_manage_exit).setMessage(R.string.group_manage_exit_confirm).setPositiveButton(R.string.group_manage_exit_action, new GroupManageClickListener(groupActivity, 1)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
            case 5:
                // This is the reverse of leaving: only the owner gets the confirm dialog, and its
                // positive button runs GroupManageClickListener code 3.
                if (!groupActivity.isOwner()) {
                    Toast.makeText(groupActivity, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    new DialogWrapper(groupActivity).setTitle(R.string.group_manage_dissolve).setMessage(R.string.group_manage_dissolve_confirm).setPositiveButton(R.string.group_manage_dissolve_action, new GroupManageClickListener(groupActivity, 3)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
            case 6:
                // Only the owner can edit admins, and only after groupInfo has loaded.
                if (groupActivity.isOwner()) {
                    // An owner whose groupInfo has not loaded yet gets no dialog and no toast.
                    if (groupActivity.groupInfo == null) {
                        return;
                    }
                    // The list can hold empty ids, the owner's id and repeats; the loop below
                    // removes all of these.
                    ArrayList<String> memberIds = groupActivity.collectMemberIds(groupActivity.groupInfo);
                    // Checked twice: once before filtering and again after, because the filter can
                    // empty the list.
                    if (memberIds.isEmpty()) {
                        Toast.makeText(groupActivity, R.string.group_manage_admin_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<String> candidateIds = new ArrayList<>();
                    Iterator<String> it = memberIds.iterator();
                    while (it.hasNext()) {
                        String memberId = it.next();
                        if (!TextUtils.isEmpty(memberId)) {
                            String ownerId = groupActivity.groupInfo.ownerId;
                            // Empty ids, the owner and duplicates are dropped. Example: [A, owner,
                            // A, ""] becomes [A].
                            if ((ownerId == null || !ownerId.equals(memberId)) && !candidateIds.contains(memberId)) {
                                candidateIds.add(memberId);
                            }
                        }
                    }
                    if (candidateIds.isEmpty()) {
                        Toast.makeText(groupActivity, R.string.group_manage_admin_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Ids in authorityList are the current admins. A candidate starts ticked when
                    // its id appears there.
                    ArrayList<String> authorityList = groupActivity.groupInfo.getAuthorityList();
                    // The names, checked and candidateIds are parallel by index. DialogActionListener
                    // pairs candidateIds[i] with checked[i], so their order must not change.
                    String[] names = new String[candidateIds.size()];
                    boolean[] checked = new boolean[candidateIds.size()];
                    for (int index = 0; index < candidateIds.size(); index++) {
                        String memberId = candidateIds.get(index);
                        // memberMap can lack a profile for a member whose details have not loaded.
                        UserProfile userProfile = (UserProfile) groupActivity.memberMap.get(memberId);
                        // Members without a loaded profile are shown by their id.
                        names[index] = userProfile != null ? userProfile.getDisplayName() : memberId;
                        checked[index] = authorityList.contains(memberId);
                    }
                    DialogWrapper dialogWrapper = new DialogWrapper(groupActivity);
                    dialogWrapper.setTitle(R.string.group_manage_admins);
                    // 多选列表直接写入对话框参数
                    GroupMultiChoiceListener multiChoiceListener = new GroupMultiChoiceListener(checked);
                    // checked is the same array held by the choice listener and the confirm listener,
                    // so ticks made in the dialog are what the confirm reads.
                    dialogWrapper.setMultiChoiceItems(names, checked, multiChoiceListener);
                    // The arrays are built anew on every click. Ticks made in a dialog that is
                    // cancelled are therefore lost and are not carried into the next opening.
                    dialogWrapper.setPositiveButton(R.string.profile_update, new DialogActionListener(groupActivity, candidateIds, checked, 2)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
                // Non-owners reach this toast.
                Toast.makeText(groupActivity, R.string.group_manage_owner_only, Toast.LENGTH_SHORT).show();
                return;
            case 7:
                // Only admins may edit the announcement. The current text is prefilled with the
                // cursor at the end.
                if (!groupActivity.isAdmin()) {
                    Toast.makeText(groupActivity, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The EditText is built in code and set as the dialog's view.
                // GroupManageDialogListener code 1 receives this same instance so it can read the
                // typed text when Publish is tapped.
                android.widget.EditText editText = new android.widget.EditText(groupActivity);
                editText.setHint(R.string.group_announcement_hint);
                GroupNotice groupNotice = groupActivity.announcement;
                // With no announcement or empty content, the field stays blank and only the hint
                // shows.
                if (groupNotice != null && !TextUtils.isEmpty(groupNotice.content)) {
                    editText.setText(groupActivity.announcement.content);
                    editText.setSelection(groupActivity.announcement.content.length());
                }
                new DialogWrapper(groupActivity).setTitle(R.string.group_announcement_edit).setView(editText).setPositiveButton(R.string.group_announcement_publish, new GroupManageDialogListener(groupActivity, editText, 1)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                return;
            default:
                // Only admins may delete. With no announcement text, the click does nothing and
                // shows no message.
                if (!groupActivity.isAdmin()) {
                    Toast.makeText(groupActivity, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
                    return;
                }
                GroupNotice currentNotice = groupActivity.announcement;
                if (currentNotice != null && !TextUtils.isEmpty(currentNotice.content)) {
                    // Confirming the delete runs GroupManageClickListener code 2.
                    new DialogWrapper(groupActivity).setTitle(R.string.group_announcement_delete).setMessage(R.string.group_announcement_delete_confirm).setPositiveButton(R.string.group_announcement_delete, new GroupManageClickListener(groupActivity, 2)).setNegativeButton(android.R.string.cancel, (android.content.DialogInterface.OnClickListener) null).show();
                    return;
                }
                return;
        }
    }
}
