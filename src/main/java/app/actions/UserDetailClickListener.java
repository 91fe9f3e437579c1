/*
 * Handles two buttons on the user detail screen, chosen by kind. Kind 0 opens a one-to-one chat
 * when the user is already a contact, and otherwise posts a user/add_friend request behind a
 * progress dialog. Any other kind opens the report screen for the user.
 */
package app.actions;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import app.chat.model.UserProfile;
import api.ApiClient;
import app.net.ForwardingCallback;

public final class UserDetailClickListener implements View.OnClickListener {
    public final int kind;
    public final UserDetailActivity activity;

    public UserDetailClickListener(UserDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                UserProfile user = activity.accountStore.getCurrentUser();
                // Both actions of kind 0 need a signed-in user and the target's phone.
                if (user == null || TextUtils.isEmpty(activity.userTel)) {
                    return;
                }
                if (activity.isInContacts) {
                    Intent intent = new Intent(activity, ChatActivity.class);
                    // The title falls back to the phone number when no profile is loaded.
                    String conversationName = activity.userProfile != null ? activity.userProfile.getDisplayName() : activity.userTel;
                    // A one-to-one chat uses the target's phone as both the conversation id and
                    // the target id, and is_group is false.
                    intent.putExtra("conversation_id", activity.userTel);
                    intent.putExtra("conversation_name", conversationName);
                    intent.putExtra("is_group", false);
                    intent.putExtra("target_id", activity.userTel);
                    activity.startActivity(intent);
                    return;
                }
                // The dialog is indeterminate and not cancelable, so UserDetailRequestCallback must
                // dismiss it on both success and error.
                ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.add_friend_loading), true, false);
                ApiClient.post("user/add_friend",
                        android.support.v4.app.ScreenHelpers.params("user_tel", user.phone, "friend_tel", activity.userTel),
                        new ForwardingCallback(new UserDetailRequestCallback(activity, dialog, 0), 8));
                return;
            }
            default:
                // The report screen opens only when a target phone exists.
                if (!TextUtils.isEmpty(activity.userTel)) {
                    Intent intent = new Intent(activity, ReportUserActivity.class);
                    intent.putExtra("target_tel", activity.userTel);
                    activity.startActivity(intent);
                }
        }
    }

}
