/*
 * Holds one multipurpose handler whose int type picks its role, and two untyped slots, payload and
 * target, whose meaning each type fixes. Type 5 handlers are an AES cipher over strings: the key
 * is in payload and the IV in target, output is tagged "enc:", and anything they cannot handle
 * passes through unchanged. Types 2 and 4 only hold an animation or colour stops. Types 9 to 21
 * are result callbacks, one screen each: onSuccess(Object) and onError dispatch on type, send list
 * results to updateList and group results to onGroupJoined, and usually dismiss a ProgressDialog
 * in payload before toasting or finishing the screen in target. start hands the handler to
 * AsyncJob, which runs it as a Requester.
 */
package android.arch.lifecycle;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.AddFriendActivity;
import com.lanvonia.oldchat.ui.BugReportActivity;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.CreateGroupActivity;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.JoinGroupActivity;
import com.lanvonia.oldchat.ui.MomentComposeActivity;
import com.lanvonia.oldchat.ui.ProfileEditActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import api.ApiClient;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

import app.net.ApiResponse;
import app.net.AsyncJob;
import app.net.Callback;
import app.net.Requester;

import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;

import app.actions.ChatListFragment;
import app.actions.ContactsFragment;
import app.actions.MomentsFragment;

import app.emoji.images.ImageFiles;

/**
 * Every field is set once by a constructor. The casts that onError, onSuccess, updateList and
 * onGroupJoined apply to payload and target depend only on type, so a handler built with objects
 * other than the ones its type expects throws ClassCastException when one of those methods runs.
 */
public final class AsyncTaskHandler implements Requester, Callback {
    /**
     * Role selector read by every dispatching method; it is final, so a handler never changes role
     * after construction.
     */
    public final int type;
    /**
     * Per-type slot: the cipher key bytes for type 5, the screen's ProgressDialog or the list
     * cached before a request for most callback types, the colour ints for type 4, a request
     * fetcher for type 8.
     */
    public Object payload;
    /**
     * Per-type slot: the IV for type 5, the activity or fragment a callback updates, the float
     * offsets for type 4, an Animator, or the result parser for type 8.
     */
    public Object target;

    /**
     * Stores the slots as given; note that this constructor takes target first.
     */
    public AsyncTaskHandler(Object target, Object payload, int type) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Has the same effect as the first constructor but takes payload first, and it ignores the
     * last argument; createCipher and ApiClient build their type 5 and type 8 handlers through
     * this one.
     */
    public AsyncTaskHandler(Object payload, Object target, int type, int unused) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Type 2 with the Animator in target and payload left null.
     */
    public AsyncTaskHandler(Animator animator) {
        this.type = 2;
        this.payload = null;
        this.target = animator;
    }

    /**
     * Type 2 with the Animation in payload and target left null, so a type 2 handler keeps its
     * object in a different slot depending on which constructor built it.
     */
    public AsyncTaskHandler(Animation animation) {
        this.type = 2;
        this.payload = animation;
        this.target = null;
    }

    /**
     * Copies two parallel lists into type 4 arrays: payload gets the ints and target the floats at
     * the same index. The offsets list must be at least as long as the colours list, and a null
     * element fails on unboxing.
     */
    public AsyncTaskHandler(ArrayList colors, ArrayList offsets) {
        this.type = 4;
        int len = colors.size();
        this.payload = new int[len];
        this.target = new float[len];
        for (int i = 0; i < len; i++) {
            ((int[]) this.payload)[i] = ((Integer) colors.get(i)).intValue();
            ((float[]) this.target)[i] = ((Float) offsets.get(i)).floatValue();
        }
    }

    /**
     * Two stops: startColor at 0.0 and endColor at 1.0.
     */
    public AsyncTaskHandler(int startColor, int endColor) {
        this.type = 4;
        this.payload = new int[]{startColor, endColor};
        this.target = new float[]{0.0f, 1.0f};
    }

    /**
     * Three evenly placed stops, with centerColor at 0.5.
     */
    public AsyncTaskHandler(int startColor, int centerColor, int endColor) {
        this.type = 4;
        this.payload = new int[]{startColor, centerColor, endColor};
        this.target = new float[]{0.0f, 0.5f, 1.0f};
    }

