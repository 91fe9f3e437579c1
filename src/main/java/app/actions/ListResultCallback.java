/*
 * Applies ContactsFragment network results by type: 2 replaces the friend request list, 3 sets the
 * notification count from the list size, 4 reloads the fragment's data, and any other type merges
 * the result into the cached list and saves it. Each branch touches the fragment only while it is
 * added, and after a change it calls refreshList. On error, types 2 and 4 show a toast, type 3
 * resets the count, and other types are ignored.
 */
package app.actions;

import android.widget.Toast;

import com.lanvonia.oldchat.re.R;

import api.ApiClient;
import app.net.Callback;

import java.util.ArrayList;
import java.util.List;

public final class ListResultCallback implements Callback {
    public final int type;
    public final ContactsFragment fragment;

    public ListResultCallback(ContactsFragment contactsFragment, int type) {
        this.type = type;
        this.fragment = contactsFragment;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.type) {
            case 2, 3 -> applyList((List) result);
            // The result of a type 4 request is not read; success only triggers a full
            // refreshData(true).
            case 4 -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded()) {
                    contactsFragment.refreshData(true);
                }
            }
            default -> applyList((List) result);
        }
    }

    public final void applyList(List list) {
        switch (this.type) {
            case 2 -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded()) {
                    // The list is cleared and then refilled, so the fragment shows exactly the new
                    // result; a null result leaves it empty.
                    ArrayList target = contactsFragment.friendRequests;
                    target.clear();
                    if (list != null) target.addAll(list);
                    contactsFragment.refreshList();
                }
                // This is called even when isAdded() is false, so loading always finishes.
                ContactsFragment.onLoadFinished(contactsFragment);
            }
            case 3 -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded()) {
                    // A null list counts as zero notifications.
                    contactsFragment.notificationCount = list == null ? 0 : list.size();
                    contactsFragment.refreshList();
                }
            }
            default -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded() && contactsFragment.getContext() != null) {
                    // The cached list is read, merged with the new items and written back before
                    // the view refreshes, so the cache and the screen agree.
                    ArrayList mergedList = ApiClient.mergeLists(ApiClient.readCachedList(contactsFragment.getContext()), list);
                    ApiClient.saveCachedList(contactsFragment.getContext(), mergedList);
                    contactsFragment.refreshList();
                }
            }
        }
    }

    @Override
    public final void onError(String error) {
        switch (this.type) {
            case 2 -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded() && contactsFragment.getContext() != null) {
                    Toast.makeText(contactsFragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
                }
                // This runs outside the isAdded check, matching the success path.
                ContactsFragment.onLoadFinished(contactsFragment);
            }
            case 3 -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded()) {
                    contactsFragment.notificationCount = 0;
                    contactsFragment.refreshList();
                }
            }
            case 4 -> {
                ContactsFragment contactsFragment = this.fragment;
                if (contactsFragment.isAdded() && contactsFragment.getContext() != null) {
                    ((error == null || error.trim().length() <= 0) ?
                            Toast.makeText(contactsFragment.getContext(), R.string.error_network, Toast.LENGTH_SHORT) :
                            Toast.makeText(contactsFragment.getContext(), error, Toast.LENGTH_SHORT)).show();
                }
            }
            default -> { }
        }
    }
}
