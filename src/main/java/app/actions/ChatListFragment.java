/*
 * Shows the current user's conversation list and keeps it up to date. refreshChatList reads the
 * conversations from the local MessageStore and moves one-to-one chats to a sorted pair id. It
 * adds notice and self-memo placeholders, fills titles and avatars from the contact and group maps
 * that onResume rebuilds, and flags unread group mentions. It then arranges the rows into notice,
 * pinned, folded and other sections, and updates the adapter only when something shown has
 * changed. onResume also starts friend and group reloads for lists reported as changed and counts
 * them in pendingRequests, so the loader stays up until onRequestDone brings the count to zero. It
 * registers a presence listener with WsManager and, when connected, asks the server for new
 * messages for a rotating batch of conversations; scheduleRefresh merges bursts of refresh
 * requests into one delayed run, and onPause cancels that run and removes the listener.
 */
package app.actions;

import android.arch.lifecycle.DelayedScreenTask;
import android.arch.lifecycle.AsyncTaskHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanvonia.oldchat.re.R;

import app.adapter.ConversationAdapter;
import app.adapter.ConversationItem;
import api.ApiClient;
import app.oldchat.callbacks.TaskCallback;
import app.compat.CompositeHelper;
import app.message.DatabaseHelper;
import app.message.MessageStore;
import app.chat.model.ConversationSummary;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import app.net.ConversationListParser;
import app.net.Snapshot;
import app.net.WsManager;
import app.ui.ActionDispatcher;

public final class ChatListFragment extends android.support.v4.app.Fragment {

  public static final int STATE_IDLE = 0;

  /**
   * Local conversation and message storage, created in onCreateView. refreshChatList reads the
   * list from it, rewrites one-to-one ids through it and queries its database for mentions.
   */
  public MessageStore conversationStore;

  /**
   * Created in onCreateView. Its loadProfile() supplies the current user's profile, and a null
   * profile makes onResume skip the remote reloads.
   */
  public ActionDispatcher userSession;

  public ProgressBar loadingView;

  public TextView emptyView;

  public TextView offlineTipView;

  /**
   * refreshChatList edits this adapter's items list in place and notifies the adapter only when a
   * visible change is found.
   */
  public ConversationAdapter adapter;

  /**
   * Bound to the main looper in onCreateView. While it is still null, scheduleRefresh refreshes
   * synchronously instead of posting.
   */
  public Handler handler;

  /**
   * Posted by scheduleRefresh with a 300 ms delay and removed again by scheduleRefresh and
   * onPause. The single instance lets removeCallbacks match the earlier post.
   */
  public final DelayedScreenTask refreshTask = new DelayedScreenTask(10, this);

  /**
   * Added to WsManager in onResume and removed in onPause. The single instance lets the removal
   * match the registration.
   */
  public final SocketListener presenceListener = new SocketListener(1, this);

  /**
   * Number of friend and group reloads still outstanding from onResume, set there to 0, 1 or 2 and
   * counted down by onRequestDone.
   */
  public int pendingRequests = 0;

  /**
   * Mirrors the loader's visibility as set by setLoadingVisible. While it is true, refreshChatList
   * keeps the empty text hidden.
   */
  public boolean loading = false;

  /**
   * WsManager's connected state as read in onResume. It decides whether the offline tip shows and
   * whether fetchMessageStatus runs.
   */
  public boolean online = false;

  /**
   * Start index for the next fetchMessageStatus batch, kept modulo the conversation count so that
   * successive calls walk through the whole list in windows of up to 20.
   */
  public int rotateOffset = 0;

  /**
   * Set when scheduleRefresh posts refreshTask and cleared in onPause. While it is set, the next
   * scheduleRefresh removes the pending post before posting again.
   */
  public boolean refreshScheduled = false;

  /**
   * Whether the folded section lists its entries under the header. The value is also stored in the
   * header item, so a change forces an adapter update.
   */
  public boolean groupsExpanded = false;

  /**
   * Contacts keyed by phone number, rebuilt from ApiClient.loadContacts on each onResume.
   * refreshChatList looks up the other party of a one-to-one chat here.
   */
  public final HashMap contactsByName = new HashMap();

  /**
   * Groups that contain the user, keyed by group id and rebuilt in onResume through
   * filterGroupsOfUser.
   */
  public final HashMap groupsByName = new HashMap();

  /**
   * Runs when one of the remote reloads started in onResume() completes. The count never drops below
   * zero. Once it reaches zero, every further call still hides the loader and schedules a refresh.
   */
  /** The same as onRequestDone. */
  public static void finishPendingRequest(ChatListFragment fragment)
  {
    onRequestDone(fragment);
  }

