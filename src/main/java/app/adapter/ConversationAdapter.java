/*
 * Drives the conversation list: each entry of items is a ConversationItem whose type picks either
 * a fold row (type 1) or a regular conversation row. Binding fills name, preview, time, avatar and
 * unread badge from the item's ConversationSummary and attaches fresh listeners on each bind,
 * because holders are reused across positions. Taps call back through ChatHolder fields that the
 * owner sets; a listener reads its holder only when the gesture happens, so setting a holder after
 * binding still works. The adapter never notifies itself, so code that edits items must call a
 * notify method afterwards.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import app.actions.ActivityClickListener;
import app.actions.ChatHolder;
import api.ApiClient;
import app.chat.model.ConversationSummary;
import app.emoji.images.DateFormatUtils;
import app.emoji.images.ImageUtils;
import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;

public final class ConversationAdapter extends BaseRecyclerAdapter {
        /**
         * Read by ConversationClickListener for row taps (mode 1) to open the chat; while null a
         * row tap does nothing.
         */
        public ChatHolder chatOpenHolder;
        /**
         * Read by ConversationClickListener for avatar taps (mode 0); while null an avatar tap
         * does nothing.
         */
        public ChatHolder avatarClickHolder;
        /**
         * Read by ConversationLongClickListener; it decides whether a long press shows the pin and
         * fold menu.
         */
        public ChatHolder longClickHolder;
        public ChatHolder foldClickHolder;
        /**
         * Positions map one to one onto this list; getItemCount, getItemViewType and
         * onBindViewHolder all index it directly.
         */
        public final ArrayList<ConversationItem> items = new ArrayList<>();

        @Override
        public final int getItemViewType(int position) {
            // The item's type becomes the view type; ConversationItem.create always gives 0, a
            // regular row.
            return items.get(position).type;
        }

        @Override
        public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
            // Only view type 1 gets the fold layout; 0 and every other value fall through to the
            // regular conversation layout.
            if (viewType != 1) {
                // The parent is passed so layout params from the XML apply, with attachToRoot
                // false because RecyclerView adds the view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
                return new ConversationViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation_fold, parent, false);
            return new ConversationFoldViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(BaseViewHolder holder, int position) {
            BaseConversationViewHolder viewHolder = (BaseConversationViewHolder) holder;
            final ConversationItem item = items.get(position);
            // The holder's class decides the branch; it matches item.type because
            // onCreateViewHolder built the holder from getItemViewType.
            if (viewHolder instanceof ConversationFoldViewHolder) {
                final ConversationFoldViewHolder foldHolder = (ConversationFoldViewHolder) viewHolder;
                if (item != null) {
                    View view = foldHolder.itemView;
                    // The fold title shows the fold item's own unreadCount, not a count taken from
                    // any single conversation.
                    String title = view.getContext().getString(R.string.conversation_fold_title_count, item.unreadCount);
                    foldHolder.titleView.setText(title);
                    // The label names what the next tap does: collapse while expanded, expand
                    // while collapsed.
                    int actionRes = item.expanded ? R.string.conversation_fold_collapse : R.string.conversation_fold_expand;
                    foldHolder.actionView.setText(actionRes);
                    foldHolder.itemView.setOnClickListener(new ActivityClickListener(11, this));
                }
                return;
            }
            final ConversationSummary conversation = item.conversation;
            if (conversation != null) {
                final ConversationViewHolder conversationHolder = (ConversationViewHolder) viewHolder;
                // Null title and preview become empty strings, so the concatenation and setText
                // below never see null.
                String name = conversation.title != null ? conversation.title : "";
                String message = conversation.preview != null ? conversation.preview : "";
                // The member count is appended only for group conversations whose id isEmptyId
                // rejects and whose count is positive; for example title Team with 5 members shows
                // Team(5).
                if (conversation.group && !ApiClient.isEmptyId(conversation.conversationId) && conversation.memberCount > 0) {
                    name = name + "(" + conversation.memberCount + ")";
                }
                conversationHolder.nameView.setText(name);
                if (conversation.mentioned) {
                    final String prefix = conversationHolder.itemView.getContext().getString(R.string.conversation_mention_prefix);
                    // The prefix and the message form one string so a single span can color just
                    // the prefix.
                    final SpannableString sb = new SpannableString(prefix + message);
                    final int color = conversationHolder.itemView.getContext().getResources().getColor(R.color.colorDanger);
                    // The span covers characters 0 up to prefix.length(), exclusive on both ends,
                    // so the message text after it keeps the view's default color.
                    sb.setSpan(new ForegroundColorSpan(color), 0, prefix.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    conversationHolder.lastMessageView.setText(sb);
                } else {
                    conversationHolder.lastMessageView.setText(message);
                }
                String timeLabel = DateFormatUtils.formatTimestamp(conversation.lastTime);
                conversationHolder.timeView.setText(timeLabel);
                // The placeholder is set before any remote load so a reused row never keeps the
                // previous avatar; the group image is used for groups and for ids isEmptyId
                // accepts.
                int placeholder = (ApiClient.isEmptyId(conversation.conversationId) || conversation.group) ? R.drawable.default_group : R.drawable.default_user;
                conversationHolder.avatarView.setImageResource(placeholder);
                // A remote avatar is requested only when isEmptyId returns false for the
                // conversation id.
                if (!ApiClient.isEmptyId(conversation.conversationId)) {
                    ImageUtils.displayImage(conversationHolder.avatarView, conversation.avatarUrl);
                }
                if (conversation.unreadCount > 0) {
                    conversationHolder.unreadView.setVisibility(View.VISIBLE);
                    // Counts above 99 show the unread_count_more string; for example 150 shows
                    // that string while 42 shows 42.
                    String countText = conversation.unreadCount > 99 ? conversationHolder.itemView.getContext().getString(R.string.unread_count_more) : String.valueOf(conversation.unreadCount);
                    conversationHolder.unreadView.setText(countText);
                } else {
                    // GONE rather than INVISIBLE, so a zero or negative count leaves no gap where
                    // the badge would be.
                    conversationHolder.unreadView.setVisibility(View.GONE);
                }
                // Mode 0 on the avatar opens the other user's details; mode 1 on the whole row
                // opens the chat.
                conversationHolder.avatarView.setOnClickListener(new ConversationClickListener(this, conversation, 0));
                conversationHolder.itemView.setOnClickListener(new ConversationClickListener(this, conversation, 1));
                // Long click logic
                conversationHolder.itemView.setOnLongClickListener(new ConversationLongClickListener(this, conversation, item));
            }
        }

        // Treats null and the empty string as equal.
        /** The same as sameText. */
        public static boolean isSameText(String first, String second) {
            return sameText(first, second);
        }

        /**
         * For example sameText(null, "") and sameText("", null) are true, sameText("a", null) is
         * false, and two non-null strings compare with equals.
         */
        public static boolean sameText(String first, String second) {
            if (first == null) {
                return second == null || second.length() == 0;
            }
            if (second == null) {
                return first.length() == 0;
            }
            return first.equals(second);
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }
