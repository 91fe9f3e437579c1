/*
 * Runs one of several screen actions on a click, picked by the integer action given at
 * construction. The target object is cast to the type that action expects, so a mismatched pair
 * throws ClassCastException. Form actions read trimmed input, check it, show a blocking progress
 * dialog and post a request through ApiClient, with an AsyncTaskHandler holding the activity and
 * dialog for the reply. Input that fails the check ends in a short toast and no request is sent.
 * Other actions open a popup menu, a confirm dialog or another screen, toggle a switch, or call
 * back into a fragment or activity. Every action outside 0 to 12 takes the message-list load-more
 * path.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.AddFriendActivity;
import com.lanvonia.oldchat.ui.BugReportActivity;
import com.lanvonia.oldchat.ui.CreateGroupActivity;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.JoinGroupActivity;
import com.lanvonia.oldchat.ui.MomentsActivity;
import com.lanvonia.oldchat.ui.ProfileEditActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;
import com.lanvonia.oldchat.ui.SettingsStorageActivity;

import app.adapter.ContactSelectAdapter;
import app.adapter.ConversationAdapter;
import app.adapter.MessageAdapter;
import app.adapter.MultiTypeAdapter;
import api.ApiClient;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;
import app.font.request.DialogWrapper;
import app.net.ForwardingCallback;
import app.net.ModelParser;
import android.support.v7.widget.PopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Chooses the switch branch in onClick; it also fixes which type target must have.
     */
    public final int action;
    /**
     * Held as Object and cast per action: an activity, fragment, switch or adapter.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        int action = this.action;
        // Fallback toast texts. The create-group branch keeps create_group_need_select when no
        // contact is chosen. The join and profile branches keep error_invalid_id when the id fails
        // normalization, and overwrite it only for other failures.
        int createGroupMessage = R.string.create_group_need_select;
        int idMessage = R.string.error_invalid_id;
        boolean shown = false;
        Object target = this.target;
        switch (action) {
            case 0: {
                // Action 0 sends a friend request for the typed phone number.
                AddFriendActivity activity = (AddFriendActivity) target;
                UserProfile user = activity.accountStore.getCurrentUser();
                String friendTel = android.support.v4.app.ScreenHelpers.trimmedText(activity.friendTelInput);
                // A logged-in user and a non-empty friend number are both required; otherwise
                // error_input is toasted and nothing is posted.
                if (user != null && !TextUtils.isEmpty(friendTel)) {
                    // Indeterminate and not cancelable, so the user waits until the handler that
                    // receives this dialog ends the request.
                    ProgressDialog dialog = ProgressDialog.show(activity, null,
                            activity.getString(R.string.add_friend_loading), true, false);
                    String tel = user.phone;
                    android.arch.lifecycle.AsyncTaskHandler handler = new android.arch.lifecycle.AsyncTaskHandler(activity, dialog, 9);
                    // Posts the current user's phone as user_tel with the typed number; the reply
                    // reaches the handler through ForwardingCallback.
                    ApiClient.post("user/add_friend", android.support.v4.app.ScreenHelpers.params("user_tel", tel, "friend_tel", friendTel),
                            new ForwardingCallback(handler, 8));
                } else {
                    Toast.makeText(activity, R.string.error_input, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                BugReportActivity activity = (BugReportActivity) target;
                UserProfile user = activity.accountStore.getCurrentUser();
                int message;
                // A report needs a user with a phone and non-empty content; these two failures
                // toast error_login or bug_report_empty.
                if (user != null && !TextUtils.isEmpty(user.phone)) {
                    String content = android.support.v4.app.ScreenHelpers.trimmedText(activity.contentInput);
                    if (!TextUtils.isEmpty(content)) {
                        String device = BugReportActivity.deviceInfo();
                        // Starts empty, so if the package lookup throws NameNotFoundException the
                        // report still goes out, carrying an empty app_version.
                        String version = "";
                        try {
                            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        ProgressDialog dialog = ProgressDialog.show(activity, null,
                                activity.getString(R.string.action_uploading), true, false);
                        String tel = user.phone;
                        android.arch.lifecycle.AsyncTaskHandler handler = new android.arch.lifecycle.AsyncTaskHandler(activity, dialog, 10);
                        HashMap map = android.support.v4.app.ScreenHelpers.params("user_tel", tel, "content", content);
                        // device and app_version are added only when non-null, so a null
                        // versionName leaves the key out.
                        if (device != null) {
                            map.put("device", device);
                        }
                        if (version != null) {
                            map.put("app_version", version);
                        }
                        ApiClient.post("bugs", map, new ForwardingCallback(handler, 11));
                        return;
                    }
                    message = R.string.bug_report_empty;
                } else {
                    message = R.string.error_login;
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
            case 2: {
                ContactsFragment fragment = (ContactsFragment) target;
                if (fragment.isAdded() && fragment.getContext() != null) {
                    PopupMenu popup = new PopupMenu(fragment.getContext(), view);
                    popup.getMenuInflater().inflate(R.menu.contacts_actions, popup.getMenu());
                    popup.setOnMenuItemClickListener(new ContactsMenuListener(fragment));
                    popup.show();
                }
                return;
            }
            case 3: {
                CreateGroupActivity activity = (CreateGroupActivity) target;
                UserProfile user = activity.accountStore.getCurrentUser();
                // Action 3 creates a group from an id, a name and the selected contacts; all three
                // are needed.
                String groupId = android.support.v4.app.ScreenHelpers.trimmedText(activity.groupIdInput);
                String groupName = android.support.v4.app.ScreenHelpers.trimmedText(activity.groupNameInput);
                if (user != null && !TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupName)) {
                    // A null result means the id was rejected, and the user sees error_invalid_id.
                    String normalizedId = ApiClient.normalizeId(groupId);
                    if (normalizedId == null) {
                        createGroupMessage = R.string.error_invalid_id;
                    } else {
                        ContactSelectAdapter adapter = activity.contactsAdapter;
                        // Copies the selected phones into a new list before building the member
                        // string.
                        ArrayList<String> selected = new ArrayList<>(adapter.selectedPhones);
                        // An empty selection falls through to the toast, still holding
                        // create_group_need_select.
                        if (!selected.isEmpty()) {
                            // the owner comes first, followed by every other selected member
                            StringBuilder members = new StringBuilder();
                            members.append(user.phone);
                            for (String phone : selected) {
                                // Blank entries and the owner's own phone are skipped, so the
                                // owner is listed once. Example: owner A with selection [B, A, ""]
                                // yields A, separator, B.
                                if (!TextUtils.isEmpty(phone) && !phone.equals(user.phone)) {
                                    members.append("\u3001");
                                    members.append(phone);
                                }
                            }
                            ProgressDialog dialog = ProgressDialog.show(activity, null,
                                    activity.getString(R.string.create_group_loading), true, false);
                            String owner = user.phone;
                            String memberList = members.toString();
                            android.arch.lifecycle.AsyncTaskHandler handler = new android.arch.lifecycle.AsyncTaskHandler(activity, dialog, 14);
                            HashMap map = android.support.v4.app.ScreenHelpers.params("group_id", normalizedId, "group_name", groupName);
                            map.put("owner_id", owner);
                            map.put("members", memberList);
                            // Reply handling is split between the CompositeHelper and the handler,
                            // which are passed as separate arguments.
                            ApiClient.post("group/add_group", map, new CompositeHelper(17), handler);
                            return;
                        }
                    }
                } else {
                    createGroupMessage = R.string.error_input;
                }
                Toast.makeText(activity, createGroupMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            case 4: {
                DiscoverFragment fragment = (DiscoverFragment) target;
                if (fragment.getContext() != null) {
                    fragment.startActivity(new Intent(fragment.getContext(), MomentsActivity.class));
                }
                return;
            }
            case 5: {
                GroupInviteActivity activity = (GroupInviteActivity) target;
                UserProfile user = activity.accountStore.getCurrentUser();
                // Without a logged-in user this action does nothing and shows no toast.
                if (user != null) {
                    ContactSelectAdapter adapter = activity.inviteAdapter;
                    ArrayList<String> selected = new ArrayList<>(adapter.selectedPhones);
                    if (selected.isEmpty()) {
                        Toast.makeText(activity, R.string.create_group_need_select, Toast.LENGTH_SHORT).show();
                    } else {
                        ProgressDialog dialog = ProgressDialog.show(activity, null,
                                activity.getString(R.string.group_invite_loading), true, false);
                        // The group id is read from the activity rather than from typed input.
                        String groupId = activity.groupId;
                        String owner = user.phone;
                        android.arch.lifecycle.AsyncTaskHandler handler = new android.arch.lifecycle.AsyncTaskHandler(activity, dialog, 16);
                        HashMap map = android.support.v4.app.ScreenHelpers.params("group_id", groupId, "owner_id", owner);
                        // Members are trimmed, blank or null entries are dropped, and the
                        // separator goes only between kept entries. Example: [" B ", null, "C"]
                        // gives B, separator, C. If every entry is blank, an empty members string
                        // is sent.
                        if (!selected.isEmpty()) {
                            StringBuilder members = new StringBuilder();
                            for (String phone : selected) {
                                if (phone != null && phone.trim().length() != 0) {
                                    if (members.length() > 0) {
                                        members.append("\u3001");
                                    }
                                    members.append(phone.trim());
                                }
                            }
                            map.put("members", members.toString());
                        }
                        ApiClient.post("group/add_member", map, new ModelParser(8), handler);
                    }
                }
                return;
            }
            case 6: {
                JoinGroupActivity activity = (JoinGroupActivity) target;
                UserProfile user = activity.session.getCurrentUser();
                String groupId = android.support.v4.app.ScreenHelpers.trimmedText(activity.groupIdInput);
                // A user and a non-empty id are required; otherwise the toast text becomes
                // error_input.
                if (user != null && !TextUtils.isEmpty(groupId)) {
                    String normalizedId = ApiClient.normalizeId(groupId);
                    // A rejected id skips the request and toasts error_invalid_id.
                    if (normalizedId != null) {
                        ProgressDialog dialog = ProgressDialog.show(activity, null,
                                activity.getString(R.string.join_group_loading), true, false);
                        String tel = user.phone;
                        android.arch.lifecycle.AsyncTaskHandler handler = new android.arch.lifecycle.AsyncTaskHandler(activity, dialog, 19);
                        ApiClient.post("group/join", android.support.v4.app.ScreenHelpers.params("group_id", normalizedId, "user_id", tel),
                                new CompositeHelper(18), handler);
                        return;
                    }
                } else {
                    idMessage = R.string.error_input;
                }
                Toast.makeText(activity, idMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            case 7: {
                ProfileEditActivity activity = (ProfileEditActivity) target;
                UserProfile user = activity.storageHelper.getCurrentUser();
                // With no current user, nothing is sent and no toast appears.
                if (user != null) {
                    String name = android.support.v4.app.ScreenHelpers.trimmedText(activity.nameInput);
                    String oldchatIdText = android.support.v4.app.ScreenHelpers.trimmedText(activity.oldchatIdInput);
                    String signature = android.support.v4.app.ScreenHelpers.trimmedText(activity.signatureInput);
                    // A blank field becomes null, so that field is left out of the update.
                    if (TextUtils.isEmpty(name)) {
                        name = null;
                    }
                    check: {
                        String newId;
                        // an empty or unchanged id is not sent
                        if (TextUtils.isEmpty(oldchatIdText) || oldchatIdText.equals(activity.oldchatId)) {
                            newId = null;
                        } else {
                            newId = ApiClient.normalizeId(oldchatIdText);
                            if (newId == null) {
                                // An id that fails normalization leaves the labelled block and
                                // toasts error_invalid_id.
                                break check;
                            }
                        }
                        if (TextUtils.isEmpty(signature)) {
                            signature = null;
                        }
                        // At least one field must change. Example: a blank name, the same id and a
                        // blank signature send nothing and toast error_input.
                        if (name != null || signature != null || newId != null) {
                            ProgressDialog dialog = ProgressDialog.show(activity, null,
                                    activity.getString(R.string.profile_loading), true, false);
                            // The two trailing null arguments leave those profile fields out of
                            // this update.
                            ApiClient.updateProfile(user.phone, name, signature, newId, null, null,
                                    new android.arch.lifecycle.AsyncTaskHandler(activity, dialog, 21));
                            return;
                        }
                        idMessage = R.string.error_input;
                    }
                    Toast.makeText(activity, idMessage, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 8: {
                ReportUserActivity activity = (ReportUserActivity) target;
                UserProfile user = activity.accountHelper.getCurrentUser();
                int message;
                if (user != null && !TextUtils.isEmpty(user.phone)) {
                    String phone = android.support.v4.app.ScreenHelpers.trimmedText(activity.phoneInput);
                    String reason = android.support.v4.app.ScreenHelpers.trimmedText(activity.reasonInput);
                    // The LinkedHashSet puts the typed phone first and drops duplicates. Removing
                    // the reporter's own phone then keeps self-reports out. Example: typed B with
                    // selection [B, C, self] gives [B, C].
                    Set<String> targets = new LinkedHashSet<>();
                    if (!TextUtils.isEmpty(phone)) {
                        targets.add(phone);
                    }
                    ContactSelectAdapter adapter = activity.selectionAdapter;
                    targets.addAll(new ArrayList<>(adapter.selectedPhones));
                    targets.remove(user.phone);
                    // An empty target set after removing self toasts report_user_need_target.
                    if (!targets.isEmpty()) {
                        ProgressDialog dialog = ProgressDialog.show(activity, null,
                                activity.getString(R.string.action_uploading), true, false);
                        ArrayList<String> list = new ArrayList<>(targets);
                        int size = list.size();
                        // One-element arrays let every per-target callback share one finished
                        // count and one error slot. Each callback also gets the total size and the
                        // dialog.
                        int[] finished = {0};
                        String[] error = {null};
                        for (String targetTel : list) {
                            String tel = user.phone;
                            ReportUserCallback callback = new ReportUserCallback(activity, error, finished, size, dialog);
                            HashMap map = android.support.v4.app.ScreenHelpers.params("reporter_tel", tel, "target_tel", targetTel);
                            // Only a non-null reason is added to the request.
                            if (reason != null) {
                                map.put("reason", reason);
                            }
                            // One request is posted for each target, and they all share the same
                            // dialog.
                            ApiClient.post("report", map, new ForwardingCallback(callback, 12));
                        }
                        return;
                    }
                    message = R.string.report_user_need_target;
                } else {
                    message = R.string.error_login;
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return;
            }
            case 9: {
                // Action 9 makes a click on the row flip its switch.
                SwitchCompat compat = (SwitchCompat) target;
                compat.toggle();
                return;
            }
            case 10: {
                SettingsStorageActivity activity = (SettingsStorageActivity) target;
                DialogWrapper dialog = new DialogWrapper(activity);
                dialog.setTitle(R.string.settings_clear_confirm);
                // Clearing happens only on confirm, through ActionDialogClickListener action 3;
                // cancel has no listener.
                dialog.setPositiveButton(R.string.action_confirm, new ActionDialogClickListener(3, activity));
                dialog.setNegativeButton(R.string.action_cancel, null);
                dialog.show();
                return;
            }
            case 11: {
                // Only a set foldClickHolder has an effect; otherwise the click is ignored.
                ChatHolder holder = ((ConversationAdapter) target).foldClickHolder;
                if (holder != null) {
                    ChatListFragment chat = holder.chat;
                    // XOR with true flips the expanded flag, then the list is rebuilt to show or
                    // hide groups.
                    chat.groupsExpanded ^= true;
                    chat.refreshChatList();
                }
                return;
            }
            case 12: {
                // The adapter's source is cast to ChatCallbacks; a null source makes the click do
                // nothing.
                ChatCallbacks callbacks = (ChatCallbacks) ((MultiTypeAdapter) target).source;
                if (callbacks != null) {
                    callbacks.activity.openFilePicker(3002);
                }
                return;
            }
            default: {
                MessageAdapter adapter = (MessageAdapter) target;
                // While a load is already running the click is ignored, so loads never overlap.
                if (!adapter.loadingMore) {
                    RedPacketClickHandler handler = adapter.loadMoreListener;
                    if (handler != null) {
                        handler.activity.loadMoreHistory();
                    }
                }
                return;
            }
        }
    }

    public ActivityClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }
}
