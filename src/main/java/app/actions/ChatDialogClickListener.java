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
import app.chat.model.ChatSettings;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import app.compat.CompositeHelper;
import app.emoji.images.ImageFiles;
import app.font.request.DialogWrapper;
import app.net.ForwardingCallback;
import chat.MentionCandidate;

import java.io.File;
import java.util.List;

/**
 * The action picks the branch, and the target and payload must have the types that branch casts
 * to. Any action above 4 runs MediaTask with an Activity and a ChatSettings.
 */
public final class ChatDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object payload;
    public final Object target;

    public ChatDialogClickListener(Object obj, Object obj2, int i) {
        this.action = i;
        this.target = obj;
        this.payload = obj2;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.action;
        Object obj = this.target;
        Object obj2 = this.payload;
        switch (i2) {
            case 0:
                ChatActivity chatActivity = (ChatActivity) obj;
                List list = (List) obj2;
                int i3 = ChatActivity.DEFAULT_MODE;
                chatActivity.getClass();
                // Negative values of i are button ids, not list positions; they and any
                // out-of-range position are ignored.
                if (i >= 0 && i < list.size()) {
                    chatActivity.insertMention((MentionCandidate) list.get(i));
                    return;
                }
                return;
            case 1:
                ChatActivity chatActivity2 = (ChatActivity) obj;
                File file = (File) obj2;
                int i4 = ChatActivity.DEFAULT_MODE;
                chatActivity2.getClass();
                // Item 0 moves the emoji in the list, and item 1 deletes it.
                if (i == 0) {
                    if (chatActivity2.emojiTouchHelper != null && chatActivity2.emojiAdapter != null && chatActivity2.emojiList != null) {
                        // The result is -1 when the file is no longer in the adapter, and then
                        // nothing scrolls.
                        int indexOf = chatActivity2.emojiAdapter.items.indexOf(file);
                        if (indexOf >= 0) {
                            chatActivity2.emojiList.scrollToPosition(indexOf);
                            // This is posted so it runs after the scroll request has been queued.
                            chatActivity2.emojiList.post(new ChatItemRunnable(chatActivity2, indexOf, 1));
                            return;
                        }
                        return;
                    }
                    return;
                } else if (i == 1 && file != null) {
                    Object obj3 = ImageFiles.LOCK;
                    String name = file.getName();
                    // Only files named emoji_custom_* can be deleted. Any other name, including
                    // null, shows the blocked toast.
                    if (!(name != null && name.startsWith("emoji_custom_"))) {
                        Toast.makeText(chatActivity2, R.string.emoji_delete_default_blocked, 0).show();
                        return;
                    }
                    DialogWrapper dialogWrapper = new DialogWrapper(chatActivity2);
                    dialogWrapper.setTitle(R.string.emoji_delete_title);
                    dialogWrapper.setTitleRes(R.string.emoji_delete_confirm);
                    // Deletion needs a second confirmation in this nested dialog.
                    dialogWrapper.setPositiveButton(R.string.action_confirm, new EmojiDeleteListener(chatActivity2, file));
                    dialogWrapper.setNegativeButton(R.string.action_cancel, null);
                    dialogWrapper.show2();
                    return;
                } else {
                    return;
                }
            case 2:
                ChatActivity chatActivity3 = (ChatActivity) obj;
                String str = (String) obj2;
                int i5 = ChatActivity.DEFAULT_MODE;
                // The spinner cannot be cancelled, so it stays up until TaskCallback, which
                // receives it, handles it.
                ProgressDialog show = ProgressDialog.show(chatActivity3, null, chatActivity3.getString(R.string.red_packet_opening), true, false);
                ApiClient.post("red_packet/open", android.support.v4.app.ScreenHelpers.params("packet_id", str, "user_tel", chatActivity3.currentUser.phone), new CompositeHelper(24), new TaskCallback(chatActivity3, show, str, 6));
                return;
            case 3:
                MomentsFragment momentsFragment = (MomentsFragment) obj;
                Moment moment = (Moment) obj2;
                int i6 = MomentsFragment.NONE_ID;
                if (moment == null) {
                    momentsFragment.getClass();
                    return;
                } else if (momentsFragment.isAdded() && momentsFragment.getContext() != null) {
                    UserProfile m = momentsFragment.sessionHelper.getCurrentUser();
                    if (m != null) {
                        ProgressDialog progressDialog = ProgressDialog.show(momentsFragment.getContext(), null, momentsFragment.getString(R.string.moments_delete_loading), true, false);
                        // This is the same moment/delete request as action 4, but the result is
                        // routed to this fragment.
                        ApiClient.post("moment/delete", android.support.v4.app.ScreenHelpers.params("user_tel", m.phone, "moment_id", moment.id), new ForwardingCallback(new android.arch.lifecycle.AsyncTaskHandler(momentsFragment, progressDialog, 18), 5));
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                UserDetailActivity userDetailActivity = (UserDetailActivity) obj;
                Moment moment2 = (Moment) obj2;
                if (moment2 == null) {
                    int i7 = UserDetailActivity.defaultCode;
                    userDetailActivity.getClass();
                    return;
                }
                // With no current user, no spinner is shown and no request is sent.
                UserProfile m2 = userDetailActivity.accountStore.getCurrentUser();
                if (m2 != null) {
                    ProgressDialog progressDialog2 = ProgressDialog.show(userDetailActivity, null, userDetailActivity.getString(R.string.moments_delete_loading), true, false);
                    ApiClient.post("moment/delete", android.support.v4.app.ScreenHelpers.params("user_tel", m2.phone, "moment_id", moment2.id), new ForwardingCallback(new AddFriendCallback(userDetailActivity, progressDialog2, 1), 5));
                    return;
                }
                return;
            default:
                new MediaTask((Activity) obj, (ChatSettings) obj2).execute(new Void[0]);
                return;
        }
    }
}