    // Key and IV are the two halves of a SHA-256 digest of the device id.
    public static AsyncTaskHandler createCipher(Context context) {
        // With no context or no device id the handler gets a null key and IV, which makes encrypt
        // and decrypt return their input unchanged instead of failing.
        if (context == null) {
            return new AsyncTaskHandler(null, null, 5, 0);
        }
        String deviceId = ApiClient.getDeviceId(context);
        if (TextUtils.isEmpty(deviceId)) {
            return new AsyncTaskHandler(null, null, 5, 0);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A fixed suffix is appended before hashing. SHA-256 yields exactly 32 bytes, split
            // into 16 key bytes (AES-128) and 16 IV bytes.
            byte[] deviceBytes = digest.digest((deviceId + ":oldchat").getBytes("UTF-8"));
            byte[] keyBytes = new byte[16];
            byte[] ivBytes = new byte[16];
            System.arraycopy(deviceBytes, 0, keyBytes, 0, 16);
            System.arraycopy(deviceBytes, 16, ivBytes, 0, 16);
            return new AsyncTaskHandler(keyBytes, ivBytes, 5, 0);
        } catch (Exception e) {
            // A digest or encoding failure also yields the keyless pass-through handler.
            return new AsyncTaskHandler(null, null, 5, 0);
        }
    }

    // Encrypted values carry an "enc:" prefix followed by Base64 data of at least one block.
    public static boolean isEncrypted(String content) {
        // Only values with the prefix are decoded; the text after its four characters must
        // Base64-decode to at least one 16-byte AES block.
        if (content != null && content.startsWith("enc:")) {
            String encoded = content.substring(4);
            try {
                byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
                if (blob != null && blob.length >= 16) {
                    return true;
                }
            } catch (Exception e) {
                // Malformed Base64 makes decode throw, and that counts as not encrypted, so text
                // that merely starts with the prefix is treated as plain.
                return false;
            }
        }
        return false;
    }

    public final String encrypt(String content) {
        // Empty text and a keyless handler return the input itself, so a caller cannot tell from
        // the result alone whether encryption took place.
        if (TextUtils.isEmpty(content) || payload == null || target == null) return content;
        // An already-encrypted value is returned as it is, so encrypting twice has no further
        // effect and decrypt needs only one pass.
        if (isEncrypted(content)) return content;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec((byte[]) payload, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec((byte[]) target);
            // The key and IV are the same on every call, so equal plaintexts always give equal
            // ciphertexts; existsByContent relies on this when it matches encrypted columns with
            // SQL equality.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            // Example: a 5-byte UTF-8 text pads to one 16-byte block, whose NO_WRAP Base64 is 24
            // characters, so the result is "enc:" followed by 24 characters.
            String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            return "enc:" + encoded;
        } catch (Exception e) {
            // On any cipher failure the plaintext is returned.
            return content;
        }
    }

    public final String decrypt(String value) {
        if (TextUtils.isEmpty(value) || payload == null || target == null) return value;
        // Plain text passes through untouched, and so does prefixed text that is not valid Base64
        // of at least one block.
        if (!isEncrypted(value)) return value;
        String encoded = value.substring(4);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec((byte[]) payload, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec((byte[]) target);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
            // When a wrong key or corrupted data fails here, for instance on the padding check,
            // control goes to the catch below.
            byte[] decoded = cipher.doFinal(raw);
            return new String(decoded, "UTF-8");
        } catch (Exception e) {
            // On failure the value still carrying its prefix is returned, so the caller sees
            // ciphertext rather than an exception.
            return value;
        }
    }