  /** The same as setOfflineTipVisible. */
  public final void setLoaded(boolean connected)
  {
    setOfflineTipVisible(connected);
  }

  /** The same as filterGroupsOfUser. */
  public final ArrayList filterGroups(String userPhone, List groups)
  {
    return filterGroupsOfUser(userPhone, groups);
  }

  /**
   * Example: after onResume sets the count to 2, the first call leaves 1 and does nothing else.
   * The second call reaches 0, hides the loader and schedules a delayed refresh.
   */
  public static void onRequestDone(ChatListFragment fragment)
  {
    if (fragment.pendingRequests > 0)
      fragment.pendingRequests -= 1;
    if (fragment.pendingRequests == 0)
    {
      fragment.setLoadingVisible(false);
      fragment.scheduleRefresh();
    }
  }

  /**
   * Rebuilds the shown list in fixed stages over one list from the store: id normalisation, notice
   * and memo insertion, title and avatar decoration, mention flags, sectioning, and a diff against
   * the adapter. Later stages rely on entries inserted by earlier ones. Nothing happens until the
   * fragment is added and onCreateView has set the adapter and empty view.
   */
  public final void refreshChatList()
  {
    if (isAdded())
    {
      if (this.adapter != null)
      {
        if (this.emptyView != null)
        {
          ArrayList<ConversationSummary> conversations = this.conversationStore.getConversations();
          boolean moved = false;
          if (this.conversationStore != null)
          {
            UserProfile profile;
            if (this.userSession != null)
            {
              profile = this.userSession.loadProfile();
            }
            else
            {
              profile = null;
            }

            if (profile != null && !TextUtils.isEmpty(profile.phone))
            {
              // Move one-to-one conversations to the id built from both phones in sorted order.
              for (ConversationSummary conversation : conversations)
              {
                if (conversation != null && !conversation.group)
                {
                  String conversationId = conversation.conversationId;
                  // An id of exactly two parts that names neither of the user's phones belongs to
                  // another pair and is left alone. For example, with phone 100 the id 300_400 is
                  // skipped.
                  if (conversationId != null && conversationId.contains("_"))
                  {
                    String[] parts = conversation.conversationId.split("_");
                    if (parts.length == 2 && !profile.phone.equals(parts[0]) && !profile.phone.equals(parts[1]))
                    {
                      continue;
                    }
                  }

                  // An id without an underscore is taken to be the bare other party. With phone
                  // 100, the id 200 gives 200 and is moved to 100_200, and 200_100 is moved there
                  // too; 100_200 already matches and stays.
                  String otherParty = this.extractOtherParty(conversation.conversationId, profile.phone);
                  if (TextUtils.isEmpty(otherParty))
                  {
                    continue;
                  }

                  String canonicalId = this.makeConversationId(profile.phone, otherParty);
                  if (!TextUtils.isEmpty(canonicalId) && !canonicalId.equals(conversation.conversationId))
                  {
                    this.conversationStore.moveConversation(conversation.conversationId, canonicalId);
                    moved = true;
                  }
                }
              }
            }
          }

          // The store is read again only after a move, so the later stages see the new ids instead
          // of the entries that still carry old ones.
          if (moved)
          {
            conversations = this.conversationStore.getConversations();
          }

          if (isAdded() && getContext() != null)
          {
            // Notice entries are recognised with ApiClient.isNoticeService. When none is found, a
            // placeholder with the id system_notice is put at the front, titled and previewed from
            // string resources.
            boolean hasNotice = false;
            for (ConversationSummary conversation : conversations)
            {
              if (conversation != null && ApiClient.isNoticeService(conversation.conversationId))
              {
                hasNotice = true;
                break;
              }
            }

            if (!hasNotice)
            {
              ConversationSummary notice = new ConversationSummary();
              notice.conversationId = "system_notice";
              notice.title = getString(R.string.notice_service_title);
              notice.preview = getString(R.string.notice_service_empty);
              notice.lastTime = 0L;
              notice.group = true;
              notice.unreadCount = 0;
              conversations.add(0, notice);
            }
          }

          if (this.userSession != null && isAdded() && getContext() != null)
          {
            UserProfile profile = this.userSession.loadProfile();
            if (profile != null && !TextUtils.isEmpty(profile.phone))
            {
              // The memo key comes from ApiClient.selfMemoKey, and an empty key skips the
              // placeholder. An existing memo is detected with isSelfConversation rather than by
              // comparing ids with the key.
              String memoId = ApiClient.selfMemoKey(profile.phone);
              if (!TextUtils.isEmpty(memoId))
              {
                boolean hasMemo = false;
                for (ConversationSummary conversation : conversations)
                {
                  if (conversation != null && ApiClient.isSelfConversation(conversation.conversationId, profile.phone))
                  {
                    hasMemo = true;
                    break;
                  }
                }

                if (!hasMemo)
                {
                  ConversationSummary memo = new ConversationSummary();
                  memo.conversationId = memoId;
                  memo.title = getString(R.string.self_memo_title);
                  memo.preview = getString(R.string.self_memo_empty);
                  memo.lastTime = 0L;
                  memo.group = false;
                  memo.unreadCount = 0;
                  // The memo goes right after the notice entry when that one is first.
                  boolean afterNotice;
                  if (!conversations.isEmpty() && ApiClient.isNoticeService(conversations.get(0).conversationId))
                  {
                    afterNotice = true;
                  }
                  else
                  {
                    afterNotice = false;
                  }

                  // Example: with the notice placeholder at index 0 the memo goes to index 1. With
                  // an empty list, or any other entry first, it goes to index 0.
                  int position = 0;
                  if (afterNotice)
                  {
                    position = 1;
                  }

                  conversations.add(position, memo);
                }
              }
            }
          }

          if (isAdded() && getContext() != null)
          {
            // This pass overwrites stored titles on every refresh. With no profile the phone is
            // empty, and isSelfConversation and extractOtherParty both see that empty phone.
            UserProfile profile = this.userSession.loadProfile();
            String phone;
            if (profile != null)
            {
              phone = profile.phone;
            }
            else
            {
              phone = "";
            }

            for (ConversationSummary conversation : conversations)
            {
              if (conversation == null)
              {
                continue;
              }

              // Notice and memo entries get the fixed resource title, no avatar and zero members.
              // A non-empty stored preview is kept.
              if (ApiClient.isNoticeService(conversation.conversationId))
              {
                conversation.title = getString(R.string.notice_service_title);
                conversation.avatarUrl = "";
                conversation.group = true;
                conversation.memberCount = 0;
                if (TextUtils.isEmpty(conversation.preview))
                {
                  conversation.preview = getString(R.string.notice_service_empty);
                }
              }
              else if (ApiClient.isSelfConversation(conversation.conversationId, phone))
              {
                conversation.title = getString(R.string.self_memo_title);
                conversation.avatarUrl = "";
                conversation.group = false;
                conversation.memberCount = 0;
                if (TextUtils.isEmpty(conversation.preview))
                {
                  conversation.preview = getString(R.string.self_memo_empty);
                }
              }
              else
              {
                if (conversation.group)
                {
                  // groupsByName holds only groups the user belongs to, as filled in onResume(). Other
                  // groups keep their stored title and get zero members.
                  GroupInfo group = (GroupInfo)this.groupsByName.get(conversation.conversationId);
                  if (group != null)
                  {
                    conversation.title = group.getDisplayName();
                    conversation.avatarUrl = group.imagePath;
                    conversation.memberCount = group.getMembers().size();
                  }
                  else
                  {
                    conversation.memberCount = 0;
                  }
                }
                else
                {
                  // Title precedence for one-to-one chats is a nickname from
                  // ApiClient.resolveNickname, then the contact's display name, then the stored
                  // title. With no contact, a title that is empty or still shaped like a pair id
                  // is replaced by the other party's phone.
                  String otherParty = this.extractOtherParty(conversation.conversationId, phone);
                  UserProfile contact = (UserProfile)this.contactsByName.get(otherParty);
                  String nickname;
                  if (!TextUtils.isEmpty(otherParty) && getContext() != null)
                  {
                    nickname = ApiClient.resolveNickname(getContext(), otherParty);
                  }
                  else
                  {
                    nickname = "";
                  }

                  if (!TextUtils.isEmpty(nickname))
                  {
                    conversation.title = nickname;
                  }
                  else if (contact != null && !TextUtils.isEmpty(contact.getDisplayName()))
                  {
                    conversation.title = contact.getDisplayName();
                  }

                  // A known contact supplies the avatar even when the title came from a nickname.
                  // An unknown contact leaves the stored avatar as it was.
                  if (contact != null)
                  {
                    conversation.avatarUrl = contact.headUrl;
                  }
                  else if ((TextUtils.isEmpty(conversation.title) || conversation.title.contains("_")) && !TextUtils.isEmpty(otherParty))
                  {
                    conversation.title = otherParty;
                  }

                  conversation.memberCount = 0;
                }

                // This is the last fallback so that no row shows a blank title. For example, a
                // title of only spaces is replaced by the conversation id.
                if (conversation.title == null || conversation.title.trim().length() == 0)
                {
                  conversation.title = conversation.conversationId;
                }
              }
            }
          }

          if (this.conversationStore != null && isAdded() && getContext() != null)
          {
            UserProfile profile;
            if (this.userSession != null)
            {
              profile = this.userSession.loadProfile();
            }
            else
            {
              profile = null;
            }

            // Mention keys are collected without empty values or duplicates: the chat_mention_all
            // string, the display name, user name, oldChatId and phone. With no profile the list
            // stays empty, so no group is flagged.
            ArrayList<String> mentionKeys = new ArrayList<>();
            if (profile != null && isAdded() && getContext() != null)
            {
              this.addIfAbsent(getString(R.string.chat_mention_all), mentionKeys);
              this.addIfAbsent(profile.getDisplayName(), mentionKeys);
              this.addIfAbsent(profile.userName, mentionKeys);
              this.addIfAbsent(profile.oldChatId, mentionKeys);
              this.addIfAbsent(profile.phone, mentionKeys);
            }

            for (ConversationSummary conversation : conversations)
            {
              if (conversation != null)
              {
                // Only unread group conversations other than the notice are checked. Every other
                // entry has its flag reset to false, so a flag from an earlier pass does not
                // linger.
                if (conversation.group && conversation.unreadCount > 0 && !ApiClient.isNoticeService(conversation.conversationId))
                {
                  MessageStore store = this.conversationStore;
                  String conversationId = conversation.conversationId;
                  boolean mentioned = false;
                  if (!TextUtils.isEmpty(conversationId) && !mentionKeys.isEmpty())
                  {
                    // Look for a mention of the user in the latest unread incoming group texts.
                    Cursor cursor = ((DatabaseHelper)store.dbHelper).getReadableDatabase().query("messages", new String[]{"content", "message_type"}, "conversation_id = ? AND is_group = ? AND is_read = 0 AND is_outgoing = 0", new String[]{store.encrypt(conversationId), "1"}, null, null, "timestamp DESC", "50");

                    // The id goes through store.encrypt so it matches the stored column, and each
                    // row's type and content are decrypted before the text check. At most the 50
                    // newest rows are read, and the first match stops the scan.
                    try
                    {
                      while (cursor.moveToNext())
                      {
                        if ("text".equals(store.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("message_type")))) && MessageStore.containsMention(ApiClient.extractText(store.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("content")))), mentionKeys))
                        {
                          mentioned = true;
                          break;
                        }
                      }
                    }
                    finally
                    {
                      // Closing in finally releases the cursor even when decryption or
                      // containsMention throws.
                      cursor.close();
                    }
                  }

                  conversation.mentioned = mentioned;
                }
                else
                {
                  conversation.mentioned = false;
                }
              }
            }
          }

