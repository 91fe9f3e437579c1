/*
 * Maps each item of the contacts popup menu to the screen it opens, then starts that screen from
 * the owning fragment.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.AddFriendActivity;
import com.lanvonia.oldchat.ui.CreateGroupActivity;
import com.lanvonia.oldchat.ui.FriendRequestActivity;
import com.lanvonia.oldchat.ui.JoinGroupActivity;

/**
 * The contacts "+" menu: add friend, create group, join group and friend requests.
 */
public final class ContactsMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ContactsFragment fragment;

    public ContactsMenuListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        Context context = fragment.getContext();
        // A fragment that is no longer attached has no context. Returning false reports the click
        // as unhandled, and nothing is launched.
        if (context == null) {
            return false;
        }
        int id = item.getItemId();
        Class target;
        if (id == R.id.menu_add_friend) {
            target = AddFriendActivity.class;
        } else if (id == R.id.menu_create_group) {
            target = CreateGroupActivity.class;
        } else if (id == R.id.menu_join_group) {
            target = JoinGroupActivity.class;
        } else if (id == R.id.menu_friend_requests) {
            target = FriendRequestActivity.class;
        } else {
            // Ids not listed above return false, which tells PopupMenu the click was not consumed.
            return false;
        }
        fragment.startActivity(new Intent(context, target));
        // Returning true marks the click as consumed once the activity has been started.
        return true;
    }
}