    /**
     * Reports a failed request to the screen of this handler's type; types not listed here, such
     * as 8, do nothing. Cases that show the server's reason fall back to a fixed string resource
     * when the reason is null or only whitespace.
     */
    @Override
    public final void onError(String reason) {
        switch (type) {
            // Add-friend screen: payload is its progress dialog and is dismissed before the toast;
            // the screen stays open, unlike on success.
            case 9: {
                ((ProgressDialog) payload).dismiss();
                Toast toast;
                if (reason != null && reason.trim().length() > 0) {
                    toast = Toast.makeText((AddFriendActivity) target, reason, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText((AddFriendActivity) target, R.string.error_add_friend, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }
            // Bug-report screen: same pattern, with the network error as the fallback text.
            case 10: {
                ((ProgressDialog) payload).dismiss();
                Toast toast;
                if (reason != null && reason.trim().length() > 0) {
                    toast = Toast.makeText((BugReportActivity) target, reason, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText((BugReportActivity) target, R.string.error_network, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }
            // Chat screen: the send-failure toast ignores the reason.
            case 11: {
                Toast.makeText((ChatActivity) target, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Chat-list fragment: the loaded flag is reset only while the fragment is attached,
            // but finishPendingRequest is called in every case, attached or not.
            case 12: {
                if (((ChatListFragment) target).isAdded()) {
                    ((ChatListFragment) target).setLoaded(false);
                }
                ChatListFragment.finishPendingRequest((ChatListFragment) target);
                return;
            }
            case 13: {
                // Contacts fragment: the toast needs an attached fragment with a context, because
                // Toast.makeText takes a Context; finishPendingLoad runs either way.
                if (((ContactsFragment) target).isAdded() && ((ContactsFragment) target).getContext() != null) {
                    Toast.makeText(((ContactsFragment) target).getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                ContactsFragment.finishPendingLoad((ContactsFragment) target);
                return;
            }
            // Create-group request: the dialog is dismissed, then a toast shows the reason or the
            // create-group error.
            case 14: {
                ((ProgressDialog) payload).dismiss();
                Toast toast;
                if (reason != null && reason.trim().length() > 0) {
                    toast = Toast.makeText((CreateGroupActivity) target, reason, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText((CreateGroupActivity) target, R.string.error_create_group, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }
            // Type 15 loads contacts on the create-group screen (see updateList); its failure only
            // shows the network error and has no dialog to dismiss.
            case 15: {
                Toast.makeText((CreateGroupActivity) target, R.string.error_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // Group invite: same dismiss-then-toast pattern, with the add-failed text as fallback.
            case 16: {
                ((ProgressDialog) payload).dismiss();
                Toast toast;
                if (reason != null && reason.trim().length() > 0) {
                    toast = Toast.makeText((GroupInviteActivity) target, reason, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText((GroupInviteActivity) target, R.string.group_manage_add_failed, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }
            // Group management: the list held in payload is removed from the activity's
            // pendingMembers.
            case 17: {
                ((GroupManageActivity) target).pendingMembers.removeAll((List) payload);
                return;
            }
            // Moments fragment: the dialog is dismissed first, even when the fragment is detached
            // and no toast can be shown.
            case 18: {
                ((ProgressDialog) payload).dismiss();
                if (((MomentsFragment) target).isAdded() && ((MomentsFragment) target).getContext() != null) {
                    Toast toast;
                    if (reason != null && reason.trim().length() > 0) {
                        toast = Toast.makeText(((MomentsFragment) target).getContext(), reason, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(((MomentsFragment) target).getContext(), R.string.error_network, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
                return;
            }
            case 19: {
                ((ProgressDialog) payload).dismiss();
                // Join group: the exact reason "pending" is handled apart from other errors; it
                // shows the pending string and closes the screen as success does.
                if ("pending".equals(reason)) {
                    Toast.makeText((JoinGroupActivity) target, R.string.join_group_pending, Toast.LENGTH_SHORT).show();
                    ((JoinGroupActivity) target).finish();
                    return;
                }
                Toast toast;
                if (reason != null && reason.trim().length() > 0) {
                    toast = Toast.makeText((JoinGroupActivity) target, reason, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText((JoinGroupActivity) target, R.string.join_group_failed, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }
            // Moment compose: only the network error is shown, and the screen stays open.
            case 20: {
                ((ProgressDialog) payload).dismiss();
                Toast.makeText((MomentComposeActivity) target, R.string.error_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // Profile edit: dismiss, then show the reason or the network error.
            case 21: {
                ((ProgressDialog) payload).dismiss();
                Toast toast;
                if (reason != null && reason.trim().length() > 0) {
                    toast = Toast.makeText((ProfileEditActivity) target, reason, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText((ProfileEditActivity) target, R.string.error_network, Toast.LENGTH_SHORT);
                }
                toast.show();
                return;
            }
        }
    }

    /**
     * Shared success path for types 9, 10 and 18; onSuccess(Object) calls it and the response is
     * ignored.
     */
    public final void onSuccess() {
        switch (type) {
            // Add friend: dismiss the dialog, toast that the request was sent, close the screen.
            case 9: {
                ((ProgressDialog) payload).dismiss();
                Toast.makeText((AddFriendActivity) target, R.string.add_friend_sent, Toast.LENGTH_SHORT).show();
                ((AddFriendActivity) target).finish();
                return;
            }
            case 10: {
                ((ProgressDialog) payload).dismiss();
                Toast.makeText((BugReportActivity) target, R.string.bug_report_success, Toast.LENGTH_SHORT).show();
                ((BugReportActivity) target).finish();
                return;
            }
            // Of the shown callers, only type 18 reaches this branch. After the dialog is
            // dismissed, the moments list is refreshed only while the fragment is attached.
            default: {
                ((ProgressDialog) payload).dismiss();
                if (((MomentsFragment) target).isAdded() && ((MomentsFragment) target).getContext() != null) {
                    ((MomentsFragment) target).notifyDataSetChanged(true);
                }
            }
        }
    }

    /**
     * The Requester work that AsyncJob runs: it uploads the Uri in target to the avatar upload
     * path, using the Context in payload and no progress listener, and returns the parsed reply
     * without checking its status.
     */
    @Override
    public final ApiResponse execute() throws IOException, JSONException {
        return ApiClient.uploadFile((Context) payload, (Uri) target, "user/upload_avatar", null);
    }

    /**
     * Routes a successful result by type: list results go to updateList, group results go to
     * onGroupJoined, and types whose result is not used go to onSuccess(). The cast of response
     * must match what the request's parser produced.
     */
    @Override
    public final void onSuccess(Object response) {
        switch (type) {
            case 9: {
                onSuccess();
                return;
            }
            case 10: {
                onSuccess();
                return;
            }
            // Emoji upload in chat: response is the uploaded url, payload the local file that was
            // uploaded, and target the chat screen.
            case 11: {
                String url = (String) response;
                ChatActivity activity = (ChatActivity) target;
                File cacheFile = (File) payload;
                // Seed the remote image cache with the local file so it need not be downloaded again.
                if (activity != null && !TextUtils.isEmpty(url) && cacheFile != null && cacheFile.exists()) {
                    File remote = ImageFiles.remoteCacheFile(activity, url);
                    // The copy happens only when the remote cache file is missing or empty, so an
                    // existing cached download is never overwritten.
                    if (remote != null && (!remote.exists() || remote.length() <= 0L)) {
                        ImageFiles.copyFileIfDifferent(cacheFile, remote);
                    }
                }
                // The message is sent whether or not the cache was seeded, as an "emoji" media
                // message carrying the url.
                ChatActivity.sendMediaMessage((ChatActivity) target, "emoji", url, 0);
                return;
            }
            case 12: {
                updateList((List) response);
                return;
            }
            case 13: {
                updateList((List) response);
                return;
            }
            case 14: {
                onGroupJoined((GroupInfo) response);
                return;
            }
            case 15: {
                updateList((List) response);
                return;
            }
            case 16: {
                onGroupJoined((GroupInfo) response);
                return;
            }
            case 17: {
                updateList((List) response);
                return;
            }
            case 18: {
                onSuccess();
                return;
            }
            case 19: {
                onGroupJoined((GroupInfo) response);
                return;
            }
            // Moment compose: RESULT_OK is set before finish so the screen that opened this one
            // receives it.
            case 20: {
                ((ProgressDialog) payload).dismiss();
                Toast.makeText((MomentComposeActivity) target, R.string.moments_post_success, Toast.LENGTH_SHORT).show();
                ((MomentComposeActivity) target).setResult(Activity.RESULT_OK);
                ((MomentComposeActivity) target).finish();
                return;
            }
            // Profile edit: the returned profile is stored through the screen's session before the
            // screen closes.
            case 21: {
                UserProfile updatedProfile = (UserProfile) response;
                ((ProgressDialog) payload).dismiss();
                ((ProfileEditActivity) target).session.saveProfile(updatedProfile);
                Toast.makeText((ProfileEditActivity) target, R.string.profile_update, Toast.LENGTH_SHORT).show();
                ((ProfileEditActivity) target).finish();
                return;
            }
            // Any other type is treated as a friend-list result for the user-detail screen.
            default: {
                updateList((List) response);
                return;
            }
        }
    }

    /**
     * Applies a fresh user list for the list-loading types. In each case payload holds the list
     * cached before the request, and mergeLists lays profiles over it by phone, so cached entries
     * missing from the fresh list are kept.
     */
    public final void updateList(List profiles) {
        switch (type) {
            case 12: {
                // The fragment is updated only while it is attached with a context, since saveList
                // needs one; finishPendingRequest runs regardless.
                if (((ChatListFragment) target).isAdded() && ((ChatListFragment) target).getContext() != null) {
                    ((ChatListFragment) target).setLoaded(true);
                    ((ChatListFragment) target).contactsByName.clear();
                    // contactsByName was cleared just above and is rebuilt here from the merged
                    // list, keyed by phone.
                    ArrayList merged = ApiClient.mergeLists((List) payload, profiles);
                    for (UserProfile profile : (ArrayList<UserProfile>) merged) {
                        if (profile != null) {
                            String phone = profile.phone;
                            if (phone != null) {
                                ((ChatListFragment) target).contactsByName.put(phone, profile);
                            }
                        }
                    }
                    ApiClient.saveList(((ChatListFragment) target).getContext(), merged);
                }
                ChatListFragment.finishPendingRequest((ChatListFragment) target);
                return;
            }
            case 13: {
                // Contacts fragment: besides storing the merged list, it keeps per-phone add
                // times, which decide which friends count as newly added.
                if (((ContactsFragment) target).isAdded() && ((ContactsFragment) target).getContext() != null) {
                    ArrayList merged = ApiClient.mergeLists((List) payload, profiles);
                    Fragment fragment = (ContactsFragment) target;
                    List previous = (List) payload;
                    if (fragment.isAdded() && fragment.getContext() != null) {
                        HashMap addTimes = ApiClient.loadAddTimes(fragment.getContext());
                        // Phones known before this load, taken from the cached list in payload.
                        HashSet previousIds = new HashSet<>();
                        if (previous != null) {
                            for (UserProfile profile : (List<UserProfile>) previous) {
                                if (profile != null && !TextUtils.isEmpty(profile.phone)) {
                                    previousIds.add(profile.phone);
                                }
                            }
                        }
                        // Phones after the merge; merged starts from the cached list, so every
                        // previous phone is also in this set.
                        HashSet currentIds = new HashSet<>();
                        for (UserProfile profile : (ArrayList<UserProfile>) merged) {
                            if (profile != null && !TextUtils.isEmpty(profile.phone)) {
                                currentIds.add(profile.phone);
                            }
                        }
                        long now = System.currentTimeMillis();
                        // A time just over a day ago, used for entries that should not count as newly added.
                        long olderThanADay = now - DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;
                        // First load, with no stored times and no cached list: every friend gets
                        // the old stamp, so the initial list is not shown as newly added.
                        if (addTimes.isEmpty() && previousIds.isEmpty()) {
                            for (String id : (HashSet<String>) currentIds) {
                                addTimes.put(id, olderThanADay);
                            }
                        } else {
                            // On later loads a phone with no stored time gets now only when a
                            // cached list existed and lacked it. Example: cached {A, B}, fresh {A,
                            // B, C}, times {A, B}, so C gets now. A phone missing from times while
                            // no list was cached gets the old stamp.
                            for (String id : (HashSet<String>) currentIds) {
                                if (!addTimes.containsKey(id)) {
                                    addTimes.put(id,
                                            !previousIds.isEmpty() && !previousIds.contains(id) ? Long.valueOf(now)
                                            : Long.valueOf(olderThanADay));
                                }
                            }
                            // Removes the times of phones no longer in the merged list, so the
                            // stored map covers the same phones as the list.
                            Iterator iterator = addTimes.entrySet().iterator();
                            while (iterator.hasNext()) {
                                if (!currentIds.contains(((Map.Entry) iterator.next()).getKey())) {
                                    iterator.remove();
                                }
                            }
                        }
                        // The whole map is written back at once and replaces what was stored.
                        ApiClient.saveAddTimes(fragment.getContext(), addTimes);
                    }
                    ((ContactsFragment) target).friends.clear();
                    ((ContactsFragment) target).friends.addAll(merged);
                    ((ContactsFragment) target).refreshList();
                    // The fragment's own friends list, now equal to the merged list, is what gets
                    // cached.
                    ApiClient.saveList(((ContactsFragment) target).getContext(), ((ContactsFragment) target).friends);
                }
                // finishPendingLoad runs even when the fragment was detached and nothing above
                // ran.
                ContactsFragment.finishPendingLoad((ContactsFragment) target);
                return;
            }
            case 15: {
                // Create-group contacts: the merged list goes to the adapter, and the empty view
                // is shown only when no contact remains.
                ArrayList merged = ApiClient.mergeLists((List) payload, profiles);
                ((CreateGroupActivity) target).contactsAdapter.updateList(merged);
                ((CreateGroupActivity) target).emptyView.setVisibility(merged.isEmpty() ? View.VISIBLE : View.GONE);
                ApiClient.saveList((CreateGroupActivity) target, merged);
                return;
            }
            case 17: {
                // Group management: a null or empty fresh list changes nothing. Otherwise the
                // profiles are merged into the known-users cache (not the friends cache), and the
                // screen rebinds its groupInfo when it has one.
                if (profiles != null && !profiles.isEmpty()) {
                    ArrayList members = ApiClient.mergeMembers(ApiClient.loadMembers((GroupManageActivity) target), profiles);
                    ApiClient.saveMembers((GroupManageActivity) target, members);
                    GroupManageActivity activity = (GroupManageActivity) target;
                    GroupInfo groupInfo = activity.groupInfo;
                    if (groupInfo != null) {
                        activity.bindGroupInfo(groupInfo);
                    }
                }
                return;
            }
            default: {
                // User detail: the friend list is merged and stored, then the code recomputes
                // whether the shown user is a friend before the action buttons are updated.
                ArrayList merged = ApiClient.mergeLists((List) payload, profiles);
                ApiClient.saveList((UserDetailActivity) target, merged);
                UserDetailActivity activity = (UserDetailActivity) target;
                activity.isInContacts = UserDetailActivity.containsUser(activity.userTel, merged);
                ((UserDetailActivity) target).updateActionButtons();
            }
        }
    }

    /**
     * Stores a created, invited or joined group and closes the screen. Each case replaces the
     * cached group with the same id in place or appends it. Example: with cached [g1, g2], result
     * g2 replaces index 1, while result g3 is appended as index 2. The toast and finish happen
     * even when no group came back.
     */
    public final void onGroupJoined(GroupInfo groupInfo) {
        switch (type) {
            case 14: {
                ((ProgressDialog) payload).dismiss();
                if (groupInfo != null) {
                    ArrayList groups = ApiClient.loadGroups((CreateGroupActivity) target);
                    boolean replaced = false;
                    for (int i = 0; i < groups.size(); i++) {
                        GroupInfo existing = (GroupInfo) groups.get(i);
                        // A result whose id is null never matches, so it is appended.
                        if (existing != null && groupInfo.groupId != null && groupInfo.groupId.equals(existing.groupId)) {
                            groups.set(i, groupInfo);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) {
                        groups.add(groupInfo);
                    }
                    ApiClient.saveGroups((CreateGroupActivity) target, groups);
                }
                Toast.makeText((CreateGroupActivity) target, R.string.create_group_action, Toast.LENGTH_SHORT).show();
                ((CreateGroupActivity) target).finish();
                return;
            }
            case 16: {
                ((ProgressDialog) payload).dismiss();
                GroupInviteActivity activity = (GroupInviteActivity) target;
                GroupInfo result = groupInfo;
                // The invite case also skips results with a blank id, so only groups that have an
                // id enter the cache.
                if (result != null && result.groupId != null && result.groupId.trim().length() != 0) {
                    ArrayList groups = ApiClient.loadGroups(activity);
                    boolean replaced = false;
                    for (int i = 0; i < groups.size(); i++) {
                        GroupInfo existing = (GroupInfo) groups.get(i);
                        if (existing != null && result.groupId.equals(existing.groupId)) {
                            groups.set(i, result);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) {
                        groups.add(result);
                    }
                    ApiClient.saveGroups(activity, groups);
                }
                Toast.makeText((GroupInviteActivity) target, R.string.group_invite_success, Toast.LENGTH_SHORT).show();
                ((GroupInviteActivity) target).finish();
                return;
            }
            // Join-group screen (type 19): the same upsert as type 14, with the join-success text.
            default: {
                ((ProgressDialog) payload).dismiss();
                if (groupInfo != null) {
                    ArrayList groups = ApiClient.loadGroups((JoinGroupActivity) target);
                    boolean replaced = false;
                    for (int i = 0; i < groups.size(); i++) {
                        GroupInfo existing = (GroupInfo) groups.get(i);
                        if (existing != null && groupInfo.groupId != null && groupInfo.groupId.equals(existing.groupId)) {
                            groups.set(i, groupInfo);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) {
                        groups.add(groupInfo);
                    }
                    ApiClient.saveGroups((JoinGroupActivity) target, groups);
                }
                Toast.makeText((JoinGroupActivity) target, R.string.join_group_success, Toast.LENGTH_SHORT).show();
                ((JoinGroupActivity) target).finish();
            }
        }
    }

    public final void start() {
        // Each call creates a new AsyncJob for this same handler.
        new AsyncJob(this).execute(new Void[0]);
    }
}
