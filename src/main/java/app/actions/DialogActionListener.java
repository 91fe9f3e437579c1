/*
 * Handles a click in one of several dialogs by switching on kind, which also decides how target,
 * payload and extra are cast. Kind 0 applies a pin or archive action to a conversation and
 * refreshes the chat list. Kind 1 saves or clears a contact remark in local preferences. Kind 2
 * posts the checked members as a group's admins, and kind 3 hands a trimmed reason to the request
 * screen. Any other kind records an update version to skip. Each kind must be built with its
 * matching object types, or the casts throw ClassCastException.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import api.ApiClient;
import app.chat.model.ConversationSummary;
import app.chat.model.UpdateInfo;
import app.chat.model.GroupJoinRequest;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;
import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.GroupRequestActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 3 takes the default update-skip
     * branch.
     */
    public final int kind;
    /**
     * The runtime types of these three depend on kind; kind 2, for example, expects a
     * GroupManageActivity, a List of member ids and a boolean array at least as long as that list.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    public DialogActionListener(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                ChatListFragment fragment = (ChatListFragment) target;
                List<Integer> actionIds = (List<Integer>) payload;
                ConversationSummary item = (ConversationSummary) extra;
                // which is the clicked row and indexes actionIds, so a list like [1, 3] maps row 1
                // to action 3; out-of-range values, such as negative button codes, return before
                // any change.
                if (which < 0 || which >= actionIds.size()) return;
                int actionId = actionIds.get(which);
                if (item == null || fragment.getContext() == null) {
                    return;
                }
                String chatId = item.conversationId;
                if (TextUtils.isEmpty(chatId)) {
                    return;
                }
                // 1 pins and unarchives, 2 unpins, 3 archives and unpins, and 4 unarchives, so a
                // conversation is never left both pinned and archived by these actions; an unknown
                // id changes nothing but the list is still refreshed.
                switch (actionId) {
                    case 1:
                        ApiClient.setPinned(fragment.getContext(), chatId, item.group, true);
                        ApiClient.setArchived(fragment.getContext(), chatId, item.group, false);
                        break;
                    case 2:
                        ApiClient.setPinned(fragment.getContext(), chatId, item.group, false);
                        break;
                    case 3:
                        ApiClient.setArchived(fragment.getContext(), chatId, item.group, true);
                        ApiClient.setPinned(fragment.getContext(), chatId, item.group, false);
                        break;
                    case 4:
                        ApiClient.setArchived(fragment.getContext(), chatId, item.group, false);
                        break;
                }
                fragment.refreshChatList();
                return;
            }
            case 1: {
                ContactsFragment fragment = (ContactsFragment) target;
                EditText input = (EditText) payload;
                UserProfile friend = (UserProfile) extra;
                String remark = input.getText().toString().trim();
                Context ctx = fragment.getContext();
                String userId = friend.phone;
                if (ctx != null && !TextUtils.isEmpty(userId)) {
                    // Remarks are kept in the private oldchat_remarks preferences under a key that
                    // remarkKey builds from the context and the friend's phone; a blank remark
                    // removes the key instead of storing an empty string.
                    SharedPreferences sp = ctx.getSharedPreferences("oldchat_remarks", Context.MODE_PRIVATE);
                    String key = ApiClient.remarkKey(ctx, userId);
                    SharedPreferences.Editor ed = sp.edit();
                    if (TextUtils.isEmpty(remark)) {
                        ed.remove(key);
                    } else {
                        ed.putString(key, remark.trim());
                    }
                    ed.apply();
                }
                fragment.refreshList();
                return;
            }
            case 2: {
                GroupManageActivity activity = (GroupManageActivity) target;
                List<String> memberIds = (List<String>) payload;
                boolean[] checked = (boolean[]) extra;
                ArrayList<String> selectedAdmins = new ArrayList<>();
                // checked is read in step with memberIds, so it must be at least as long; ids [a,
                // b, c] with [true, false, true] select a and c.
                for (int i = 0; i < memberIds.size(); i++) {
                    if (checked[i]) {
                        selectedAdmins.add(memberIds.get(i));
                    }
                }
                UserProfile currentUser = activity.userManager.loadProfile();
                // Without a stored profile nothing is sent and no progress dialog appears.
                if (currentUser != null) {
                    ProgressDialog pd = ProgressDialog.show(activity, null, activity.getString(R.string.action_uploading), true, false);
                    String groupId = activity.groupInfo.groupId;
                    String ownerUserId = currentUser.phone;
                    GroupOperationCallback cb = new GroupOperationCallback(activity, pd, 0);
                    HashMap<String, String> params = android.support.v4.app.ScreenHelpers.params("group_id", groupId, "owner_id", ownerUserId);
                    String adminField;
                    // An empty selection still sends the admins field, as an empty string, rather
                    // than leaving it out.
                    if (!selectedAdmins.isEmpty()) {
                        adminField = ApiClient.joinList(selectedAdmins);
                    } else {
                        adminField = "";
                    }
                    params.put("admins", adminField);
                    CompositeHelper helper = new CompositeHelper(8);
                    ApiClient.post("group/set_admins", params, helper, cb);
                }
                return;
            }
            case 3: {
                GroupRequestActivity activity = (GroupRequestActivity) target;
                EditText reasonInput = (EditText) payload;
                GroupJoinRequest request = (GroupJoinRequest) extra;
                String reason = reasonInput.getText().toString().trim();
                // The reason is trimmed, and false is passed as the second argument.
                activity.respondToRequest(request, false, reason);
                return;
            }
            default: {
                CheckBox checkbox = (CheckBox) target;
                SharedPreferences prefs = (SharedPreferences) payload;
                UpdateInfo settings = (UpdateInfo) extra;
                // An unchecked box closes the dialog without writing anything.
                if (checkbox.isChecked()) {
                    prefs.edit().putInt("skip_version", settings.versionCode).apply();
                    return;
                }
                return;
            }
        }
    }
}
