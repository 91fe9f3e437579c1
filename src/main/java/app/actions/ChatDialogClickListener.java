/*
 * Routes a dialog click to one of several chat actions, chosen by the int given at construction:
 * picking a mention, acting on a custom emoji, opening a red packet, deleting a moment from the
 * moments list or from a user's detail screen, or running MediaTask. The target and payload are
 * stored as Object and cast inside each branch, so the caller must pair each action with matching
 * types or the click throws ClassCastException. The network branches show a non-cancelable
 * progress dialog and hand it to the request's callback.
 */
package app.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import api.ApiClient;
import app.oldchat.callbacks.TaskCallback;
import app.chat.model.UpdateInfo;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;
import app.font.request.DialogWrapper;
import app.net.ForwardingCallback;
import chat.MentionCandidate;

import java.io.File;
import java.util.List;

/**
 * The action picks the branch, and the target and payload must have the types that branch casts
 * to. Any action above 4 runs MediaTask with an Activity and a UpdateInfo.
 */
public final class ChatDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; values 0 to 4 have their own cases, and every other value,
     * negatives included, reaches the MediaTask default.
     */
    public final int action;
    public final Object payload;
    public final Object target;

    public ChatDialogClickListener(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Only actions 0 and 1 read which; the other actions ignore it and behave the same for
     * whichever button or item was clicked.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        Object target = this.target;
        Object payload = this.payload;
        switch (action) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) target;
                List list = (List) payload;
                // The result of getClass() is discarded; the call only throws NullPointerException
                // when the target is null.
                chatActivity.getClass();
                // Negative values of which are button ids, not list positions; they and any
                // out-of-range position are ignored.
                if (which >= 0 && which < list.size()) {
                    chatActivity.insertMention((MentionCandidate) list.get(which));
                    return;
                }
                return;
            case 1:
                ChatActivity emojiActivity = (ChatActivity) target;
                File file = (File) payload;
                emojiActivity.getClass();
                // Item 0 finds the emoji in the adapter and scrolls to it; nothing happens if the
                // list views are not set up or the file is not among the adapter items.
                if (which == 0) {
                    if (emojiActivity.emojiTouchHelper != null && emojiActivity.emojiAdapter != null && emojiActivity.emojiList != null) {
                        int position = emojiActivity.emojiAdapter.items.indexOf(file);
                        if (position >= 0) {
                            emojiActivity.emojiList.scrollToPosition(position);
                            // The runnable is posted so it runs later on the UI thread, after the
                            // scroll request has been issued.
                            emojiActivity.emojiList.post(new ChatItemRunnable(emojiActivity, position, 1));
                            return;
                        }
                        return;
                    }
                    return;
                } else if (which == 1 && file != null) {
                    String name = file.getName();
                    // Only files whose name starts with emoji_custom_ may be deleted:
                    // emoji_custom_2.png opens the confirmation, while any other name shows the
                    // blocked toast.
                    if (!(name != null && name.startsWith("emoji_custom_"))) {
                        Toast.makeText(emojiActivity, R.string.emoji_delete_default_blocked, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DialogWrapper dialogWrapper = new DialogWrapper(emojiActivity);
                    dialogWrapper.setTitle(R.string.emoji_delete_title);
                    dialogWrapper.setMessage(R.string.emoji_delete_confirm);
                    dialogWrapper.setPositiveButton(R.string.action_confirm, new EmojiDeleteListener(emojiActivity, file));
                    dialogWrapper.setNegativeButton(R.string.action_cancel, null);
                    dialogWrapper.show();
                    return;
                } else {
                    return;
                }
            case 2:
                ChatActivity packetActivity = (ChatActivity) target;
                String packetId = (String) payload;
                // The dialog is indeterminate and not cancelable, so the back key cannot close it
                // while the request runs; it is passed to TaskCallback along with the packet id.
                ProgressDialog openingDialog = ProgressDialog.show(packetActivity, null, packetActivity.getString(R.string.red_packet_opening), true, false);
                // currentUser is read here without a null check; RedPacketClickHandler only builds
                // this action after confirming that currentUser is set.
                ApiClient.post("red_packet/open", android.support.v4.app.ScreenHelpers.params("packet_id", packetId, "user_tel", packetActivity.currentUser.phone), new CompositeHelper(24), new TaskCallback(packetActivity, openingDialog, packetId, 6));
                return;
            case 3:
                MomentsFragment momentsFragment = (MomentsFragment) target;
                Moment moment = (Moment) payload;
                if (moment == null) {
                    momentsFragment.getClass();
                    return;
                } else if (momentsFragment.isAdded() && momentsFragment.getContext() != null) {
                    UserProfile currentUser = momentsFragment.sessionHelper.getCurrentUser();
                    if (currentUser != null) {
                        ProgressDialog progressDialog = ProgressDialog.show(momentsFragment.getContext(), null, momentsFragment.getString(R.string.moments_delete_loading), true, false);
                        ApiClient.post("moment/delete", android.support.v4.app.ScreenHelpers.params("user_tel", currentUser.phone, "moment_id", moment.id), new ForwardingCallback(new android.arch.lifecycle.AsyncTaskHandler(momentsFragment, progressDialog, 18), 5));
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                UserDetailActivity userDetailActivity = (UserDetailActivity) target;
                Moment momentToDelete = (Moment) payload;
                if (momentToDelete == null) {
                    userDetailActivity.getClass();
                    return;
                }
                // When there is no current user the delete is skipped silently; otherwise the same
                // moment/delete request as action 3 is sent, with the result going to
                // UserDetailRequestCallback.
                UserProfile currentUser = userDetailActivity.accountStore.getCurrentUser();
                if (currentUser != null) {
                    ProgressDialog progressDialog = ProgressDialog.show(userDetailActivity, null, userDetailActivity.getString(R.string.moments_delete_loading), true, false);
                    ApiClient.post("moment/delete", android.support.v4.app.ScreenHelpers.params("user_tel", currentUser.phone, "moment_id", momentToDelete.id), new ForwardingCallback(new UserDetailRequestCallback(userDetailActivity, progressDialog, 1), 5));
                    return;
                }
                return;
            default:
                // Passing an empty Void array starts the task with no arguments, so all of its
                // input comes through the constructor.
                new MediaTask((Activity) target, (UpdateInfo) payload).execute(new Void[0]);
                return;
        }
    }
}
