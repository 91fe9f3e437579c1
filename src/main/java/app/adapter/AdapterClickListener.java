/*
 * Turns row taps from the contact, chat, group member and moments adapters into actions. These
 * are: opening a user's detail screen, opening a chat, sending an emoji-panel file as an image,
 * removing a group member, scrolling to a quoted message, commenting on a moment, or previewing an
 * image. The creator passes a mode, a source (a view holder, adapter or Context) and an argument
 * (the row's data). Actions that reach a screen go through a listener field on the adapter, and
 * most of them do nothing when that field is null.
 */
package app.adapter;

import android.arch.lifecycle.AsyncTaskHandler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ScreenHelpers;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.GroupManageActivity;
import com.lanvonia.oldchat.ui.ImagePreviewActivity;
import com.lanvonia.oldchat.ui.UserDetailActivity;

import java.io.File;
import java.util.HashMap;

import app.actions.ChatCallbacks;
import app.actions.FragmentHolder;
import app.actions.GroupManageCallback;
import app.actions.GroupManageHolder;
import app.actions.ListResultCallback;
import app.actions.RedPacketClickHandler;
import api.ApiClient;
import app.chat.model.ChatMessage;
import app.chat.model.GroupInfo;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import app.emoji.images.FileInfo;
import app.net.ModelParser;

/**
 * One click listener shared by many rows. Mode decides both the action and how source and argument
 * are cast, so a wrong pairing throws ClassCastException on click.
 */
public final class AdapterClickListener implements View.OnClickListener {
   // selects the action; the types of source and argument depend on it
   public final int mode;
   /**
    * Cast by mode: a view holder for modes 0, 1, 5, 6 and 8; an adapter for modes 2, 3, 4, 7, 9
    * and 10; and a Context for every other value.
    */
   public final Object source;
   /**
    * The row's data, cast by mode: a phone String, UserProfile, GroupInfo, File, ChatMessage,
    * ReplyInfo or Moment, or an image String for the preview.
    */
   public final Object argument;

