/*
 * Shows and manages one group, identified by the "group_id" intent extra. onCreate binds the views
 * and attaches listeners. Each onResume first renders the locally stored copy of the group and its
 * announcement, then asks ApiClient for fresh group info. bindGroupInfo is the central render
 * step: it merges friend, contact and own profiles into memberMap, fills the header, member list,
 * admin text and switches, and requests profiles for members it cannot resolve. isAdmin and
 * isOwner read groupInfo and the current user's phone, so groupInfo has to be set before a bind
 * for the controls to be enabled correctly. lastMemberKey and lastMemberDigest let repeated binds
 * skip list refreshes when nothing relevant changed.
 */
package com.lanvonia.oldchat.ui;

import android.app.ProgressDialog;
import android.arch.lifecycle.AsyncTaskHandler;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;

import app.oldchat.callbacks.BaseActivity;
import app.oldchat.callbacks.TaskCallback;

import api.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import app.ui.ActionDispatcher;

import app.compat.CompositeHelper;

import app.chat.model.GroupInfo;
import app.chat.model.GroupNotice;
import app.chat.model.UserProfile;

import app.net.ConversationListParser;
import app.net.ForwardingCallback;

import app.actions.CheckedChangeListener;
import app.actions.GroupManageCallback;
import app.actions.GroupManageHolder;
import app.actions.GroupManageButtonListener;
import app.actions.GroupRenameLongClickListener;
import app.actions.GroupSwitchListener;

import app.adapter.GroupMemberAdapter;

import app.emoji.images.ImageUtils;

public class GroupManageActivity extends BaseActivity {
    public static final int NO_REQUEST_CODE = 0;
    public View adminRow;
    public TextView adminValue;
    public View approvalRow;
    public SwitchCompat approvalSwitch;
    public View muteAllRow;
    public SwitchCompat muteAllSwitch;
    public SwitchCompat muteSwitch;
    public TextView noticeContent;
    public Button noticeEditButton;
    public Button noticeDeleteButton;
    public Button noticeReadButton;
    public View backgroundRow;
    public TextView backgroundValue;
    public ImageView avatarView;
    public TextView nameView;
    public TextView idView;
    public TextView ownerView;
    public Button avatarButton;
    public Button addButton;
    public Button exitButton;
    public Button dissolveButton;

    public GroupMemberAdapter memberAdapter;
    /**
     * Profiles keyed by phone and also by oldChatId, replaced as a whole on each bind. It supplies
     * owner and admin display names and decides which members still need fetching.
     */
    public HashMap memberMap = new HashMap();
    /**
     * Read from the intent in onCreate; when empty, the mute switch is disabled and onResume
     * finishes the activity.
     */
    public String groupId;
    public ActionDispatcher userManager;
    /**
     * Group whose permissions isAdmin and isOwner evaluate; while null, both return false.
     */
    public GroupInfo groupInfo;
    public GroupNotice announcement;
    public final HashSet mutedMemberIds = new HashSet();
    /**
     * Sorted, '|'-joined member ids from the previous bind; a different key clears
     * requestedMemberIds and reloads the adapter's member list.
     */
    public String lastMemberKey;
    /**
     * Ordered "id:name:avatar" string from the previous bind; a change makes the bind hand
     * memberMap to the adapter again.
     */
    public String lastMemberDigest;
    /**
     * Ids already passed to fetchUsers since the last membership change, so an unresolved member
     * is not requested again on every bind.
     */
    public final HashSet requestedMemberIds = new HashSet();
    /** The same set as requestedMemberIds. */
    public final HashSet pendingMembers = requestedMemberIds;
    public boolean announcementDialogShown;

    /**
     * Fills an empty groupName from the locally stored group with the same id, so an object
     * without a name keeps the stored one; if the stored name is empty too, nothing changes. The
     * passed object is changed in place and returned; null in gives null out.
     */
    public static GroupInfo mergeGroupName(GroupManageActivity activity, GroupInfo group) {
        if (group == null) {
            return null;
        }
        if (TextUtils.isEmpty(group.groupName)) {
            GroupInfo current = activity.findCurrentGroup();
            if ((current != null) && (!TextUtils.isEmpty(current.groupName))) {
                group.groupName = current.groupName;
            }
        }
        return group;
    }

