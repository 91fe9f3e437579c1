/*
 * Holds a single final reference to a GroupManageActivity, set once in the constructor.
 */
package app.actions;

import com.lanvonia.oldchat.ui.GroupManageActivity;

/**
 * 持有 GroupManageActivity 的引用。
 */
public final class GroupManageHolder {
    public final GroupManageActivity activity;

    public GroupManageHolder(GroupManageActivity activity) {
        this.activity = activity;
    }
}