          ConversationAdapter conversationAdapter = this.adapter;
          ArrayList<ConversationItem> items = new ArrayList<>();
          if (getContext() != null)
          {
            // Each non-notice entry lands in exactly one bucket, and pinned wins over folded.
            // Membership is read from the pinned_ and folded_ string sets, keyed by
            // ApiClient.buildKey from the id and the group flag; an entry with a blank id is never
            // pinned or folded.
            ArrayList<ConversationSummary> pinned = new ArrayList<>();
            ArrayList<ConversationSummary> folded = new ArrayList<>();
            ArrayList<ConversationSummary> others = new ArrayList<>();
            Iterator<ConversationSummary> iterator = conversations.iterator();
            ConversationSummary notice = null;

            while (iterator.hasNext())
            {
              ConversationSummary conversation = iterator.next();
              if (conversation != null)
              {
                // If several entries are notice entries, only the last one seen is kept and the
                // others are dropped from the rows.
                if (ApiClient.isNoticeService(conversation.conversationId))
                {
                  notice = conversation;
                }
                else
                {
                  Context context = getContext();
                  String conversationId = conversation.conversationId;
                  boolean group = conversation.group;
                  boolean isPinned;
                  if (context != null && conversationId != null && conversationId.trim().length() != 0)
                  {
                    String key = ApiClient.buildKey(conversationId, group);
                    isPinned = ApiClient.getStringSet(context, "pinned_").contains(key);
                  }
                  else
                  {
                    isPinned = false;
                  }

                  context = getContext();
                  conversationId = conversation.conversationId;
                  group = conversation.group;
                  boolean isFolded;
                  if (context != null && conversationId != null && conversationId.trim().length() != 0)
                  {
                    String key = ApiClient.buildKey(conversationId, group);
                    isFolded = ApiClient.getStringSet(context, "folded_").contains(key);
                  }
                  else
                  {
                    isFolded = false;
                  }

                  if (isPinned)
                  {
                    pinned.add(conversation);
                  }
                  else if (isFolded)
                  {
                    folded.add(conversation);
                  }
                  else
                  {
                    others.add(conversation);
                  }
                }
              }
            }

            // Each section is sorted on its own with TimeComparator. The order across sections is
            // fixed: notice, pinned, fold header with its entries when expanded, then the rest.
            Collections.sort(pinned, new TimeComparator());
            Collections.sort(folded, new TimeComparator());
            Collections.sort(others, new TimeComparator());
            if (notice != null)
            {
              items.add(ConversationItem.create(notice, false, false));
            }

            for (ConversationSummary conversation : pinned)
            {
              items.add(ConversationItem.create(conversation, true, false));
            }

            if (!folded.isEmpty())
            {
              // Type 1 marks the fold header, which carries the folded count and groupsExpanded;
              // these are the two values the diff below compares for headers. Folded entries are
              // added only when expanded, so collapsing shrinks the list and forces an update.
              items.add(new ConversationItem(1, null, false, false, folded.size(), this.groupsExpanded));
              if (this.groupsExpanded)
              {
                for (ConversationSummary conversation : folded)
                {
                  items.add(ConversationItem.create(conversation, false, true));
                }
              }
            }

            for (ConversationSummary conversation : others)
            {
              items.add(ConversationItem.create(conversation, false, false));
            }
          }

