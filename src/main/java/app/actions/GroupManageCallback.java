/*
 * Routes the result of a group-management request back into GroupManageActivity, and the type
 * number given to the constructor decides what a success or an error does. Types 0 and 1 deliver a
 * GroupInfo that is stored on the activity, saved and bound; type 1 also merges the group name
 * first and then starts loading the announcement. Types 2 and 3 deliver a GroupNotice that is
 * either loaded, which may pop up a dialog, or recorded as just published. Type 4 and any other
 * number go to onAnnouncementDone. Every path writes straight into the activity's fields and then
 * refreshes its views.
 */
package app.actions;

import android.text.TextUtils;
import android.widget.Toast;

import app.chat.model.GroupInfo;
import app.chat.model.GroupNotice;
import app.net.Callback;
import app.font.request.DialogWrapper;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.GroupManageActivity;

/**
 * GroupManageActivity 的回调，按 type 分派处理
 */
public final class GroupManageCallback implements Callback {
    /**
     * Chooses the branch in every method, so it must match the request: the casts in onSuccess
     * depend on it.
     */
    private final int type;
    private final GroupManageActivity activity;

    public GroupManageCallback(GroupManageActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }


    @Override
    public void onSuccess(Object result) {
        // Results for types 0 and 1 are cast to GroupInfo and results for 2 and 3 to GroupNotice,
        // so a result of another class throws ClassCastException; type 4 and unknown types never
        // read the result.
        switch (type) {
            case 0:
                applyGroupInfo((GroupInfo) result);
                break;
            case 1:
                applyGroupInfo((GroupInfo) result);
                break;
            case 2:
                applyAnnouncement((GroupNotice) result);
                break;
            case 3:
                applyAnnouncement((GroupNotice) result);
                break;
            case 4:
                onAnnouncementDone();
                break;
            default:
                onAnnouncementDone();
                break;
        }
    }

    @Override
    public void onError(String error) {
        // Type 2, and any number other than 0, 1, 3 and 4, fails silently with no toast.
        switch (type) {
            case 0:
                // A null, empty or whitespace-only server message falls back to the generic
                // remove-failed text; for example "  " trims to length 0.
                if (error != null && error.trim().length() > 0) {
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.group_manage_remove_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(activity, R.string.group_announcement_publish_failed, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(activity, R.string.group_announcement_delete_failed, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    public final void applyGroupInfo(GroupInfo result) {
        switch (type) {
            case 0:
                activity.groupInfo = result;
                // Saved before binding: the bind adds the stored copy's members, removed one included.
                GroupManageActivity.saveGroup(activity, result);
                activity.bindGroupInfo(result);
                break;
            default:
                // From onSuccess only type 1 reaches this branch; the merged object, not the raw
                // result, is what gets stored, saved and bound.
                activity.groupInfo = GroupManageActivity.mergeGroupName(activity, result);
                GroupManageActivity.saveGroup(activity, activity.groupInfo);
                activity.bindGroupInfo(activity.groupInfo);
                // The announcement is requested only after the group info is bound, and only on
                // this path.
                activity.loadAnnouncement();
                break;
        }
    }

    public final void applyAnnouncement(GroupNotice result) {
        switch (type) {
            case 2:
                onAnnouncementLoaded(result);
                break;
            default:
                // Type 3 treats the returned notice as the one just published; marking it read
                // locally makes the unread check in onAnnouncementLoaded skip it.
                activity.announcement = result;
                if (result != null) {
                    result.read = true;
                }
                activity.updateAnnouncementView();
                Toast.makeText(activity, R.string.group_announcement_publish_success, Toast.LENGTH_SHORT).show();
                break;
        }

    }

    private void onAnnouncementLoaded(GroupNotice result) {
        // A null notice compares as "", so going from none to none keeps announcementDialogShown.
        String previousId = activity.announcement == null ? "" : activity.announcement.id;
        activity.announcement = result;
        if (!TextUtils.equals(previousId, result == null ? "" : result.id)) {
            activity.announcementDialogShown = false;
        }
        activity.updateAnnouncementView();
        // The dialog needs a non-null, unread notice with non-empty content that has not yet been
        // shown; setting the flag before show stops a reload of the same id from opening it again.
        if (activity.announcement != null && !activity.announcement.read && !activity.announcementDialogShown
                && !TextUtils.isEmpty(activity.announcement.content)) {
            activity.announcementDialogShown = true;
            DialogWrapper builder = new DialogWrapper(activity);
            builder.setTitle(R.string.group_announcement_title);
            builder.setMessage(activity.announcement.content);
            builder.setPositiveButton(R.string.group_announcement_read, new GroupManageClickListener(activity, 0));
            builder.setCancelable(true);
            builder.show();
        }
    }

    public final void onAnnouncementDone() {
        switch (type) {
            case 4:
                // Type 4 means the notice was deleted, so the local copy is dropped and the view
                // is redrawn without it.
                activity.announcement = null;
                activity.updateAnnouncementView();
                Toast.makeText(activity, R.string.group_announcement_delete_success, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Other types only mark the in-memory notice read; nothing is saved here.
                GroupNotice notice = activity.announcement;
                if (notice != null) {
                    notice.read = true;
                }
                activity.updateAnnouncementView();
                break;
        }
    }
}
