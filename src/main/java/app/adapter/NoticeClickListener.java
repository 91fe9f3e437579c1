/*
 * Opens one of two screens from a notice row in the contact list, through the fragment held by the
 * adapter's group click listener. Action 0 opens the group request screen; any other action opens
 * the system notice conversation in the chat screen. Nothing happens if no listener is set.
 */
package app.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import app.actions.ListResultCallback;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.GroupRequestActivity;

public final class NoticeClickListener implements View.OnClickListener {
    public final int action;
    public final ContactListAdapter adapter;
    public NoticeClickListener(ContactListAdapter adapter, int action) {
        this.action = action;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                if (adapter.groupClickListener != null) {
                    ListResultCallback listener = adapter.groupClickListener;
                    android.support.v4.app.Fragment fragment = listener.fragment;
                    // Nothing starts when the fragment is not added or has no context, because the
                    // intent could not be built or started then.
                    if (fragment.isAdded() && fragment.getContext() != null) {
                        Intent intent = new Intent(fragment.getContext(), GroupRequestActivity.class);
                        fragment.startActivity(intent);
                    }
                }

                return;
            default:
                if (adapter.groupClickListener != null) {
                    ListResultCallback listener = adapter.groupClickListener;
                    android.support.v4.app.Fragment fragment = listener.fragment;
                    if (fragment.isAdded() && fragment.getContext() != null) {
                        Intent intent = new Intent(fragment.getContext(), ChatActivity.class);
                        // The notice opens as a group conversation whose conversation id and
                        // target id are both system_notice, with its title taken from a string
                        // resource.
                        intent.putExtra("conversation_id", "system_notice");
                        intent.putExtra("conversation_name", fragment.getString(R.string.notice_service_title));
                        intent.putExtra("is_group", true);
                        intent.putExtra("target_id", "system_notice");
                        fragment.startActivity(intent);
                    }
                }

                return;
        }
    }
}