   @Override
   public final void onClick(View view) {
      switch (mode) {
         // Any unlisted mode opens the image preview, with source as a Context and argument as a
         // String.
         default:
            ImagePreviewActivity.start((Context) source, (String) argument);
            break;
         case 0:
            // Modes 0, 5 and 6 differ only in the holder type used to reach a Context. Each opens
            // the detail screen for the phone String passed as argument.
            UserDetailActivity.start(((ContactRequestViewHolder) source).itemView.getContext(), (String) argument);
            break;
         case 1:
            // Mode 1 reads the phone from the UserProfile instead of taking a plain String.
            UserDetailActivity.start(((ContactViewHolder) source).itemView.getContext(), ((UserProfile) argument).phone);
            break;
         // Cases 2 and 3 build the same chat intent. The id serves as both conversation id and
         // target id, and only is_group tells them apart. Without a listener nothing happens.
         case 2: {
            ContactListAdapter contactListAdapter = (ContactListAdapter) source;
            UserProfile user = (UserProfile) argument;
            FragmentHolder contactHolder = contactListAdapter.contactChatListener;
            if (contactHolder != null) {
               Fragment fragment = contactHolder.fragment;
               // The Intent is built from the fragment's Context and started through the fragment,
               // not through an Activity.
               Intent intent = new Intent(fragment.getContext(), ChatActivity.class);
               intent.putExtra("conversation_id", user.phone);
               intent.putExtra("conversation_name", user.getDisplayName());
               intent.putExtra("is_group", false);
               intent.putExtra("target_id", user.phone);
               fragment.startActivity(intent);
            }
            break;
         }
         case 3: {
            ContactListAdapter contactListAdapter = (ContactListAdapter) source;
            GroupInfo group = (GroupInfo) argument;
            ListResultCallback groupHolder = contactListAdapter.groupClickListener;
            if (groupHolder != null) {
               Fragment fragment = groupHolder.fragment;
               Intent intent = new Intent(fragment.getContext(), ChatActivity.class);
               intent.putExtra("conversation_id", group.groupId);
               intent.putExtra("conversation_name", group.getDisplayName());
               intent.putExtra("is_group", true);
               intent.putExtra("target_id", group.groupId);
               fragment.startActivity(intent);
            }
            break;
         }
         // Sends the tapped file as a chat image. Nothing is sent when the file is null or does
         // not exist.
         case 4: {
            MultiTypeAdapter multiTypeAdapter = (MultiTypeAdapter) source;
            File file = (File) argument;
            // The adapter's source is cast to ChatCallbacks, and its activity does the sending.
            // With no source the tap is ignored entirely, and the emoji panel stays open.
            ChatCallbacks chatCallbacks = (ChatCallbacks) multiTypeAdapter.source;
            if (chatCallbacks != null) {
               ChatActivity chatActivity = chatCallbacks.activity;
               if (file != null && file.exists()) {
                  Uri uri = Uri.fromFile(file);
                  String name = file.getName();
                  boolean isGif = false;
                  if (!TextUtils.isEmpty(name)) {
                     String lowerName = name.toLowerCase();
                     // Text from a '?' onward is ignored for the extension check, so "a.GIF?x=1"
                     // counts as a GIF. A '?' at index 0 is not cut.
                     int queryStart = lowerName.indexOf("?");
                     isGif = (queryStart > 0 ? lowerName.substring(0, queryStart) : lowerName).endsWith(".gif");
                  }
                  // only non-GIF images are compressed before sending
                  if (!isGif) {
                     // GIFs skip this step. If compression returns null, the original file is
                     // uploaded.
                     File compressed = ApiClient.compressImage(chatActivity, uri, 256, 100, true, 307200L);
                     if (compressed != null) {
                        uri = Uri.fromFile(compressed);
                     }
                  }
                  // The upload callback receives the original file, not the compressed copy, along
                  // with the chat activity.
                  ApiClient.uploadImage(chatActivity, uri, new AsyncTaskHandler(chatActivity, file, 11));
               }
               // The panel is hidden even when nothing was sent.
               chatActivity.hideEmojiPanel();
            }
            break;
         }
         case 5:
            UserDetailActivity.start(((FriendRequestViewHolder) source).itemView.getContext(), (String) argument);
            break;
         case 6:
            UserDetailActivity.start(((GroupMemberViewHolder) source).itemView.getContext(), (String) argument);
            break;
         case 7: {
            GroupMemberAdapter groupMemberAdapter = (GroupMemberAdapter) source;
            String memberTel = (String) argument;
            GroupManageHolder holder = groupMemberAdapter.removeListener;
            if (holder != null) {
               GroupManageActivity groupManageActivity = holder.activity;
               // Removal needs admin rights and a current user. The request names the group, the
               // current user as owner_id, and the member.
               if (!groupManageActivity.isAdmin()) {
                  Toast.makeText(groupManageActivity, R.string.group_manage_admin_only, Toast.LENGTH_SHORT).show();
               } else {
                  UserProfile owner = groupManageActivity.userManager.getCurrentUser();
                  // A missing current user drops the tap silently, unlike the non-admin case,
                  // which shows a toast.
                  if (owner != null) {
                     String groupId = groupManageActivity.groupId;
                     String ownerId = owner.phone;
                     GroupManageCallback callback = new GroupManageCallback(groupManageActivity, 0);
                     // group_id and owner_id come from the helper, and member_tel is added
                     // afterwards, so the request carries all three keys.
                     HashMap params = ScreenHelpers.params("group_id", groupId, "owner_id", ownerId);
                     params.put("member_tel", memberTel);
                     ApiClient.post("group/remove_member", params, new ModelParser(9), callback);
                  }
               }
            }
            break;
         }
         case 8:
            // Mode 8 opens the detail screen of the message's sender, using its senderTel.
            UserDetailActivity.start(((BaseChatViewHolder) source).itemView.getContext(), ((ChatMessage) argument).senderTel);
            break;
         case 9: {
            MessageAdapter messageAdapter = (MessageAdapter) source;
            util.ReplyInfo reply = (util.ReplyInfo) argument;
            // Mode 9 needs quoteClickListener to be set, because handler.activity is read without
            // a null check.
            RedPacketClickHandler handler = messageAdapter.quoteClickListener;
            // The quoted message's server id is the one to scroll to. Zero or below does
            // nothing.
            long targetId = reply.messageId;
            ChatActivity chatActivity = handler.activity;
            // Nothing happens until the chat screen has both its message list and its adapter.
            if (chatActivity.messageList != null && chatActivity.messageAdapter != null && targetId > 0L) {
               chatActivity.scrollTargetId = targetId;
               // The attempt count is reset so every tap starts a new scroll from zero attempts.
               chatActivity.loadMoreAttempts = 0;
               // scrollTargetId and loadMoreAttempts are both set before this call, so
               // scrollToTarget starts from the new target and a zero count.
               chatActivity.scrollToTarget();
            }
            break;
         }
         case 10: {
            MomentsAdapter momentsAdapter = (MomentsAdapter) source;
            Moment moment = (Moment) argument;
            ItemCallback itemCallback = momentsAdapter.itemCallback;
            if (itemCallback != null) {
               // Mode 10 defers to the adapter's itemCallback. For example,
               // UserDetailItemCallback.onCommentClick opens the comment dialog for this moment.
               itemCallback.onCommentClick(moment);
            }
            break;
         }
      }
   }

   /**
    * All three fields are final, so an instance always performs the same action on the same data.
    */
   public AdapterClickListener(Object source, Object argument, int mode) {
      this.mode = mode;
      this.source = source;
      this.argument = argument;
   }
}