          // Only hand the list to the adapter when something shown has changed.
          ArrayList currentItems = conversationAdapter.items;
          boolean unchanged;
          // A change in size alone forces an update. Otherwise items are compared by position:
          // headers by count and expansion, rows by every shown field plus pinned and folded, with
          // text compared through ConversationAdapter.isSameText.
          if (items.size() == currentItems.size())
          {
            int index = 0;

            while (true)
            {
              if (index >= items.size())
              {
                unchanged = true;
                break;
              }

              ConversationItem oldItem = (ConversationItem)currentItems.get(index);
              ConversationItem newItem = items.get(index);
              if (oldItem.type != newItem.type)
              {
                unchanged = false;
                break;
              }

              if (oldItem.type == 1)
              {
                if (oldItem.unreadCount != newItem.unreadCount || oldItem.expanded != newItem.expanded)
                {
                  unchanged = false;
                  break;
                }
              }
              else if (!(oldItem.conversation != null && newItem.conversation != null && ConversationAdapter.isSameText(oldItem.conversation.conversationId, newItem.conversation.conversationId) && ConversationAdapter.isSameText(oldItem.conversation.title, newItem.conversation.title) && ConversationAdapter.isSameText(oldItem.conversation.preview, newItem.conversation.preview) && ConversationAdapter.isSameText(oldItem.conversation.avatarUrl, newItem.conversation.avatarUrl) && oldItem.conversation.lastTime == newItem.conversation.lastTime && oldItem.conversation.unreadCount == newItem.conversation.unreadCount && oldItem.conversation.mentioned == newItem.conversation.mentioned && oldItem.conversation.group == newItem.conversation.group && oldItem.conversation.memberCount == newItem.conversation.memberCount && oldItem.pinned == newItem.pinned && oldItem.folded == newItem.folded))
              {
                unchanged = false;
                break;
              }

              ++index;
            }
          }
          else
          {
            unchanged = false;
          }

