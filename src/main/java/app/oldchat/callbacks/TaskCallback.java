/*
 * Handles the results of asynchronous network tasks for many screens in one class, where the int
 * kind picks a branch in each handler. onSuccess casts the result and routes it to
 * onAccountResult, onListResult or onStringResult, or handles it in place for kind 6. onError
 * handles failures and onProgress reports upload progress. owner, extra and source are set once in
 * a constructor and hold different objects for each kind, so they must match the kind or the casts
 * throw. The same fields also drive reflection lookups: source is a method name, owner the
 * parameter types and extra the required return type.
 */
package app.oldchat.callbacks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.RedPacketDetailActivity;
import com.lanvonia.oldchat.ui.SettingsAccountActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.actions.ChatListFragment;
import app.actions.ContactsFragment;
import app.actions.FilePair;
import app.actions.ListResultCallback;
import app.actions.MessageUpdateCallback;
import app.actions.MomentsFragment;
import app.actions.ProfileFragment;
import app.actions.TaskRunnable;
import app.chat.model.ChatMessage;
import app.chat.model.ConversationSummary;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import api.ApiClient;
import app.emoji.images.LogHelper;
import app.net.AutoReloginThrottle;
import app.net.Callback;
import app.net.ConversationGroup;
import app.net.IntPair;
import app.net.ProgressCallback;
import app.net.WsManager;
import app.ui.ActionDispatcher;

/**
 * Unified callback implementation for Activity/Fragment tasks.
 *
 * Default: Account result callback (SettingsAccountActivity)
 * Type 1: Twilight location state
 * Type 2: Auto-login callback
 * Type 3: Image upload callback (ChatActivity)
 * Type 4: File upload callback (ChatActivity)
 * Type 5: Image compress-and-send callback (ChatActivity)
 * Type 6: Red packet open callback (ChatActivity)
 * Type 7: Chat list callback
 * Type 8: Message sync callback (ChatListFragment)
 * Type 9: Contacts callback
 * Type 10: Group invite callback
 * Type 11: Group manage callback
 * Type 12: Moment image callback (MomentsFragment)
 * Type 13: Profile image callback (ProfileFragment)
 */
public final class TaskCallback implements Callback, ProgressCallback {
    
    /**
     * Selects the branch in every switch below; what "default" means differs per method: the
     * account path in onSuccess and onError, the invite list in onListResult, the profile upload
     * in onStringResult.
     */
    public final int kind;
    /**
     * Screen or task that receives the outcome: an Activity or Fragment for most kinds, a Runnable
     * continuation for kind 2, and a Class[] of parameter types when used for reflection.
     */
    public final Object owner;
    /**
     * Per-kind context cast at each use: ProgressDialog for kinds 6, 12, 13 and default, Uri for
     * 3, FilePair for 5, UserProfile for 7, 9 and 11, Map for 8, List for 10, ActionDispatcher for
     * 2, the required return type for reflection.
     */
    public final Object extra;
    /**
     * Second per-kind context value: String for default, 3, 4, 5 and 6, Context for 2, List of
     * groups for 7 and 9, UserProfile for 8, 12 and 13, Set for 10, ProgressDialog for 11, the
     * method name for reflection.
     */
    public final Object source;
    /** The same object as source: the progress dialog of kind 11 (ActionDispatcher 19). */
    public final Object progress;
    /** The same object as extra: the progress dialog of kinds 12 and 13 (ActionDispatcher 21, 23). */
    public final Object dialog;
    
    public static TaskCallback sInstance;
    
    // Fields in the order owner, extra, source
    public TaskCallback(Object owner, Object extra, Object source, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
        this.source = source;
        this.progress = source;
        this.dialog = extra;
    }
    
    // Fields in the order extra, source, owner; the last argument only tells the overloads apart
    public TaskCallback(Object extra, Object source, Object owner, int kind, int argumentOrder) {
        // argumentOrder is not stored, so both constructors produce identical objects; only the
        // position of the three context values in the call differs.
        this.kind = kind;
        this.extra = extra;
        this.source = source;
        this.owner = owner;
        this.progress = source;
        this.dialog = extra;
    }
    
