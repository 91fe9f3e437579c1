/*
 * Each accept or reject button of a friend-request row gets its own instance. onClick reads the
 * adapter's friendRequestListener when the click happens and takes that listener's fragment. It
 * then calls ApiClient.respondFriendRequest with the request id and a flag, and builds a new
 * ListResultCallback of kind 4 for the reply. Both buttons therefore share one reply path.
 */
package app.adapter;

import android.view.View;

import app.actions.ListResultCallback;
import app.actions.ContactsFragment;
import api.ApiClient;
import app.chat.model.FriendRequest;

/**
 * Answers a pending request for the item's user through the contacts fragment. Nothing is sent
 * when no contact listener is set or the item is null.
 */
public final class ContactRequestClickListener implements View.OnClickListener {
   // 0 sends true for the item, any other value sends false
   public final int mode;
   public final ContactListAdapter adapter;
   public final FriendRequest item;

   @Override
   public final void onClick(View view) {
      switch (mode) {
         default: {
            // Read on every click rather than stored at construction, so a listener set or cleared
            // after the row was bound takes effect.
            ListResultCallback listener = adapter.friendRequestListener;
            if (listener != null) {
               ContactsFragment contactsFragment = listener.fragment;
               if (item != null) {
                  // Both branches reply through a mode 4 ContactCallback, so accepting and
                  // rejecting share one result handler.
                  ApiClient.respondFriendRequest(item.requestId, false, new ListResultCallback(contactsFragment, 4));
               }
            }
            break;
         }
         case 0: {
            ListResultCallback listener = adapter.friendRequestListener;
            if (listener != null) {
               ContactsFragment contactsFragment = listener.fragment;
               if (item != null) {
                  // true accepts; this flag is the only difference from the default branch.
                  ApiClient.respondFriendRequest(item.requestId, true, new ListResultCallback(contactsFragment, 4));
               }
            }
            break;
         }
      }
   }

   public ContactRequestClickListener(ContactListAdapter adapter, FriendRequest item, int mode) {
      this.mode = mode;
      this.adapter = adapter;
      this.item = item;
   }
}