    /**
     * Upserts by groupId into the locally stored list: the first entry with the same id is
     * replaced in its position, otherwise the group is appended, and the whole list is written
     * back. Example: stored [A, B]; saving B' gives [A, B'], saving C gives [A, B, C]. A group
     * without an id is ignored.
     */
    public static void saveGroup(GroupManageActivity activity, GroupInfo group) {
        if ((group == null) || (TextUtils.isEmpty(group.groupId))) {
            return;
        }
        ArrayList groups = ApiClient.getLocalGroups(activity);
        boolean replaced = false;
        for (int index = 0; index < groups.size(); index++) {
            GroupInfo existing = ((GroupInfo) groups.get(index));
            if ((existing != null) && (group.groupId.equals(existing.groupId))) {
                groups.set(index, group);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            groups.add(group);
        }
        ApiClient.saveLocalGroups(activity, groups);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2001: the picked image is compressed and uploaded together with the current
        // user's profile; without a stored profile nothing happens.
        if ((requestCode == 2001) && (resultCode == RESULT_OK) && (data != null)) {
            Uri source = data.getData();
            if (source != null) {
                UserProfile profile = this.userManager.loadProfile();
                if (profile != null) {
                    Uri upload;
                    // When compression returns null, the original Uri is uploaded instead and its
                    // size comes from the content resolver.
                    File compressed = ApiClient.compressImage(this, source, 640, 75, false, 307200L);
                    // Images over 5 MB are rejected before uploading.
                    if (compressed == null) {
                        long length;
                        try (AssetFileDescriptor descriptor = this.getContentResolver().openAssetFileDescriptor(source, "r")) {
                            // A missing descriptor or any failure gives -1, which passes the size
                            // check below, so the original is then uploaded unchecked.
                            length = descriptor != null ? descriptor.getLength() : -1L;
                        } catch (Exception e) {
                            length = -1L;
                        }
                        if (length > 5242880L) {
                            Toast.makeText(this, R.string.moments_image_too_large, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        upload = source;
                    } else {
                        if (compressed.length() > 5242880L) {
                            Toast.makeText(this, R.string.moments_image_too_large, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        upload = Uri.fromFile(compressed);
                    }
                    // Indeterminate and not cancelable (last argument false); the dialog is handed
                    // to TaskCallback along with the profile.
                    ProgressDialog dialog = ProgressDialog.show(this, null, this.getString(R.string.action_uploading), true, false);
                    TaskCallback callback = new TaskCallback(this, profile, dialog, 11);
                    // The inner handler carries the upload Uri; the outer one pairs it with a
                    // ConversationListParser wrapping the callback, and only the outer one is
                    // started here.
                    new AsyncTaskHandler(new AsyncTaskHandler(this, upload, 7, 0), new ConversationListParser(callback, 1), 8, 0).start();
                }
            }
        }
        // Request 2002: the picked image is stored as this group's chat background. The status row
        // is refreshed only on success, but a toast shows either way.
        if ((requestCode == 2002) && (resultCode == RESULT_OK) && (data != null)) {
            Uri background = data.getData();
            if (background != null) {
                int message;
                if (ApiClient.setChatBackground(this, this.groupId, true, background)) {
                    this.updateBackgroundStatus();
                    message = R.string.chat_background_set_success;
                } else {
                    message = R.string.chat_background_set_failed;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_manage);
        this.setSupportActionBar(((Toolbar) this.findViewById(R.id.group_manage_toolbar)));
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle(R.string.group_manage_title);
        }
        this.avatarView = ((ImageView) this.findViewById(R.id.group_manage_avatar));
        this.nameView = ((TextView) this.findViewById(R.id.group_manage_name));
        this.idView = ((TextView) this.findViewById(R.id.group_manage_id));
        this.ownerView = ((TextView) this.findViewById(R.id.group_manage_owner));
        this.avatarButton = ((Button) this.findViewById(R.id.group_manage_avatar_button));
        this.addButton = ((Button) this.findViewById(R.id.group_manage_add));
        this.exitButton = ((Button) this.findViewById(R.id.group_manage_exit));
        this.dissolveButton = ((Button) this.findViewById(R.id.group_manage_dissolve));
        RecyclerView membersView = ((RecyclerView) this.findViewById(R.id.group_manage_members));
        this.adminRow = this.findViewById(R.id.group_manage_admin_row);
        this.adminValue = ((TextView) this.findViewById(R.id.group_manage_admin_value));
        this.approvalRow = this.findViewById(R.id.group_manage_approval_row);
        this.approvalSwitch = ((SwitchCompat) this.findViewById(R.id.group_manage_approval_switch));
        this.muteAllRow = this.findViewById(R.id.group_manage_mute_all_row);
        this.muteAllSwitch = ((SwitchCompat) this.findViewById(R.id.group_manage_mute_all_switch));
        this.noticeContent = ((TextView) this.findViewById(R.id.group_manage_notice_content));
        this.noticeEditButton = ((Button) this.findViewById(R.id.group_manage_notice_edit));
        this.noticeDeleteButton = ((Button) this.findViewById(R.id.group_manage_notice_delete));
        this.noticeReadButton = ((Button) this.findViewById(R.id.group_manage_notice_read));
        this.backgroundRow = this.findViewById(R.id.group_manage_background_row);
        this.backgroundValue = ((TextView) this.findViewById(R.id.group_manage_background_value));
        // Created before any bind, since isAdmin, isOwner, loadAnnouncement and bindGroupInfo all
        // load the current profile through it.
        this.userManager = new ActionDispatcher(this);
        this.groupId = this.getIntent().getStringExtra("group_id");
        this.muteSwitch = ((SwitchCompat) this.findViewById(R.id.group_manage_mute_switch));
        // The initial state is set before the listener is attached, so restoring the stored mute
        // flag does not trigger CheckedChangeListener.
        if (this.muteSwitch != null) {
            if (!TextUtils.isEmpty(this.groupId)) {
                this.muteSwitch.setChecked(ApiClient.isGroupMuted(this, this.groupId, true));
                this.muteSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
            } else {
                this.muteSwitch.setEnabled(false);
            }
        }
        membersView.setLayoutManager(new LinearLayoutManager(this));
        membersView.setHasFixedSize(true);
        membersView.setItemViewCacheSize(12);
        membersView.setItemAnimator(null);
        GroupMemberAdapter adapter = new GroupMemberAdapter();
        this.memberAdapter = adapter;
        // Removal and mute each get their own GroupManageHolder instance bound to this activity.
        adapter.removeListener = new GroupManageHolder(this);
        adapter.muteListener = new GroupManageHolder(this);
        membersView.setAdapter(adapter);
        // GroupManageButtonListener chooses its action from the integer; the nine controls get the
        // distinct codes 0 to 8, and optional rows get one only when the layout contains them.
        this.avatarButton.setOnClickListener(new GroupManageButtonListener(this, 2));
        this.addButton.setOnClickListener(new GroupManageButtonListener(this, 3));
        this.exitButton.setOnClickListener(new GroupManageButtonListener(this, 4));
        this.dissolveButton.setOnClickListener(new GroupManageButtonListener(this, 5));
        if (this.adminRow != null) {
            this.adminRow.setOnClickListener(new GroupManageButtonListener(this, 6));
        }
        if (this.noticeEditButton != null) {
            this.noticeEditButton.setOnClickListener(new GroupManageButtonListener(this, 7));
        }
        if (this.noticeDeleteButton != null) {
            this.noticeDeleteButton.setOnClickListener(new GroupManageButtonListener(this, 8));
        }
        if (this.noticeReadButton != null) {
            this.noticeReadButton.setOnClickListener(new GroupManageButtonListener(this, 0));
        }
        if (this.backgroundRow != null) {
            this.backgroundRow.setOnClickListener(new GroupManageButtonListener(this, 1));
        }
        this.nameView.setOnLongClickListener(new GroupRenameLongClickListener(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(this.groupId)) {
            this.finish();
        } else {
            GroupInfo current = this.findCurrentGroup();
            if (current != null) {
                // Assigned before bindGroupInfo because the permission checks inside the bind read
                // groupInfo.
                this.groupInfo = current;
                this.bindGroupInfo(current);
                this.loadAnnouncement();
            }
            ApiClient.fetchGroupInfo(this.groupId, new GroupManageCallback(this, 1));
        }
    }

    public final void bindGroupInfo(GroupInfo group) {
        if (group == null) {
            return;
        }
        // Display order comes from collectMemberIds, which merges the passed group with the local
        // copy; the sorted list below is used only to build the key.
        ArrayList memberIds = this.collectMemberIds(group);
        ArrayList sortedIds = new ArrayList();
        for (String id : (ArrayList<String>) memberIds) {
            if (!TextUtils.isEmpty(id)) {
                sortedIds.add(id);
            }
        }
        // Sorting makes the key independent of order: [b, a] and [a, b] both give "a|b". A
        // reordering alone therefore neither reloads the list nor clears the requested set; empty
        // ids are left out.
        Collections.sort(sortedIds);
        // Sorted member ids, used to detect membership changes.
        StringBuilder keyBuilder = new StringBuilder();
        for (String id : (ArrayList<String>) sortedIds) {
            if (keyBuilder.length() > 0) {
                keyBuilder.append("|");
            }
            keyBuilder.append(id);
        }
        String memberKey = keyBuilder.toString();
        boolean membersChanged = !TextUtils.equals(memberKey, this.lastMemberKey);
        HashSet requested = this.requestedMemberIds;
        if (membersChanged) {
            this.lastMemberKey = memberKey;
            requested.clear();
        }
        // Profiles are merged by phone in this order: friends first; contacts add new phones or
        // overwrite the non-empty fields of an existing entry through mergeMember; the own profile
        // goes last in the same way. Example: a friend named "Al" and a contact named "Alan" with
        // the same phone leave the friend object with userName "Alan".
        HashMap profilesByPhone = new HashMap();
        for (UserProfile profile : (ArrayList<UserProfile>) ApiClient.getFriendProfiles(this)) {
            if ((profile != null) && (!TextUtils.isEmpty(profile.phone))) {
                profilesByPhone.put(profile.phone, profile);
            }
        }
        for (UserProfile profile : (ArrayList<UserProfile>) ApiClient.getContactProfiles(this)) {
            if ((profile != null) && (!TextUtils.isEmpty(profile.phone))) {
                UserProfile existing = ((UserProfile) profilesByPhone.get(profile.phone));
                if (existing == null) {
                    profilesByPhone.put(profile.phone, profile);
                    continue;
                }
                this.mergeMember(existing, profile);
            }
        }
        UserProfile self = this.userManager.loadProfile();
        if ((self != null) && (!TextUtils.isEmpty(self.phone))) {
            UserProfile existing = ((UserProfile) profilesByPhone.get(self.phone));
            if (existing == null) {
                profilesByPhone.put(self.phone, self);
            } else {
                this.mergeMember(existing, self);
            }
        }
        // Each profile is indexed under its phone unconditionally and under its oldChatId only if
        // that key is still free, so phone keys win any clash. Member ids can then match either
        // field.
        HashMap profiles = new HashMap();
        for (UserProfile profile : (Collection<UserProfile>) profilesByPhone.values()) {
            if (profile == null) {
                continue;
            }
            if (!TextUtils.isEmpty(profile.phone)) {
                profiles.put(profile.phone, profile);
            }
            if ((!TextUtils.isEmpty(profile.oldChatId)) && (!profiles.containsKey(profile.oldChatId))) {
                profiles.put(profile.oldChatId, profile);
            }
        }
        this.memberMap = profiles;
        // Member ids with their display names and avatars, used to detect profile changes.
        StringBuilder digestBuilder = new StringBuilder();
        // Built from the unsorted ids, so a reordering changes the digest even when the key stays
        // the same. An unknown id contributes "id:id:"; member "p1" with a profile named "Ann" and
        // no avatar contributes "p1:Ann:".
        for (String id : (ArrayList<String>) memberIds) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            UserProfile profile = ((UserProfile) profiles.get(id));
            String displayName = profile != null ? profile.getDisplayName() : id;
            String headUrl;
            if (profile != null) {
                headUrl = profile.headUrl;
            } else {
                headUrl = "";
            }
            if (digestBuilder.length() > 0) {
                digestBuilder.append("|");
            }
            digestBuilder.append(id);
            digestBuilder.append(":");
            digestBuilder.append(displayName);
            digestBuilder.append(":");
            digestBuilder.append(headUrl != null ? headUrl : "");
        }
        String memberDigest = digestBuilder.toString();
        boolean profilesChanged = !TextUtils.equals(memberDigest, this.lastMemberDigest);
        this.lastMemberDigest = memberDigest;
        this.nameView.setText(this.getString(R.string.label_group_name) + group.getDisplayName());
        this.idView.setText(this.getString(R.string.label_group_id) + group.groupId);
        // Shows the owner's display name when memberMap knows the owner, otherwise the raw
        // ownerId, and an empty string when there is none.
        String owner = group.ownerId;
        if ((owner != null) && (this.memberMap.containsKey(owner))) {
            owner = ((UserProfile) this.memberMap.get(group.ownerId)).getDisplayName();
        }
        this.ownerView.setText(new StringBuilder().append(this.getString(R.string.label_group_owner)).append(owner != null ? owner : "").toString());
        // The placeholder is set first, then displayImage loads group.imagePath into the same
        // view.
        this.avatarView.setImageResource(R.drawable.default_group);
        ImageUtils.displayImage(this.avatarView, group.imagePath);
        GroupMemberAdapter adapter = this.memberAdapter;
        adapter.selfId = group.ownerId;
        adapter.canRemove = this.isAdmin();
        adapter.notifyDataSetChanged();
        adapter.profiles = this.memberMap;
        adapter.notifyDataSetChanged();
        // mutedMemberIds is rebuilt from the group's mute list on every bind. The adapter gets
        // a copy, so later clearing of this set does not change the adapter's set.
        HashSet muted = this.mutedMemberIds;
        muted.clear();
        for (String id : (ArrayList<String>) group.getMuteMemberList()) {
            if (!TextUtils.isEmpty(id)) {
                muted.add(id);
            }
        }
        adapter.mutedIds = muted == null ? new HashSet() : new HashSet(muted);
        adapter.notifyDataSetChanged();
        // Owners may change the avatar and the admin row and see dissolve instead of exit. Admins,
        // owners included since isAdmin accepts the owner, may add members and see the approval
        // and mute-all rows.
        boolean ownsGroup = this.isOwner();
        boolean admin = this.isAdmin();
        this.avatarButton.setEnabled(ownsGroup);
        this.addButton.setEnabled(admin);
        this.exitButton.setVisibility(ownsGroup ? View.GONE : View.VISIBLE);
        this.dissolveButton.setVisibility(ownsGroup ? View.VISIBLE : View.GONE);
        if (this.adminRow != null) {
            this.adminRow.setEnabled(ownsGroup);
        }
        if (this.approvalRow != null) {
            this.approvalRow.setVisibility(admin ? View.VISIBLE : View.GONE);
        }
        if (this.muteAllRow != null) {
            this.muteAllRow.setVisibility(admin ? View.VISIBLE : View.GONE);
        }
        this.updateAdminText(group);
        this.bindApprovalSwitch(group, admin);
        this.bindMuteAllSwitch(group, admin);
        // The member list is replaced only when the key changed or the adapter is empty, for
        // example on the first bind.
        if ((membersChanged) || (this.memberAdapter.getItemCount() == 0)) {
            GroupMemberAdapter membersAdapter = this.memberAdapter;
            ArrayList members = membersAdapter.members;
            members.clear();
            members.addAll(memberIds);
            membersAdapter.notifyDataSetChanged();
        }
        if (profilesChanged) {
            GroupMemberAdapter profilesAdapter = this.memberAdapter;
            profilesAdapter.profiles = this.memberMap;
            profilesAdapter.notifyDataSetChanged();
        }
        this.updateAnnouncementView();
        this.updateBackgroundStatus();
        // Fetch profiles of members that are not known yet and were not requested before.
        HashSet allIds = new HashSet();
        // Calls collectMemberIds again, which reads the local group list a second time.
        for (String id : (ArrayList<String>) this.collectMemberIds(group)) {
            if (!TextUtils.isEmpty(id)) {
                allIds.add(id);
            }
        }
        if (!allIds.isEmpty()) {
            ArrayList unknownIds = new ArrayList();
            for (String id : (HashSet<String>) allIds) {
                if (!this.memberMap.containsKey(id)) {
                    unknownIds.add(id);
                }
            }
            if (!unknownIds.isEmpty()) {
                ArrayList toRequest = new ArrayList();
                for (String id : (ArrayList<String>) unknownIds) {
                    if (!requested.contains(id)) {
                        toRequest.add(id);
                    }
                }
                if (!toRequest.isEmpty()) {
                    requested.addAll(toRequest);
                    ApiClient.fetchUsers(toRequest, new AsyncTaskHandler(this, toRequest, 17));
                }
            }
        }
    }

    /**
     * Needs a group id and the current user's phone; otherwise nothing is sent. The response
     * reaches GroupManageCallback with code 2 through CompositeHelper(15).
     */
    public final void loadAnnouncement() {
        if (TextUtils.isEmpty(this.groupId)) {
            return;
        }
        UserProfile profile = this.userManager.loadProfile();
        if ((profile != null) && (!TextUtils.isEmpty(profile.phone))) {
            ApiClient.post("group/announcement/get", android.support.v4.app.ScreenHelpers.params("group_id", this.groupId, "user_id", profile.phone), new CompositeHelper(15), new GroupManageCallback(this, 2));
        }
    }

    /** The same as markAnnouncementRead. */
    public final void onHeaderClick() {
        markAnnouncementRead();
    }

    /**
     * Sends the read mark with the current user's phone. The result is passed through
     * ForwardingCallback to GroupManageCallback with code 5, and nothing is sent without a phone.
     */
    public final void markAnnouncementRead() {
        UserProfile profile = this.userManager.loadProfile();
        if ((profile != null) && (!TextUtils.isEmpty(profile.phone))) {
            ApiClient.post("group/announcement/read", android.support.v4.app.ScreenHelpers.params("group_id", this.groupId, "user_id", profile.phone), new ForwardingCallback(new GroupManageCallback(this, 5), 2));
        }
    }

    /**
     * Starts with the passed group's members and puts its owner first if missing. It then appends
     * new non-empty ids from the local copy and puts the local owner first if still missing.
     * Example: members [b, c] with owner a, and local members [c, d], give [a, b, c, d]. An owner
     * already in the list keeps its position; duplicates or empty ids inside the passed group's
     * own list are not removed here.
     */
    public final ArrayList collectMemberIds(GroupInfo group) {
        ArrayList ids = new ArrayList();
        if (group != null) {
            ids.addAll(group.getMemberList());
            if ((!TextUtils.isEmpty(group.ownerId)) && (!ids.contains(group.ownerId))) {
                ids.add(0, group.ownerId);
            }
        }
        GroupInfo current = this.findCurrentGroup();
        if (current != null) {
            for (String id : (ArrayList<String>) current.getMemberList()) {
                if ((!TextUtils.isEmpty(id)) && (!ids.contains(id))) {
                    ids.add(id);
                }
            }
            if ((!TextUtils.isEmpty(current.ownerId)) && (!ids.contains(current.ownerId))) {
                ids.add(0, current.ownerId);
            }
        }
        return ids;
    }

    /**
     * Admin ids are shown as display names when memberMap has them and as raw ids otherwise,
     * joined with U+3001. Empty ids are skipped. Example: [p1, "", p2] with p1 known as "Ann"
     * gives "Ann、p2". An empty result falls back to the empty text.
     */
    public final void updateAdminText(GroupInfo group) {
        if (this.adminValue == null) {
            return;
        }
        if (group == null) {
            this.adminValue.setText(R.string.group_manage_admin_empty);
            return;
        }
        ArrayList admins = group.getAuthorityList();
        if (admins.isEmpty()) {
            this.adminValue.setText(R.string.group_manage_admin_empty);
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (String id : (ArrayList<String>) admins) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("\u3001");
            }
            UserProfile profile = ((UserProfile) this.memberMap.get(id));
            if (profile != null) {
                id = profile.getDisplayName();
            }
            builder.append(id);
        }
        this.adminValue.setText(builder.length() == 0 ? this.getString(R.string.group_manage_admin_empty) : builder.toString());
    }

    /**
     * Updates only when both the row and a group id exist.
     */
    public final void updateBackgroundStatus() {
        if ((this.backgroundValue != null) && (!TextUtils.isEmpty(this.groupId))) {
            boolean hasBackground = ApiClient.hasChatBackground(this, this.groupId, true);
            this.backgroundValue.setText(hasBackground ? R.string.chat_background_status_set : R.string.chat_background_status_empty);
        }
    }

    /**
     * The listener is removed before setChecked, so setting the state in code does not reach
     * GroupSwitchListener. A new listener is then attached carrying this group and the editable
     * flag, with code 0 for approval.
     */
    public final void bindApprovalSwitch(GroupInfo group, boolean editable) {
        if (this.approvalSwitch == null) {
            return;
        }
        this.approvalSwitch.setOnCheckedChangeListener(null);
        this.approvalSwitch.setEnabled(editable);
        boolean checked = (group != null) && (group.isReceiveEnabled());
        this.approvalSwitch.setChecked(checked);
        this.approvalSwitch.setOnCheckedChangeListener(new GroupSwitchListener(this, group, editable, 0));
    }

    /**
     * Same pattern as bindApprovalSwitch, using isMuteAllEnabled and listener code 1.
     */
    public final void bindMuteAllSwitch(GroupInfo group, boolean editable) {
        if (this.muteAllSwitch == null) {
            return;
        }
        this.muteAllSwitch.setOnCheckedChangeListener(null);
        this.muteAllSwitch.setEnabled(editable);
        boolean checked = (group != null) && (group.isMuteAllEnabled());
        this.muteAllSwitch.setChecked(checked);
        this.muteAllSwitch.setOnCheckedChangeListener(new GroupSwitchListener(this, group, editable, 1));
    }

    /**
     * Edit is shown to admins and labelled publish while the announcement is empty; delete is
     * shown only to admins when there is content. The read button depends on the role of no one:
     * it shows whenever there is unread content.
     */
    public final void updateAnnouncementView() {
        if (this.noticeContent == null) {
            return;
        }
        boolean hasContent = (this.announcement != null) && (!TextUtils.isEmpty(this.announcement.content));
        this.noticeContent.setText(hasContent ? this.announcement.content : this.getString(R.string.group_announcement_empty));
        boolean admin = this.isAdmin();
        if (this.noticeEditButton != null) {
            this.noticeEditButton.setVisibility(admin ? View.VISIBLE : View.GONE);
            this.noticeEditButton.setText(hasContent ? R.string.group_announcement_edit : R.string.group_announcement_publish);
        }
        if (this.noticeDeleteButton != null) {
            this.noticeDeleteButton.setVisibility(admin && hasContent ? View.VISIBLE : View.GONE);
        }
        if (this.noticeReadButton != null) {
            boolean unread = hasContent && (this.announcement != null) && (!this.announcement.read);
            this.noticeReadButton.setVisibility(unread ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the whole local list on each call and returns the first entry with the same id. It
     * returns null without a group id or a match.
     */
    public final GroupInfo findCurrentGroup() {
        ArrayList groups = ApiClient.getLocalGroups(this);
        if (TextUtils.isEmpty(this.groupId)) {
            return null;
        }
        for (GroupInfo group : (ArrayList<GroupInfo>) groups) {
            if ((group != null) && (this.groupId.equals(group.groupId))) {
                return group;
            }
        }
        return null;
    }

    /**
     * True when the current user's phone equals the owner id or any id in the authority list. It
     * returns false without a profile, a phone or groupInfo.
     */
    public final boolean isAdmin() {
        UserProfile profile = this.userManager.loadProfile();
        if ((profile != null) && (this.groupInfo != null) && (!TextUtils.isEmpty(profile.phone))) {
            String ownerId = this.groupInfo.ownerId;
            if ((ownerId != null) && (ownerId.equals(profile.phone))) {
                return true;
            }
            for (String id : (ArrayList<String>) this.groupInfo.getAuthorityList()) {
                if (profile.phone.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the owner id equals the current user's phone. A null owner id or a missing
     * groupInfo gives false.
     */
    public final boolean isOwner() {
        UserProfile profile = this.userManager.loadProfile();
        if (profile != null) {
            GroupInfo group = this.groupInfo;
            if (group != null) {
                String ownerId = group.ownerId;
                if ((ownerId != null) && (ownerId.equals(profile.phone))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies only the non-empty name, oldChatId, avatar and signature from source into target,
     * changing target in place. Empty source fields never erase target values, and the phone is
     * not copied.
     */
    public final void mergeMember(UserProfile target, UserProfile source) {
        if (!TextUtils.isEmpty(source.userName)) {
            target.userName = source.userName;
        }
        if (!TextUtils.isEmpty(source.oldChatId)) {
            target.oldChatId = source.oldChatId;
        }
        if (!TextUtils.isEmpty(source.headUrl)) {
            target.headUrl = source.headUrl;
        }
        if (!TextUtils.isEmpty(source.signature)) {
            target.signature = source.signature;
        }
    }
}