          // The adapter keeps its own list object, which is cleared and refilled here before
          // notifyDataSetChanged redraws all rows.
          if (!unchanged)
          {
            currentItems.clear();
            currentItems.addAll(items);
            conversationAdapter.notifyDataSetChanged();
          }

          // 8 and 0 are View.GONE and View.VISIBLE. The list checked here already includes any
          // notice and memo entries added above, so it is empty only when those stages were
          // skipped. While loading, the empty text stays hidden.
          if (this.loading)
          {
            this.emptyView.setVisibility(8);
          }
          else
          {
            TextView empty = this.emptyView;
            int visibility;
            if (conversations.isEmpty())
            {
              visibility = 0;
            }
            else
            {
              visibility = 8;
            }

            empty.setVisibility(visibility);
          }
        }
      }
    }
  }

  /**
   * Asks the server for messages newer than those stored, for a window of up to 20 conversations
   * per call. Example: 45 conversations and rotateOffset 40 give start 40 and a batch covering
   * indices 40 to 44 and 0 to 14, and the new offset is (40 + 20) % 45 = 15. Nothing is sent
   * without a profile or conversations.
   */
  public final void fetchMessageStatus()
  {
    UserProfile profile = this.userSession.loadProfile();
    if (profile != null)
    {
      ArrayList<ConversationSummary> conversations = this.conversationStore.getConversations();
      if (!conversations.isEmpty())
      {
        int total = conversations.size();
        int batchSize = Math.min(total, 20);
        int start = this.rotateOffset % total;
        this.rotateOffset = (start + batchSize) % total;
        ArrayList<Snapshot> snapshots = new ArrayList<>();
        HashMap<String, ConversationSummary> conversationsByKey = new HashMap<>();

        for (int index = 0; index < batchSize; ++index)
        {
          ConversationSummary conversation = conversations.get((start + index) % total);
          // The highest server id stored for the conversation becomes since_id, clamped at 0 in
          // the request, so only newer messages are asked for.
          long maxServerId = this.conversationStore.getMaxServerId(conversation.conversationId, conversation.group);
          snapshots.add(new Snapshot(conversation.conversationId, conversation.group, maxServerId));
          String prefix;
          if (conversation.group)
          {
            prefix = "g:";
          }
          else
          {
            prefix = "p:";
          }

          String conversationId;
          if (conversation.conversationId != null)
          {
            conversationId = conversation.conversationId;
          }
          else
          {
            conversationId = "";
          }

          // The map is keyed as g:<id> for groups and p:<id> for direct chats and is handed to the
          // TaskCallback together with the profile. A null id is keyed as the prefix alone.
          conversationsByKey.put(prefix.concat(conversationId), conversation);
        }

        String phone = profile.phone;
        TaskCallback callback = new TaskCallback(this, conversationsByKey, profile, 8);
        if (snapshots.isEmpty())
        {
          callback.onSuccess(new ArrayList());
        }
        else
        {
          JSONArray requestItems = new JSONArray();

          for (Snapshot snapshot : snapshots)
          {
            // Entries with a blank id are left out of the request but stay in the key map. Each
            // item carries every value as a string: is_group as 1 or 0, since_id, and a limit of
            // 50.
            if (snapshot != null && snapshot.name != null && snapshot.name.trim().length() != 0)
            {
              JSONObject item = new JSONObject();

              try
              {
                item.put("conversation_id", snapshot.name);
                String isGroup;
                if (snapshot.enabled)
                {
                  isGroup = "1";
                }
                else
                {
                  isGroup = "0";
                }

                item.put("is_group", isGroup);
                item.put("since_id", String.valueOf(Math.max(0L, snapshot.timestamp)));
                item.put("limit", String.valueOf(50));
              }
              catch (JSONException e)
              {
              }

              requestItems.put(item);
            }
          }

          // The whole batch goes as one items parameter holding the JSON array text, plus user_tel
          // when the phone is not blank. The reply is handed to ConversationListParser along with
          // the callback.
          HashMap params = new HashMap();
          params.put("items", requestItems.toString());
          if (phone != null && phone.trim().length() > 0)
          {
            params.put("user_tel", phone);
          }

          (new AsyncTaskHandler(new ActionDispatcher(16, params), new ConversationListParser(callback, 0), 8, 0)).start();
        }
      }
    }
  }

  /**
   * Creates the views, adapter, store, session and main-thread handler that the other methods
   * null-check; until this runs, refreshChatList returns early and scheduleRefresh has no handler.
   * The adapter gets a separate ChatHolder for opening a chat, avatar taps, long presses and
   * fold-header taps.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_chat_list, group, false);
    RecyclerView chatList = (RecyclerView)view.findViewById(R.id.chat_list);
    this.emptyView = (TextView)view.findViewById(R.id.chat_empty);
    this.offlineTipView = (TextView)view.findViewById(R.id.chat_offline_tip);
    this.loadingView = (ProgressBar)view.findViewById(R.id.chat_loading);
    chatList.setLayoutManager(new LinearLayoutManager(getContext()));
    chatList.setHasFixedSize(true);
    chatList.setItemViewCacheSize(10);
    // With no item animator, the full notifyDataSetChanged from refreshChatList redraws rows
    // without change animations.
    chatList.setItemAnimator(null);
    ConversationAdapter conversationAdapter = new ConversationAdapter();
    this.adapter = conversationAdapter;
    conversationAdapter.chatOpenHolder = new ChatHolder(this);
    conversationAdapter.avatarClickHolder = new ChatHolder(this);
    conversationAdapter.longClickHolder = new ChatHolder(this);
    conversationAdapter.foldClickHolder = new ChatHolder(this);
    chatList.setAdapter(conversationAdapter);
    Context context = getContext();
    this.conversationStore = new MessageStore(context);
    context = getContext();
    this.userSession = new ActionDispatcher(context);
    Looper mainLooper = Looper.getMainLooper();
    this.handler = new Handler(mainLooper);
    return view;
  }

  /**
   * Cancels a pending refresh and unregisters the presence listener that onResume() adds.
   */
  @Override
  public final void onPause()
  {
    super.onPause();
    if (this.handler != null)
    {
      this.handler.removeCallbacks(this.refreshTask);
    }

    this.refreshScheduled = false;
    WsManager manager = WsManager.instance;
    manager.listeners.remove(this.presenceListener);
  }

  /**
   * Order matters here. The lookup maps are rebuilt before the first refreshChatList so titles and
   * avatars use current contacts and groups, and pendingRequests is set before the reloads start,
   * so onRequestDone counts down from the full number.
   */
  @Override
  public final void onResume()
  {
    super.onResume();
    if (isAdded() && getContext() != null)
    {
      this.contactsByName.clear();
      this.groupsByName.clear();
      UserProfile profile;
      if (this.userSession != null)
      {
        profile = this.userSession.loadProfile();
      }
      else
      {
        profile = null;
      }

      for (UserProfile contact : (ArrayList<UserProfile>)ApiClient.loadContacts(getContext()))
      {
        if (contact != null && contact.phone != null)
        {
          this.contactsByName.put(contact.phone, contact);
        }
      }

      // Groups are kept only if the user is a member. With no profile the phone is null and
      // filterGroupsOfUser returns an empty list, so no group titles are applied.
      ArrayList groups = ApiClient.loadGroups(getContext());
      String phone;
      if (profile != null)
      {
        phone = profile.phone;
      }
      else
      {
        phone = null;
      }

      for (GroupInfo group : (ArrayList<GroupInfo>)this.filterGroupsOfUser(phone, groups))
      {
        if (group != null && group.groupId != null)
        {
          this.groupsByName.put(group.groupId, group);
        }
      }
    }

    // Shows local data at once, before any remote reload finishes.
    this.refreshChatList();
    UserProfile profile = this.userSession.loadProfile();
    if (profile == null)
    {
      // Without a profile nothing is reloaded, so the counter is zeroed and a delayed refresh is
      // scheduled straight away.
      this.pendingRequests = 0;
      this.setLoadingVisible(false);
      this.scheduleRefresh();
    }
    else
    {
      // A reload starts only for lists that ApiClient.hasUpdate reports as changed. For example,
      // changed friends and unchanged groups give a count of 1, and the loader stays up until
      // onRequestDone runs once.
      boolean friendsChanged = ApiClient.hasUpdate(getContext(), "friends", "friends_updated_at");
      boolean groupsChanged = ApiClient.hasUpdate(getContext(), "groups", "groups_updated_at");

      this.pendingRequests = (friendsChanged ? 1 : 0) + (groupsChanged ? 1 : 0);
      this.setLoadingVisible(this.pendingRequests > 0);
      if (this.pendingRequests == 0)
      {
        this.setLoadingVisible(false);
        this.scheduleRefresh();
      }
      else
      {
        // The currently stored contact and group lists are handed to the reload callbacks along
        // with each request.
        ArrayList contacts = ApiClient.loadContacts(getContext());
        ArrayList groups = ApiClient.loadGroups(getContext());
        if (friendsChanged)
        {
          ApiClient.fetchFriends(profile.phone, new AsyncTaskHandler(this, contacts, 12));
        }

        if (groupsChanged)
        {
          String phone = profile.phone;
          TaskCallback callback = new TaskCallback(this, profile, groups, 7);
          HashMap params = new HashMap();
          if (phone != null)
          {
            params.put("user_id", phone);
          }

          // The group-list request sends the user's phone as user_id and is answered through the
          // TaskCallback that holds the profile and the stored groups.
          ApiClient.get("group/get_group_list", params, new CompositeHelper(7), callback);
        }
      }
    }

    // The listener is registered on every resume and removed in onPause. The connection state is
    // read at once so the offline tip is correct before any presence event, and message status is
    // fetched only when connected.
    WsManager manager = WsManager.instance;
    manager.addListener(this.presenceListener);
    this.online = manager.connected;
    this.setOfflineTipVisible(this.online);
    if (this.online)
    {
      this.fetchMessageStatus();
    }
  }

  /**
   * Appends value unless it is null, empty or already present, keeping the order in which values
   * were first seen. The loop ends either by appending at the end of the list or on finding an
   * equal entry; adding "Ann" to ["x", "Ann"] leaves the list unchanged.
   */
  public final void addIfAbsent(String value, ArrayList values)
  {
    if (!TextUtils.isEmpty(value))
    {
      Iterator iterator = values.iterator();

      String existing;
      do
      {
        if (!iterator.hasNext())
        {
          values.add(value);
          return;
        }

        existing = (String)iterator.next();
      }

      while (!value.equals(existing));
    }
  }

  /**
   * Builds the pair id by joining both values with an underscore, lexicographically smaller first,
   * so both sides get the same id: ("200", "100") and ("100", "200") both give 100_200.
   * String.compareTo is used, so ("9", "10") gives 10_9. An empty or null value gives an empty
   * string.
   */
  public final String makeConversationId(String first, String second)
  {
    if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second))
    {
      StringBuilder builder;
      if (first.compareTo(second) <= 0)
      {
        builder = new StringBuilder();
        builder.append(first);
        builder.append("_");
        builder.append(second);
      }
      else
      {
        builder = new StringBuilder();
        builder.append(second);
        builder.append("_");
        builder.append(first);
      }

      return builder.toString();
    }
    else
    {
      return "";
    }
  }

  /**
   * Keeps the groups whose hasMember reports the given phone, in input order. A null phone or list
   * gives an empty list, and null entries are dropped.
   */
  public final ArrayList filterGroupsOfUser(String userPhone, List groups)
  {
    ArrayList result = new ArrayList();
    if (groups != null && userPhone != null)
    {
      for (GroupInfo group : (List<GroupInfo>)groups)
      {
        if (group != null && group.hasMember(userPhone))
        {
          result.add(group);
        }
      }
    }

    return result;
  }

  /**
   * Returns the side of a pair id that is not selfPhone. With self 100, 100_200 and 200_100 both
   * give 200, while 300_400 gives an empty string. An id with no underscore, or with other than
   * two parts such as a_b_c, comes back whole; null or blank gives an empty string.
   */
  public final String extractOtherParty(String conversationId, String selfPhone)
  {
    if (conversationId != null && conversationId.trim().length() != 0)
    {
      if (!conversationId.contains("_"))
      {
        return conversationId;
      }
      else
      {
        String[] parts = conversationId.split("_");
        if (parts.length != 2)
        {
          return conversationId;
        }
        else if (parts[0].equals(selfPhone))
        {
          return parts[1];
        }
        else
        {
          return parts[1].equals(selfPhone) ? parts[0] : "";
        }
      }
    }
    else
    {
      return "";
    }
  }

  /**
   * Merges refresh requests into one: each call withdraws a pending post and posts refreshTask
   * again 300 ms later, so a burst of calls leads to one run 300 ms after the last. Before
   * onCreateView creates the handler it refreshes synchronously, and when the fragment is not
   * added it does nothing.
   */
  public final void scheduleRefresh()
  {
    if (isAdded())
    {
      if (this.handler == null)
      {
        this.refreshChatList();
      }
      else
      {
        if (this.refreshScheduled)
        {
          this.handler.removeCallbacks(this.refreshTask);
        }

        this.refreshScheduled = true;
        this.handler.postDelayed(this.refreshTask, 300L);
      }
    }
  }

  /**
   * The flag is recorded even when the fragment is not added, so a later refreshChatList still
   * sees it. Showing the loader also hides the empty text, while hiding the loader leaves the
   * empty text to the next refresh.
   */
  public final void setLoadingVisible(boolean visible)
  {
    this.loading = visible;
    if (isAdded())
    {
      ProgressBar progressBar = this.loadingView;
      if (progressBar != null)
      {
        int visibility;
        if (visible)
        {
          visibility = 0;
        }
        else
        {
          visibility = 8;
        }

        progressBar.setVisibility(visibility);
      }

      if (visible)
      {
        TextView empty = this.emptyView;
        if (empty != null)
        {
          empty.setVisibility(8);
        }
      }
    }
  }

  /**
   * The argument is the connection state, so the tip shows when it is false. Nothing happens
   * before onCreateView or while the fragment is not added.
   */
  public final void setOfflineTipVisible(boolean connected)
  {
    if (this.offlineTipView != null)
    {
      if (isAdded())
      {
        TextView tipView = this.offlineTipView;
        int visibility;
        if (connected)
        {
          visibility = 8;
        }
        else
        {
          visibility = 0;
        }

        tipView.setVisibility(visibility);
      }
    }
  }
}