    /**
     * Casts result to the type each handler expects, so a result of another type throws
     * ClassCastException. Kinds 3–5 and 11–13 go to onStringResult, kinds 7–10 to onListResult,
     * and kind 2 and any unlisted kind (including 1) to onAccountResult.
     */
    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            case 2:
                onAccountResult((UserProfile) result);
                break;
            case 3:
                onStringResult((String) result);
                break;
            case 4:
                onStringResult((String) result);
                break;
            case 5:
                onStringResult((String) result);
                break;
            case 6:
                IntPair intPair = (IntPair) result;
                ((ProgressDialog) extra).dismiss();
                if (intPair != null) {
                    ChatActivity activity = (ChatActivity) owner;
                    UserProfile currentUser = activity.currentUser;
                    if (currentUser != null) {
                        // second is the new coin balance, clamped at zero: a reported -5 is stored
                        // as 0. first is the amount shown in the toast.
                        currentUser.coins = Math.max(0, intPair.second);
                        ActionDispatcher session = activity.userSession;
                        if (session != null) {
                            // The updated balance is written back through the session so it
                            // survives beyond this activity.
                            session.saveProfile(activity.currentUser);
                        }
                    }
                    Toast.makeText(activity, activity.getString(R.string.red_packet_received_format, intPair.first), Toast.LENGTH_SHORT).show();
                    // The detail screen opens only on a non-null result, with the String held in
                    // source.
                    RedPacketDetailActivity.start(activity, (String) source);
                }
                break;
            case 7:
                onListResult((List) result);
                break;
            case 8:
                onListResult((List) result);
                break;
            case 9:
                onListResult((List) result);
                break;
            case 10:
                onListResult((List) result);
                break;
            case 11:
                onStringResult((String) result);
                break;
            case 12:
                onStringResult((String) result);
                break;
            case 13:
                onStringResult((String) result);
                break;
            default:
                // Any kind without its own case, including 1, is treated as the password-change
                // result.
                onAccountResult((UserProfile) result);
                break;
        }
    }
    
    @Override
    public final void onError(String error) {
        switch (kind) {
            case 2: {
                // The in-progress flag is cleared first so a later relogin attempt is not blocked
                // by this failed one.
                AutoReloginThrottle.clearInProgress();
                Context ctx = (Context) source;
                StringBuilder logMsg = new StringBuilder("relogin failed: ");
                String safeError = "";
                if (error != null) {
                    String trimmed = error.trim();
                    int maxLen = 120;
                    // Error text is trimmed and capped at 120 characters for the log: a
                    // 200-character message keeps its first 120, and a null error logs just
                    // "relogin failed: ".
                    safeError = trimmed.length() > maxLen ? trimmed.substring(0, maxLen) : trimmed;
                }
                logMsg.append(safeError);
                LogHelper.log(ctx, "AutoLogin", logMsg.toString());
                break;
            }
            case 3:
                ChatActivity chatActivity = (ChatActivity) owner;
                Uri imageUri = (Uri) extra;
                String fileName = (String) source;
                // A failed upload still sends the image, with null where the success path passes
                // the uploaded URL.
                chatActivity.sendImageFromUri(imageUri, null, fileName);
                break;
            case 4:
                ChatActivity uploadActivity = (ChatActivity) owner;
                uploadActivity.hideFileUploadBar();
                // Only the exact string "not friends" gets the friendship message; every other
                // error, including null, gets the generic send failure.
                int msgResId = "not friends".equals(error) ? R.string.message_need_friend : R.string.message_send_failed;
                Toast.makeText(uploadActivity, msgResId, Toast.LENGTH_SHORT).show();
                break;
            case 5: {
                String videoName = (String) source;
                // Compression and sending continue after a failed upload, with an empty string in
                // place of the uploaded URL.
                ChatActivity.compressAndSendImage((ChatActivity) owner, (FilePair) extra, videoName, "");
                break;
            }
            case 6: {
                ((ProgressDialog) extra).dismiss();
                ChatActivity redActivity = (ChatActivity) owner;
                String errMsg = (String) source;
                int resWithError;
                boolean shouldNavigate = true;
                // Checks run in order and ignore case, so "Packet already empty" maps to
                // already-claimed, not empty. Only the already-claimed and empty outcomes open the
                // detail screen; permission and unknown errors just show a toast.
                if (!TextUtils.isEmpty(error) && error.toLowerCase().contains("already")) {
                    resWithError = R.string.red_packet_already_claimed;
                } else if (!TextUtils.isEmpty(error) && error.toLowerCase().contains("empty")) {
                    resWithError = R.string.red_packet_empty;
                } else if (!TextUtils.isEmpty(error) && error.toLowerCase().contains("permission")) {
                    resWithError = R.string.red_packet_no_permission;
                    shouldNavigate = false;
                } else {
                    resWithError = R.string.red_packet_open_failed;
                    shouldNavigate = false;
                }
                Toast.makeText(redActivity, resWithError, Toast.LENGTH_SHORT).show();
                // The String in source is the same value passed to the detail screen on success;
                // navigation is skipped when it is empty.
                if (shouldNavigate && !TextUtils.isEmpty(errMsg)) {
                    RedPacketDetailActivity.start(redActivity, errMsg);
                }
                break;
            }
            case 7:
                ChatListFragment listFragment = (ChatListFragment) owner;
                // The tip is hidden only when isAdded() holds. onRequestDone runs either way.
                if (listFragment.isAdded()) {
                    listFragment.setOfflineTipVisible(false);
                }
                // Called whether or not the fragment is attached, so the request is always marked
                // finished.
                ChatListFragment.onRequestDone(listFragment);
                break;
            case 8:
                // Unlike kind 7, this branch does not call onRequestDone.
                ChatListFragment reloginFragment = (ChatListFragment) owner;
                // A relogin is attempted only when isAdded() holds, and it gets this callback wrapped as
                // its continuation.
                if (reloginFragment.isAdded()) {
                    reloginFragment.setOfflineTipVisible(false);
                    AutoReloginThrottle.autoRelogin(reloginFragment.getContext(), error, new TaskRunnable(2, this));
                }
                break;
            case 9:
                ContactsFragment contactsFragment = (ContactsFragment) owner;
                if (contactsFragment.isAdded() && contactsFragment.getContext() != null) {
                    Toast.makeText(contactsFragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                // Called even when the fragment is detached, so the loading state is always ended.
                ContactsFragment.onLoadFinished(contactsFragment);
                break;
            case 10:
                // Kind 10 has no dialog to close and reports every failure as a network error.
                Toast.makeText((GroupInviteActivity) owner, R.string.error_network, Toast.LENGTH_SHORT).show();
                break;
            case 11: {
                ((ProgressDialog) source).dismiss();
                // TextUtils.isEmpty does not trim, so a whitespace-only error is shown as-is here,
                // whereas the default branch falls back to the network message for it.
                Toast groupToast = TextUtils.isEmpty(error) 
                    ? Toast.makeText((GroupManageActivity) owner, R.string.error_network, Toast.LENGTH_SHORT)
                    : Toast.makeText((GroupManageActivity) owner, error, Toast.LENGTH_SHORT);
                groupToast.show();
                break;
            }
            case 12:
                ((ProgressDialog) extra).dismiss();
                // The dialog is dismissed before the attachment check, so it closes even when the
                // fragment is gone.
                android.support.v4.app.Fragment momentsFragment = (MomentsFragment) owner;
                if (momentsFragment.isAdded() && momentsFragment.getContext() != null) {
                    Toast.makeText(momentsFragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                break;
            case 13: {
                ((ProgressDialog) extra).dismiss();
                ProfileFragment profileFragment = (ProfileFragment) owner;
                if (profileFragment.isReady()) {
                    Toast.makeText(profileFragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                ((ProgressDialog) extra).dismiss();
                // A blank or whitespace-only error falls back to the generic network message;
                // otherwise the server text is shown.
                Toast errorToast = (error != null && error.trim().length() > 0) 
                    ? Toast.makeText((SettingsAccountActivity) owner, error, Toast.LENGTH_SHORT)
                    : Toast.makeText((SettingsAccountActivity) owner, R.string.error_network, Toast.LENGTH_SHORT);
                errorToast.show();
                break;
            }
        }
    }
    
    @Override
    public final void onProgress(int progressValue) {
        // The kind is not checked: owner must be a ChatActivity and extra a String or null, so
        // this suits only callbacks built with those types.
        ChatActivity progressActivity = (ChatActivity) owner;
        String progressType = (String) extra;
        progressActivity.updateUploadProgress(progressValue, progressType);
    }
    
    /**
     * For kind 2, saving the profile and starting the socket need a non-null profile. Clearing the
     * flag, running the continuation and logging success run even when the profile is null.
     */
    public final void onAccountResult(UserProfile profile) {
        switch (kind) {
            case 2:
                if (profile != null) {
                    ((ActionDispatcher) extra).saveProfile(profile);
                    WsManager.instance.start((Context) source, profile.phone);
                }
                AutoReloginThrottle.clearInProgress();
                Runnable task = (Runnable) owner;
                // owner may be null, in which case no continuation runs.
                if (task != null) task.run();
                LogHelper.log((Context) source, "AutoLogin", "relogin success");
                break;
            default: {
                ((ProgressDialog) extra).dismiss();
                SettingsAccountActivity activity = (SettingsAccountActivity) owner;
                // Clear password inputs
                activity.oldPasswordInput.setText("");
                activity.newPasswordInput.setText("");
                activity.newPasswordConfirmInput.setText("");
                if (profile != null) {
                    String phoneNumber = profile.phone;
                    // If the returned profile has no phone, the previous one is kept: a profile
                    // with phone "" and userInfo.phone "123" saves the login as "123" with the
                    // String from source.
                    if (TextUtils.isEmpty(phoneNumber) && activity.userInfo != null) {
                        phoneNumber = activity.userInfo.phone;
                    }
                    activity.userInfo = profile;
                    activity.accountHelper.saveLogin(phoneNumber, (String) source);
                    activity.accountHelper.saveProfile(profile);
                }
                // The confirmation is shown whether or not a profile was returned.
                Toast.makeText(activity, R.string.settings_account_password_changed, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
    
    /**
     * Applies list results for kinds 7–9 and, in default, the invite list of kind 10; casts assume
     * the list element types stated for each kind.
     */
    public final void onListResult(List resultList) {
        switch (kind) {
            case 7:
                ChatListFragment chatFragment = (ChatListFragment) owner;
                if (chatFragment.isAdded() && chatFragment.getContext() != null) {
                    chatFragment.setOfflineTipVisible(true);
                    // The map is cleared before refilling so groups no longer returned do not
                    // linger; it is keyed by groupId.
                    chatFragment.groupsByName.clear();
                    java.util.ArrayList filteredGroups = chatFragment.filterGroups(
                        ((UserProfile) extra).phone,
                        (List<GroupInfo>) resultList
                    );
                    // The fresh list, filtered by the current user's phone, is merged with the
                    // earlier group list held in source.
                    java.util.ArrayList mergedGroups = ApiClient.mergeGroups(
                        (List<GroupInfo>) source,
                        filteredGroups
                    );
                    for (GroupInfo group : (ArrayList<GroupInfo>) mergedGroups) {
                        // Null groups and null ids are skipped; for groups with the same id, the
                        // later entry replaces the earlier one.
                        if (group != null && group.groupId != null) {
                            chatFragment.groupsByName.put(group.groupId, group);
                        }
                    }
                    // The whole merged list is cached, not just the map.
                    ApiClient.cacheGroups(chatFragment.getContext(), mergedGroups);
                }
                // Runs even when the fragment is detached.
                ChatListFragment.onRequestDone(chatFragment);
                break;
            case 8: {
                ChatListFragment refreshFragment = (ChatListFragment) owner;
                if (refreshFragment.isAdded() && refreshFragment.getContext() != null) {
                    refreshFragment.setOfflineTipVisible(true);
                    boolean hasNewMessages = false;
                    // A null or empty batch stores nothing and schedules no refresh.
                    if (resultList != null && !resultList.isEmpty()) {
                        for (Object item : resultList) {
                            ConversationGroup conv = (ConversationGroup) item;
                            if (conv == null || conv.messages == null || conv.messages.isEmpty()) continue;
                            Map contactMap = (Map) extra;
                            String convId = conv.conversationId != null ? conv.conversationId : "";
                            // Lookup key is a prefix plus the id: group "abc" gives "g:abc", a
                            // private chat "abc" gives "p:abc", and a null id gives "p:".
                            // Conversations not in the map are skipped, so their messages are not
                            // stored.
                            String prefix = conv.isGroup ? "g:" : "p:";
                            ConversationSummary contact = (ConversationSummary) contactMap.get(prefix + convId);
                            if (contact == null) continue;
                            for (Object msgObj : conv.messages) {
                                ChatMessage message = (ChatMessage) msgObj;
                                if (message == null) continue;
                                
                                UserProfile currentUser = (UserProfile) source;
                                String currentPhone = currentUser.phone;
                                boolean belongsToContact = false;
                                // A group contact accepts only group messages with the same
                                // conversationId; a private contact rejects all group messages.
                                if (contact.group) {
                                    belongsToContact = message.group && TextUtils.equals(contact.conversationId, message.conversationId);
                                } else {
                                    if (!message.group) {
                                        String chatPartner = refreshFragment.extractOtherParty(contact.conversationId, currentPhone);
                                        // With a receiver, the id rebuilt from sender and receiver
                                        // must equal the id rebuilt from the current phone and
                                        // partner. If either of those is empty, the contact's
                                        // stored id is used instead.
                                        if (!TextUtils.isEmpty(message.receiverId)) {
                                            String msgConvId = refreshFragment.makeConversationId(message.senderTel, message.receiverId);
                                            String contactConvId = contact.conversationId;
                                            if (!TextUtils.isEmpty(currentPhone) && !TextUtils.isEmpty(chatPartner)) {
                                                contactConvId = refreshFragment.makeConversationId(currentPhone, chatPartner);
                                            }
                                            belongsToContact = !TextUtils.isEmpty(msgConvId) && msgConvId.equals(contactConvId);
                                        } else {
                                            // Without a receiver, a message matches if its sender
                                            // is either the current user or the chat partner.
                                            belongsToContact = !TextUtils.isEmpty(chatPartner)
                                                && !TextUtils.isEmpty(message.senderTel)
                                                && (message.senderTel.equals(currentPhone) || message.senderTel.equals(chatPartner));
                                        }
                                    }
                                }
                                if (!belongsToContact) continue;
                                // The message takes the contact's conversation fields so it is
                                // stored under the local conversation.
                                message.conversationId = contact.conversationId;
                                message.conversationName = contact.title;
                                message.group = contact.group;
                                String loginPhone = currentUser.phone;
                                // Messages sent from the logged-in phone count as own and read;
                                // all others are marked unread.
                                if (loginPhone != null && loginPhone.equals(message.senderTel)) {
                                    message.self = true;
                                    message.isRead = true;
                                } else {
                                    message.self = false;
                                    message.isRead = false;
                                }
                                // Blank sender names fall back to the phone, and a blank type
                                // becomes "text". Blank content gets a placeholder only for image,
                                // video, voice and emoji, so a blank text message stays blank.
                                if (message.senderName == null || message.senderName.trim().length() == 0) {
                                    message.senderName = message.senderTel;
                                }
                                if (message.messageType == null || message.messageType.trim().length() == 0) {
                                    message.messageType = "text";
                                }
                                if (message.content == null || message.content.trim().length() == 0) {
                                    if ("image".equals(message.messageType)) {
                                        message.content = refreshFragment.getString(R.string.message_image_tag);
                                    } else if ("video".equals(message.messageType)) {
                                        message.content = refreshFragment.getString(R.string.message_video_tag);
                                    } else if ("voice".equals(message.messageType)) {
                                        message.content = refreshFragment.getString(R.string.message_voice_tag);
                                    } else if ("emoji".equals(message.messageType)) {
                                        message.content = refreshFragment.getString(R.string.message_emoji_tag);
                                    }
                                }
                                boolean saved;
                                // A recall first updates the existing row by serverId; if that
                                // reports no update, the message is inserted. A positive returned
                                // row id counts as saved.
                                if ("revoke".equals(message.messageType)) {
                                    message.content = refreshFragment.getString(R.string.message_recalled);
                                    message.isRead = true;
                                    saved = refreshFragment.conversationStore.updateMessageContent(
                                        message.serverId, message.content, message.messageType, "");
                                    if (!saved) {
                                        saved = refreshFragment.conversationStore.insertMessage(message) > 0L;
                                    }
                                } else {
                                    saved = refreshFragment.conversationStore.saveMessage(message) > 0L;
                                }
                                if (saved) {
                                    hasNewMessages = true;
                                }
                            }
                        }
                        // One refresh is scheduled per batch, only if at least one message was
                        // saved.
                        if (hasNewMessages) {
                            refreshFragment.scheduleRefresh();
                        }
                    }
                }
                break;
            }
            case 9: {
                ContactsFragment contactsFragment = (ContactsFragment) owner;
                if (contactsFragment.isAdded() && contactsFragment.getContext() != null) {
                    UserProfile profile = (UserProfile) extra;
                    java.util.ArrayList memberGroups = contactsFragment.filterGroups(
                        profile.phone,
                        (List<GroupInfo>) resultList
                    );
                    java.util.ArrayList combinedGroups = ApiClient.mergeGroups(
                        (List<GroupInfo>) source,
                        memberGroups
                    );
                    // The fragment's own list is refilled in place, so other holders of that list
                    // see the new contents.
                    ArrayList destList = contactsFragment.groups;
                    destList.clear();
                    destList.addAll(combinedGroups);
                    // Notifications load and the list redraws before the groups are cached.
                    contactsFragment.loadNotifications(profile);
                    contactsFragment.refreshList();
                    ApiClient.cacheGroups(contactsFragment.getContext(), destList);
                    // Gathers the owner and member phones of every group, to find users the device
                    // knows nothing about.
                    if (contactsFragment.isAdded() && contactsFragment.getContext() != null && destList != null && !destList.isEmpty()) {
                        java.util.HashSet groupPhones = new java.util.HashSet();
                        for (Object item : destList) {
                            GroupInfo group = (GroupInfo) item;
                            if (group == null) continue;
                            if (!TextUtils.isEmpty(group.ownerId)) {
                                groupPhones.add(group.ownerId);
                            }
                            for (String memberPhone : (ArrayList<String>) group.getMemberList()) {
                                if (!TextUtils.isEmpty(memberPhone)) {
                                    groupPhones.add(memberPhone);
                                }
                            }
                        }
                        if (!groupPhones.isEmpty()) {
                            // Known phones come from current friends, cached friends and the
                            // logged-in profile.
                            java.util.HashSet existingIds = new java.util.HashSet();
                            for (UserProfile friend : (ArrayList<UserProfile>) contactsFragment.friends) {
                                if (friend != null && !TextUtils.isEmpty(friend.phone)) {
                                    existingIds.add(friend.phone);
                                }
                            }
                            for (UserProfile cachedFriend : ApiClient.loadCachedFriends(contactsFragment.getContext())) {
                                if (cachedFriend != null && !TextUtils.isEmpty(cachedFriend.phone)) {
                                    existingIds.add(cachedFriend.phone);
                                }
                            }
                            UserProfile currentProfile = null;
                            if (contactsFragment.session != null) {
                                currentProfile = contactsFragment.session.loadProfile();
                            }
                            if (currentProfile != null && !TextUtils.isEmpty(currentProfile.phone)) {
                                existingIds.add(currentProfile.phone);
                            }
                            java.util.ArrayList missingIds = new java.util.ArrayList();
                            for (String phone : (java.util.HashSet<String>) groupPhones) {
                                if (!existingIds.contains(phone)) {
                                    missingIds.add(phone);
                                }
                            }
                            if (!missingIds.isEmpty()) {
                                // Only unknown phones are fetched: members A, B and C, with friend
                                // A and self B, fetch just [C]. Nothing is fetched when all are
                                // known.
                                ApiClient.fetchUsers(
                                    missingIds,
                                    new ListResultCallback(contactsFragment, 5)
                                );
                            }
                        }
                    }
                }
                ContactsFragment.onLoadFinished(contactsFragment);
                break;
            }
            default: {
                // Default handles kind 10: the known users in extra are merged with the result and
                // cached, then current members in source are removed.
                List knownUsers = (List) extra;
                java.util.ArrayList combined = ApiClient.mergeUsers(
                    knownUsers,
                    resultList
                );
                ApiClient.cacheUsers((GroupInviteActivity) owner, combined);
                Set existingMembers = (Set) source;
                GroupInviteActivity inviteActivity = (GroupInviteActivity) owner;
                // Filter out existing members
                java.util.ArrayList filtered = GroupInviteActivity.filterNonMembers(
                    combined,
                    existingMembers
                );
                inviteActivity.inviteAdapter.setItems(filtered);
                // The empty view shows only when no one is left to invite.
                inviteActivity.emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }
    
    /**
     * The String is the URL returned by the upload.
     */
    public final void onStringResult(String imageUrl) {
        switch (kind) {
            case 3:
                ChatActivity imgActivity = (ChatActivity) owner;
                Uri imgUri = (Uri) extra;
                String fileName = (String) source;
                // Success passes the uploaded URL; the error path makes the same call with null.
                imgActivity.sendImageFromUri(imgUri, imageUrl, fileName);
                break;
            case 4:
                ChatActivity uploadActivity = (ChatActivity) owner;
                uploadActivity.hideFileUploadBar();
                String thumbUrl = (String) source;
                // The upload bar is hidden in every case, but the message is sent only with a
                // logged-in user and canSendMessage true.
                if (uploadActivity.currentUser != null && uploadActivity.canSendMessage()) {
                    String content = ApiClient.describeMedia(thumbUrl);
                    String mediaUrl = ApiClient.buildMediaPayload(imageUrl, thumbUrl);
                    // The local message is appended before the server call so it appears at once;
                    // MessageUpdateCallback then updates that same message with the send outcome.
                    ChatMessage localMessage = uploadActivity.buildOutgoingMessage("image", content, mediaUrl);
                    uploadActivity.appendLocalMessage(localMessage);
                    String convId = uploadActivity.conversationId;
                    UserProfile user = uploadActivity.currentUser;
                    ApiClient.sendMessage(
                        convId,
                        user.phone,
                        user.getDisplayName(),
                        uploadActivity.targetId,
                        uploadActivity.isGroup,
                        "image",
                        content,
                        mediaUrl,
                        new MessageUpdateCallback(uploadActivity, localMessage, 3)
                    );
                }
                break;
            case 5:
                String videoName = (String) source;
                ChatActivity.compressAndSendImage((ChatActivity) owner, (FilePair) extra, videoName, imageUrl);
                break;
            case 11: {
                GroupManageActivity manageActivity = (GroupManageActivity) owner;
                UserProfile member = (UserProfile) extra;
                // The uploaded URL goes in the fourth argument along with the member's phone;
                // ActionDispatcher 19 carries this callback on, so its dialog stays open until
                // that request ends.
                ApiClient.updateGroup(
                    manageActivity.groupId,
                    member.phone,
                    null,
                    imageUrl,
                    new ActionDispatcher(19, this)
                );
                break;
            }
            case 12: {
                // If the fragment is detached, no update is sent and the dialog closes here;
                // otherwise ActionDispatcher 21 closes it after the update. The URL goes in the
                // sixth argument.
                android.support.v4.app.Fragment momentsFragment = (MomentsFragment) owner;
                if (momentsFragment.isAdded() && momentsFragment.getContext() != null) {
                    ApiClient.updateProfile(
                        ((UserProfile) source).phone,
                        null, null, null, null,
                        imageUrl,
                        new ActionDispatcher(21, this)
                    );
                } else {
                    ((ProgressDialog) extra).dismiss();
                }
                break;
            }
            // Reached by kind 13 and any other kind; the URL goes in the fifth argument, and
            // ActionDispatcher 23 closes the dialog.
            default: {
                ProfileFragment profileFragment = (ProfileFragment) owner;
                if (profileFragment.isReady()) {
                    ApiClient.updateProfile(
                        ((UserProfile) source).phone,
                        null, null, null,
                        imageUrl,
                        null,
                        new ActionDispatcher(23, this)
                    );
                } else {
                    ((ProgressDialog) extra).dismiss();
                }
                break;
            }
        }
    }
    
    // Reflection helpers
    public final Method findPublicMethod(Class clazz) {
        Method targetMethod = null;
        String methodName = (String) source;
        if (methodName != null) {
            Class[] paramTypes = (Class[]) owner;
            try {
                // getMethod searches public methods, including inherited ones.
                Method candidateMethod = clazz.getMethod(methodName, paramTypes);
                if ((candidateMethod.getModifiers() & Modifier.PUBLIC) != 0) {
                    targetMethod = candidateMethod;
                }
            } catch (NoSuchMethodException calsNext) {
            }
            if (targetMethod != null) {
                Class requiredReturnType = (Class) extra;
                if (requiredReturnType != null && !requiredReturnType.isAssignableFrom(targetMethod.getReturnType())) {
                    targetMethod = null;
                }
            }
        }
        return targetMethod;
    }
    
    /**
     * Does nothing when no method matches, and ignores IllegalAccessException. A RuntimeException
     * thrown by the target is rethrown unchanged; any other throwable is wrapped as the cause of
     * an AssertionError. Nothing is returned.
     */
    public final void invokeQuietly(Object object, Object... args) {
        try {
            Method method = findPublicMethod(object.getClass());
            if (method != null) {
                try {
                    method.invoke(object, args);
                } catch (IllegalAccessException ignored) {
                }
            }
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            AssertionError assertion = new AssertionError("Unexpected exception");
            assertion.initCause(t);
            throw assertion;
        }
    }
    
    /**
     * A missing method fails at once with an AssertionError naming the method and the target.
     * Otherwise the invoke result is returned, boxed for primitive returns and null for void.
     */
    public final Object invokeOrThrow(Object object, Object... args) {
        Method method = findPublicMethod(object.getClass());
        if (method == null) {
            throw new AssertionError("Method " + source + " not supported for object " + object);
        }
        try {
            return method.invoke(object, args);
        } catch (IllegalAccessException e) {
            AssertionError assertion = new AssertionError("Unexpectedly could not call: " + method);
            assertion.initCause(e);
            throw assertion;
        } catch (InvocationTargetException e) {
            // Passed on unchanged although the method declares no checked exceptions
            throw sneakyThrow(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
